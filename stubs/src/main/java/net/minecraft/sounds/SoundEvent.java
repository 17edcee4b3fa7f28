// Stand-in for Minecraft's SoundEvent: a sound; the stand-in plays none, so it is only a type here.
package net.minecraft.sounds;

public class SoundEvent {
}
