/*
 * Serves only as a namespace for Result; the outer abstract class declares nothing else.
 */
package cn.bmob.newim.listener;

/**
 * 同步操作的结果容器
 */
public abstract class OperationListener {

    /**
     * 保存同步操作的结果，操作失败时t保持为null
     */
    public static class Result<T> {
        public T t;
    }
}
