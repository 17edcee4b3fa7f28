// Stand-in for Minecraft's DamageType: a kind of damage, known by its message id.
package net.minecraft.world.damagesource;

public class DamageType {
    private final String msgId;

    public DamageType(String msgId) {
        this.msgId = msgId;
    }

    public String msgId() {
        return msgId;
    }
}
