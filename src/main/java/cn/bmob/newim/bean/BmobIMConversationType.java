/*
 * Maps each conversation kind to the fixed integer code that getValue returns: 1 for a private
 * chat and 2 for a group.
 */
package cn.bmob.newim.bean;

/**会话类型
 */
public enum BmobIMConversationType {
    /**私聊**/
    PRIVATE(1),
    /**群聊**/
    GROUP(2);

    /**
     * Stored in the conversation and message rows and sent as the message's subType.
     */
    int value;

    BmobIMConversationType(int value){
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}
