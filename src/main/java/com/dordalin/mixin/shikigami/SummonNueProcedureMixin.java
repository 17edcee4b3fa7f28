/*
 * Extends the Nue summon procedure through one persistent-data key kept on the summoning server
 * player. At HEAD, when cnt1 is 0, a standing player gets the key set and a sneaking player gets
 * it removed. When execute then adds a Nue to the world, a positive key plus skill_nue and the
 * Nue's Ambush flag mounts the player on it, and the key is cleared. Separately, any String.equals
 * call in execute whose argument is the translated Nue Totality name is answered by the player's
 * crouch state plus creative mode or skill_nue_titan.
 */
package com.dordalin.mixin.shikigami;

import com.dordalin.util.AdvancementCacheService;

import net.mcreator.jujutsucraft.entity.NueEntity;
import net.mcreator.jujutsucraft.procedures.SummonNueProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mounts a non-sneaking summoner on the spawned Nue when cnt1 == 0, and decides Nue Totality
 * by crouching (plus creative mode or the skill_nue_titan advancement) by redirecting the
 * name comparison in SummonNueProcedure.
 */
@Mixin(value = SummonNueProcedure.class, remap = false)
public class SummonNueProcedureMixin {

    // Transient auto-mount request, set at the start of a summon and cleared after spawning.
    private static final String JJA_TICKS = "JJA_MEGUMI_NUE_AUTO_MOUNT_TICKS";

    @Inject(
            method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            at = @At("HEAD"),
            remap = false,
            require = 0
    )
    private static void dordalin$markAutoMountOnStart(
            LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci
    ) {
        if (!(entity instanceof ServerPlayer sp)) return;
        if (sp.m_9236_().m_5776_()) return;

        final double cnt1;
        try {
            cnt1 = sp.getPersistentData().m_128459_("cnt1");
        } catch (Throwable t) {
            return;
        }

        // Apply only while cnt1 == 0
        if (Double.compare(cnt1, 0.0) != 0) return;

        if (sp.m_6144_()) {
            // Sneaking summon: drop any request left over from an earlier summon.
            try {
                sp.getPersistentData().m_128473_(JJA_TICKS);
            } catch (Throwable ignored) {
            }
            return;
        }

        // Non-sneaking summon: request an auto-mount when the Nue spawns.
        try {
            // Only a positive value is checked when the Nue spawns, so the number just switches
            // the request on; a nonzero cnt1 leaves any earlier request untouched.
            sp.getPersistentData().m_128405_(JJA_TICKS, 40);
        } catch (Throwable ignored) {
        }
    }

    @Redirect(
            method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;m_7967_(Lnet/minecraft/world/entity/Entity;)Z"
            ),
            remap = false,
            require = 0
    )
    private static boolean dordalin$spawnAndAutoMountIfRequested(
            ServerLevel level, Entity spawned, LevelAccessor world, double x, double y, double z, Entity summoner
    ) {
        // The entity is added first, and this result is returned unchanged on every path, so the
        // mount logic never alters what the procedure sees from the spawn.
        boolean ok = level.m_7967_(spawned);

        if (!(summoner instanceof ServerPlayer sp)) return ok;
        if (sp.m_9236_().m_5776_()) return ok;

        // Only handle NueEntity
        if (!(spawned instanceof NueEntity)) return ok;

        // Only if the player has skill_nue
        if (!AdvancementCacheService.hasAdvancement(sp, "jujutsucraft", "skill_nue")) return ok;

        // Must be ambush entity
        try {
            // If the player lacks skill_nue or the Nue lacks Ambush, the method returns before the
            // key is cleared, so the request stays on the player until the next summon with cnt1
            // == 0 rewrites or removes it.
            if (!spawned.getPersistentData().m_128471_("Ambush")) return ok;
        } catch (Throwable t) {
            return ok;
        }

        // Auto-mount requested?
        final int ticks;
        try {
            ticks = sp.getPersistentData().m_128451_(JJA_TICKS);
        } catch (Throwable t) {
            return ok;
        }
        if (ticks <= 0) return ok;

        // Mount if not already riding; the request is cleared afterwards
        try {
            // A player who is already riding something is not moved, but the request is still
            // cleared below.
            if (!sp.m_20159_()) {
                sp.m_7998_(spawned, true);
            }
        } catch (Throwable t) {
            // If mounting throws, the request is cleared here as well, so a failed mount is not
            // retried on a later spawn.
            try {
                sp.getPersistentData().m_128473_(JJA_TICKS);
            } catch (Throwable ignored) {
            }
            return ok;
        }

        try { sp.getPersistentData().m_128473_(JJA_TICKS); } catch (Throwable ignored) {}
        return ok;
    }

    @Redirect(
            method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Ljava/lang/String;equals(Ljava/lang/Object;)Z"
            ),
            remap = false,
            require = 0
    )
    private static boolean dordalin$useCrouchDecisionForNueTotality(
            String name,
            Object other,
            LevelAccessor world, double x, double y, double z, Entity entity
    ) {
        // Every String.equals call inside execute passes through this redirect; a null receiver
        // gives false instead of throwing, and a non-String argument falls back to plain equals.
        if (name == null || !(other instanceof String)) {
            return name != null && name.equals(other);
        }

        // The translation key is resolved to text on each call, and only the argument is matched
        // against it, so whenever the argument is the totality name the crouch decision replaces
        // the comparison, whatever the receiver string is.
        String totalityName = Component.m_237115_("entity.jujutsucraft.nue_totality").getString();
        if (totalityName != null && totalityName.equals((String) other)) {
            return shouldUseNueTotality(entity);
        }

        return name.equals(other);
    }

    /**
     * Returns true only for a sneaking player who has either the instant-build ability of creative
     * mode or, as a server player, the skill_nue_titan advancement; every non-player caller gets
     * false.
     */
    private static boolean shouldUseNueTotality(Entity entity) {
        if (entity instanceof Player player) {
            if (!player.m_6144_()) {
                return false;
            }
            if (player.m_150110_().f_35937_) {
                return true;
            }
            if (player instanceof ServerPlayer sp) {
                return AdvancementCacheService.hasAdvancement(sp, "jujutsucraft", "skill_nue_titan");
            }
            return false;
        }
        return false;
    }
}
