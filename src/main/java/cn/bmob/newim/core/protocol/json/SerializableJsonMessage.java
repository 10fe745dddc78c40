/*
 * Marks outgoing JSON messages as Serializable; each subclass declares its own serialVersionUID of
 * 1.
 */
package cn.bmob.newim.core.protocol.json;

import java.io.Serializable;

/**
 * SerializableJsonMessage
 *
 * @description: 可序列化的Message必须实现Serializable接口
 */
public abstract class SerializableJsonMessage extends JsonMessage implements Serializable {

    private static final long serialVersionUID = 1L;
}
