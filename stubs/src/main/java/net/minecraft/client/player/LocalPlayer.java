// Stand-in for Minecraft's LocalPlayer: the client's own player, with its chat and its forced pose.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Pose;

public class LocalPlayer extends AbstractClientPlayer {

    /** Where the launcher prints what shows in the client's chat; tests read {@link #standInMessages()}. */
    public static BiConsumer<LocalPlayer, Component> standInMessageSink = (p, c) -> {};

    private final List<Component> messages = new ArrayList<>();
    private Pose forcedPose;

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** Shows the message in the client's chat. */
    @Override
    public void m_213846_(Component message) {
        messages.add(message);
        standInMessageSink.accept(this, message);
    }

    public List<Component> standInMessages() {
        return messages;
    }

    /** Closes the open menu and its screen on the client. */
    public void m_6915_() {
        this.f_36096_ = null;
        Minecraft.m_91087_().m_91152_(null);
    }

    public Pose getForcedPose() {
        return forcedPose;
    }

    public void setForcedPose(Pose pose) {
        this.forcedPose = pose;
    }
}
