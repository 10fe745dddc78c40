/*
 * Stores the total count and the per-sender map exactly as given. The count is not computed from
 * the map, and getEventMap returns the same map object, not a copy.
 */
package cn.bmob.newim.event;

import java.util.List;
import java.util.Map;

/**
 * 连接时获取到的全部离线消息：总条数，以及按发送者id分组的消息事件
 */
public class OfflineMessageEvent implements IMEvent {

    private int totalNumber;
    private Map<String, List<MessageEvent>> eventMap;

    public OfflineMessageEvent(int totalNumber, Map<String, List<MessageEvent>> eventMap) {
        this.totalNumber = totalNumber;
        this.eventMap = eventMap;
    }

    public int getTotalNumber() {
        return totalNumber;
    }

    public Map<String, List<MessageEvent>> getEventMap() {
        return eventMap;
    }
}
