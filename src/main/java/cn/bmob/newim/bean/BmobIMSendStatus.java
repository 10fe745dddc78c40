/*
 * Lists the send states of a message, each with a fixed integer code from 0 to 5 returned by
 * getStatus; for example, SENDFAILED is 3.
 */
package cn.bmob.newim.bean;

/**消息发送状态
 */
public enum BmobIMSendStatus {
    NULL(0),
    /**正在发送**/
    SENDING(1),
    /**已发送到服务器**/
    SENDED(2),
    /**发送失败**/
    SENDFAILED(3),
    /**发送消息的回执**/
    RECEIPT(4),
    /**含文件的消息先上传文件失败**/
    UPLOADAILED(5);

    int status;

    BmobIMSendStatus(int status){
        this.status = status;
    }

    public final int getStatus() {
        return status;
    }
}
