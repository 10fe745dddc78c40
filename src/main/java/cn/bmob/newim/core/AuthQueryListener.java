/*
 * Turns the server-address query result into a socket connection: a successful result of the form
 * ip:port is split and passed to the client's connectSocket with the stored user id and auth
 * listener, and every failure path reports ERROR_SDK_CONNECT_ERROR to that listener instead.
 */
package cn.bmob.newim.core;

import cn.bmob.newim.core.config.ResponseCode;
import cn.bmob.newim.listener.AuthListener;
import cn.bmob.newim.listener.QueryListener;
import cn.bmob.v3.exception.BmobException;

final class AuthQueryListener extends QueryListener {

    private AuthListener authListener;
    private String userId;
    private BmobIMClient client;

    AuthQueryListener(BmobIMClient client, String userId, AuthListener authListener){
        this.client = client;
        this.userId = userId;
        this.authListener = authListener;
    }

    @Override
    public final void done(String result, BmobException exception) {
        if (exception == null) {
            try {
                // A result such as host:8080 splits into host and 8080; only the first two parts
                // are used, so any extra colon-separated parts are ignored.
                String[] arr = result.split(":");
                if (arr != null && arr.length > 1) {
                    String ip = arr[0];
                    // A non-numeric port makes parseInt throw, and the catch below turns that into
                    // a connect error carrying the exception message.
                    int port = Integer.parseInt(arr[1]);
                    client.connectSocket(ip, port,userId, authListener);
                } else {
                    authListener.internalDone(new BmobException(ResponseCode.ERROR_SDK_CONNECT_ERROR.getCode(),"invalid server address: "+result));
                }
            } catch (Exception e) {
                e.printStackTrace();
                authListener.internalDone(new BmobException(ResponseCode.ERROR_SDK_CONNECT_ERROR.getCode(),e.getMessage()));
            }
        } else {
            authListener.internalDone(new BmobException(ResponseCode.ERROR_SDK_CONNECT_ERROR.getCode(),exception.getMessage()));
        }
    }
}
