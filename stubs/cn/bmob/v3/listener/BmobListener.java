// Stand-in for the cloud data service's client SDK: base of the callbacks that take a BmobException.
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class BmobListener {
    public abstract void internalDone(BmobException e);
}
