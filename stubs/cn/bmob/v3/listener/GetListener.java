// Stand-in for the cloud data service's client SDK: result of BmobQuery.getObject; T names the table.
package cn.bmob.v3.listener;

public abstract class GetListener<T> {
    public abstract void onSuccess(T object);

    public abstract void onFailure(int code, String msg);
}
