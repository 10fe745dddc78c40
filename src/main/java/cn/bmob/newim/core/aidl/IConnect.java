package cn.bmob.newim.core.aidl;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * 与BmobImService通信的接口
 */
public interface IConnect extends IInterface {

    /**
     * 初始化IM客户端
     */
    void init() throws RemoteException;
}
