// Stand-in for the cloud data service's client SDK: result of BmobObject.update.
package cn.bmob.v3.listener;

public abstract class UpdateListener {
    public abstract void onSuccess();

    public abstract void onFailure(int code, String msg);
}
