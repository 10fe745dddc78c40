/*
 * Empty abstract root of the command hierarchy, extended by Command.
 */
package cn.bmob.newim.core.protocol.command;

public abstract class CommandBase {
}
