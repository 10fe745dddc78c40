// Stand-in for the cloud data service's client SDK: a query on the table of the listener's type argument.
package cn.bmob.v3;

import android.content.Context;

import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.GetListener;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BmobQuery<T> {
    private final Map<String, Object> where = new LinkedHashMap<String, Object>();
    private String order;
    private int limit = -1;
    private int skip;

    /** Rows whose field equals value; a BmobObject value matches the pointer with its objectId. */
    public BmobQuery<T> addWhereEqualTo(String key, Object value) {
        where.put(key, value);
        return this;
    }

    /** A field name, ascending, or descending with a leading "-". */
    public BmobQuery<T> order(String order) {
        this.order = order;
        return this;
    }

    public BmobQuery<T> setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public BmobQuery<T> setSkip(int skip) {
        this.skip = skip;
        return this;
    }

    public void findObjects(Context context, final FindListener<T> listener) {
        Class<T> type = DataStore.resultClass(listener, FindListener.class);
        final List<T> list = type == null ? null : DataStore.find(type, where, order, skip, limit);
        DataStore.post(new Runnable() {
            @Override
            public void run() {
                // No network or server failure happens here. So onError comes only from a listener
                // whose class gives FindListener no concrete type argument, whereas the real SDK
                // also reports failed requests through onError.
                if (list == null) {
                    listener.onError(DataStore.BAD_REQUEST, "the listener names no result class");
                } else {
                    listener.onSuccess(list);
                }
            }
        });
    }

    public void getObject(Context context, final String objectId, final GetListener<T> listener) {
        final Class<T> type = DataStore.resultClass(listener, GetListener.class);
        final T object = type == null ? null : DataStore.get(type, objectId);
        DataStore.post(new Runnable() {
            @Override
            public void run() {
                if (type == null) {
                    listener.onFailure(DataStore.BAD_REQUEST, "the listener names no result class");
                } else if (object == null) {
                    listener.onFailure(DataStore.NOT_FOUND, "no " + DataStore.tableName(type) + " with objectId " + objectId);
                } else {
                    listener.onSuccess(object);
                }
            }
        });
    }
}
