// Stand-in for Bukkit's CommandSender.
package org.bukkit.command;

/**
 * Unlike Bukkit's CommandSender, this stub declares isOp and hasPermission itself instead of
 * inheriting them through Permissible.
 */
public interface CommandSender {
    void sendMessage(String message);
    boolean hasPermission(String permission);
    boolean isOp();
    String getName();
}
