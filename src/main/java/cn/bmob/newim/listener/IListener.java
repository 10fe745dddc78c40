package cn.bmob.newim.listener;

/**
 * 所有回调监听器的标记接口，命令（Command）保存它以便收到回复时回调
 */
public interface IListener {
}
