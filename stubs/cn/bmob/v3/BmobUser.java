// Stand-in for the cloud data service's client SDK: the users ("_User" table) and the signed-in one.
package cn.bmob.v3;

import android.content.Context;

/**
 * Sign-in is not rebuilt. setCurrentUser(user) saves the user into "_User" as a new row and signs
 * it in; setCurrentUser(null) signs out. The system property "bmob.user" names the objectId of a
 * "_User" row (from the "bmob.data" file) signed in at first use.
 */
public class BmobUser extends BmobObject {

    /**
     * Unlike the real BmobUser, there are no username, password or email fields here, nor signUp
     * or login.
     */
    public static BmobUser getCurrentUser(Context context) {
        return DataStore.currentUser(BmobUser.class);
    }

    /** The signed-in user read from its "_User" row as that class, or null when no one is signed in. */
    public static <T extends BmobUser> T getCurrentUser(Context context, Class<T> type) {
        return DataStore.currentUser(type);
    }

    public static void setCurrentUser(BmobUser user) {
        DataStore.signIn(user);
    }
}
