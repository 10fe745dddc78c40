/*
 * Gives every caller in the process the same CommandRouter, created once when this class is
 * initialized.
 */
package cn.bmob.newim.core.router;

/**
 * 持有进程内唯一的CommandRouter
 */
public final class CommandRouterHolder {

    private static final CommandRouter ROUTER = new CommandRouter();

    private CommandRouterHolder() {
    }

    public static CommandRouter getRouter() {
        return ROUTER;
    }
}
