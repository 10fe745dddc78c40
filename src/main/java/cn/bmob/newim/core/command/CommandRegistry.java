/*
 * Maps command types to handler classes and builds a fresh handler on each create call through the
 * class's no-argument constructor.
 */
package cn.bmob.newim.core.command;

import java.util.HashMap;
import java.util.Map;

public final class CommandRegistry {

    private static final Map<CommandType, Class<? extends CommandHandler>> handlers = new HashMap<>(10);

    public static final void register(CommandType type, Class<? extends CommandHandler> clazz) {
        // Registering a type again replaces its earlier class.
        handlers.put(type, clazz);
    }

    public static final CommandHandler create(CommandType type) {
        try {
            // An unregistered type gives null here, so the NullPointerException, like any
            // reflection failure, is rethrown unwrapped by sneakyThrow.
            return handlers.get(type).newInstance();

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * 不包装地重新抛出任意异常
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
