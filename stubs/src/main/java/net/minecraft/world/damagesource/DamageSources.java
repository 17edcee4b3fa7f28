// Stand-in for Minecraft's DamageSources: a level's factory of the common damage sources.
package net.minecraft.world.damagesource;

public class DamageSources {
    private final DamageSource generic = new DamageSource(DamageTypes.GENERIC, new DamageType("generic"), null);

    /** generic */
    public DamageSource m_269341_() {
        return generic;
    }

    /** playerAttack: a player's melee hit, caused by that player. */
    public DamageSource m_269075_(net.minecraft.world.entity.player.Player player) {
        return new DamageSource(DamageTypes.PLAYER_ATTACK, new DamageType("player"), player);
    }
}
