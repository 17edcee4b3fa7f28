// Stand-in for Minecraft's ChatScreen: the chat input screen, named for instanceof checks.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {

    public ChatScreen(String initialText) {
        super(Component.m_237115_("chat_screen.title"));
    }
}
