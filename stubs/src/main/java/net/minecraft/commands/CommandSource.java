// Stand-in for Minecraft's CommandSource: whoever receives a command's answers (a player, or nobody).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface CommandSource {
    /** The source that drops every message. */
    CommandSource f_80164_ = message -> {
    };

    void m_213846_(Component message);
}
