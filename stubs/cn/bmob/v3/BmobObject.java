// Stand-in for the cloud data service's client SDK: a row of the table named after the subclass (see DataStore).
package cn.bmob.v3;

import android.content.Context;

import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

public class BmobObject {
    String objectId;
    String createdAt;

    public String getObjectId() {
        return objectId;
    }

    /** The save time, "yyyy-MM-dd HH:mm:ss". */
    public String getCreatedAt() {
        return createdAt;
    }

    /** Stores a copy of this object under a new objectId and createdAt, which this object gets too. */
    public void save(Context context, final SaveListener listener) {
        DataStore.insert(this);
        // The listener always hears onSuccess here, whereas the real SDK calls onFailure when the
        // server rejects the save or the network fails.
        DataStore.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess();
            }
        });
    }

    /** Writes the non-null fields of this object into the stored row with that objectId. */
    public void update(Context context, final String objectId, final UpdateListener listener) {
        final boolean found = objectId != null && DataStore.update(getClass(), objectId, this);
        final String table = DataStore.tableName(getClass());
        DataStore.post(new Runnable() {
            @Override
            public void run() {
                if (found) {
                    listener.onSuccess();
                } else {
                    listener.onFailure(DataStore.NOT_FOUND, "no " + table + " with objectId " + objectId);
                }
            }
        });
    }
}
