/*
 * Keeps a message's extra data in two forms that stay in step: a JSON object string held by the
 * base message and a Java map held here. Writing the map serializes it into the string. Writing
 * the string parses it back, and toMap and toValue recurse so that nested objects become maps,
 * arrays become lists and JSON null becomes Java null. Because parse and the base constructors
 * call setExtra, this override also fills the map whenever an instance of this class is built or
 * copied through them.
 */
package cn.bmob.newim.bean;

import android.text.TextUtils;

import cn.bmob.newim.util.IMLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 带附加信息的消息，也是自定义消息的基类：extraMap与发送和保存的extra JSON字符串保持一致
 */
public class BmobIMExtraMessage extends BmobIMMessage {

    private Map<String, Object> extraMap;

    public Map<String, Object> getExtraMap() {
        return extraMap;
    }

    /**
     * Sets the map and writes it as the extra JSON string; nested maps and lists become JSON
     * objects and arrays. A null map clears extra.
     */
    public void setExtraMap(Map<String, Object> extraMap) {
        this.extraMap = extraMap;
        super.setExtra(extraMap == null ? null : new JSONObject(extraMap).toString());
    }

    /**
     * Sets the extra JSON string and reads it back into the map. A string that is not a JSON
     * object is kept as extra and leaves the map null.
     */
    @Override
    public void setExtra(String extra) {
        super.setExtra(extra);
        Map<String, Object> map = null;
        if (!TextUtils.isEmpty(extra)) {
            try {
                // For example '{"a":[1,{"b":null}]}' becomes a map whose key a holds the list [1,
                // {b=null}]; a string that fails to parse as a whole throws before any map is
                // built.
                map = toMap(new JSONObject(extra));
            } catch (JSONException e) {
                IMLogger.debug("extra is not a json object:" + extra);
            }
        }
        // Assigned even when parsing failed or the string was empty, so a map from an earlier
        // extra never outlives its string.
        this.extraMap = map;
    }

    private static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        } else if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }
}
