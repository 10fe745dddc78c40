// Stand-in for the cloud data service's client SDK: an error with a code and a message.
package cn.bmob.v3.exception;

public class BmobException extends Exception {
    /** The code of an error made from a message or a cause only. */
    public static final int NO_CODE = -1;

    private final int errorCode;

    public BmobException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public BmobException(String message) {
        this(NO_CODE, message);
    }

    public BmobException(Throwable cause) {
        super(cause);
        this.errorCode = NO_CODE;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
