/*
 * Lists the receive states of a message with fixed integer codes: UNREAD 0, READED 1, DOWNLOADED
 * 2.
 */
package cn.bmob.newim.bean;

/**消息接收状态
 */
public enum BmobIMReceiveStatus {
    /**未读**/
    UNREAD(0),
    /**已读**/
    READED(1),
    /**已下载**/
    DOWNLOADED(2);

    int status;

    BmobIMReceiveStatus(int status){
        this.status = status;
    }

    public final int getStatus() {
        return status;
    }
}
