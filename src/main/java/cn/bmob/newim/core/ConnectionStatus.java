/*
 * Names the four states of the long-lived connection, each with a readable text that getMsg
 * returns.
 */
package cn.bmob.newim.core;

/**
 * 长连接的状态
 */
public enum ConnectionStatus {

    DISCONNECT("disconnect"),
    CONNECTING("connecting"),
    CONNECTED("connected"),
    NETWORK_UNAVAILABLE("network unavailable");

    private String msg;

    ConnectionStatus(String msg) {
        this.msg = msg;
    }

    public final String getMsg() {
        return msg;
    }
}
