/*
 * Enumerates numeric result codes, each with a Chinese message, so a number can be turned back
 * into a constant and a constant into readable text. Codes in the 202xx range flag bad request
 * parameters, 203xx flag protocol-state problems such as a missing auth step, and 21xxx are raised
 * on the SDK side. fromCode maps a number to its constant and getDescription maps a constant to
 * text.
 */
package cn.bmob.newim.core.config;

public enum ResponseCode {

    /**
     * Each constant pairs a code with its message; codes must stay unique, since fromCode returns
     * only the first declared match.
     */
    SUCCESS(20000 ,"成功"),ERROR_AUTH_PARAMS(20201 ,"验证参数错误"),
    ERROR_HANDSHAKE_PARAMS(20202 ,"心跳参数错误"),
    ERROR_SEND_MESSAGE_PARAMS(20203 ,"发送消息参数错误"),
    ERROR_UNKOWN_PACKAGE_TYPE(20301 ,"未知的包类型"),ERROR_AUTH_INIT(20302 ,"进行该操作前先进行auth操作"),
    ERROR_AUTH_INIT_REDIS(20303 ,"auth阶段初始化app时获取redis错误"),
    ERROR_AUTH_PARAMS_NULL(20304 ,"auth传入的参数有空值"),

    /*sdk*/
    ERROR_SDK_CONNECT_ERROR(21000,"连接失败"),
    ERROR_SDK_AUTH_ERROR(21001,"auth验证错误"),
    ERROR_SDK_PARAMS_NULL(21002,"参数为空"),
    ERROR_SDK_SOCKET_CLOSE(21003,"socket未连接"),
    ERROR_SDK_MESSAGE_NULL(21004,"发送内容为空"),
    ERROR_SDK_NO_NETWORK(21005,"无网络连接"),
    ERROR_SDK_NO_LOGIN(21006,"用户未登录"),
    ERROR_SDK_MESSAGE_TYPE_NULL(21007,"消息类型为空"),
    ERROR_SDK_TOO_LARGET_CONTENT(21008,"消息内容过长（不可超过100k)"),
    ERROR_SDK_FILE_MESSAGE_NULL(21009,"文件类型的消息需设置remoteUrl和localPath两者中的一个"),
    ERROR_SDK_FILE_NOT_EXIST(21010,"文件不存在"),
    ERROR_SDK_SEND_MESSAGE_ERROR(21011,"解析SendMessageReply指令出错"),

    ;

    private int code;
    private String message;

    ResponseCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public final int getCode() {
        return code;
    }

    public final String getMessage() {
        return message;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose code equals the
     * argument, or null when none does. For example, fromCode(21003) gives ERROR_SDK_SOCKET_CLOSE
     * while fromCode(0) gives null, so callers must check for null.
     */
    public static final ResponseCode fromCode(int code) {

        for (ResponseCode responseCode : ResponseCode.values()) {
            if (code == responseCode.code) {
                return responseCode;
            }
        }
        return null;
    }

    /**
     * Returns hard-coded text for SUCCESS through ERROR_SDK_PARAMS_NULL only; every other
     * constant, and null, yields "other exception" rather than its getMessage() text, so a new
     * constant needs its own branch here to get a specific description.
     */
    public static final String getDescription(ResponseCode responseCode) {
        String result = "other exception";
        if (responseCode == SUCCESS) {
            result = "成功";
        } else if (responseCode == ERROR_AUTH_PARAMS) {
            result = "验证参数错误";
        } else if (responseCode == ERROR_HANDSHAKE_PARAMS) {
            result = "心跳参数错误";
        } else if (responseCode == ERROR_SEND_MESSAGE_PARAMS) {
            result = "发送消息参数错误";
        } else if (responseCode == ERROR_UNKOWN_PACKAGE_TYPE) {
            result = "未知的包类型";
        } else if (responseCode == ERROR_AUTH_INIT) {
            result = "进行该操作前先进行auth操作";
        }else if (responseCode == ERROR_AUTH_INIT_REDIS) {
            result = "auth阶段初始化app时获取redis错误";
        } else if (responseCode == ERROR_AUTH_PARAMS_NULL) {
            result = "auth传入的参数有空值";
        }
        /*sdk*/
        else if (responseCode == ERROR_SDK_CONNECT_ERROR) {
            result = "连接失败";
        } else if (responseCode == ERROR_SDK_AUTH_ERROR) {
            result = "auth验证错误";
        } else if (responseCode == ERROR_SDK_PARAMS_NULL) {
            result = "参数为空";
        }
        return result;
    }
}
