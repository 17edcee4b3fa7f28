/*
 * Tracks a server-side "hold" that a player keeps on a Rika or Rika 2 entity they own, and acts on
 * it every player tick. A hold packet records an active flag and an entity id in the player's
 * persistent data. Each tick revalidates them through getValidHoldTarget and clears them when they
 * fail. A Rika hold only shows particles and slows the entity while the player is below max CE. A
 * Rika 2 hold moves CE between the player and a per-player stored pool. Rika 2's death zeroes that
 * pool for an online owner.
 */
package com.dordalin.event;

import com.dordalin.system.util.PlayerPersistentData;

import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ReturnEnergyColorProcedure;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side handler for Rika/Rika2 hold-to-feed interactions.
 * Ownership validation is performed on the server for both hold and transfer logic.
 */
@Mod.EventBusSubscriber(modid = "dordalin")
public final class RikaInteractHandler {

    private static final double RIKA_RATE_MULTIPLIER = 100.0;
    private static final double RCT_PARTICLE_FATIGUE_BASE = 1.0;
    private static final int RIKA_PARTICLE_EFFICIENCY_MULTIPLIER = 5;
    private static final int HOLD_SLOWNESS_INTERVAL_TICKS = 2;
    private static final int HOLD_SLOWNESS_DURATION_TICKS = 5;
    private static final int HOLD_SLOWNESS_AMPLIFIER = 8;

    private RikaInteractHandler() {
    }

    /**
     * The stored id is not trusted later: getValidHoldTarget looks it up and checks ownership
     * again on every tick, so a target that dies or changes owner ends the hold.
     */
    public static void handleHoldPacket(ServerPlayer player, int targetEntityId, boolean holding) {
        if (player == null) {
            return;
        }

        if (!holding) {
            clearHoldState(player);
            return;
        }

        Entity target = player.m_9236_().m_6815_(targetEntityId);
        if (target == null || !isOwnedRikaOrRika2(target, player)) {
            clearHoldState(player);
            return;
        }

        player.getPersistentData().m_128379_("JJA_RIKA_HOLD_ACTIVE", true);
        player.getPersistentData().m_128405_("JJA_RIKA_HOLD_TARGET_ID", targetEntityId);
    }

    /**
     * True only for a Rika hold; a valid Rika 2 hold returns false.
     */
    public static boolean isHoldingOwnedRika(Player player) {
        Entity target = getValidHoldTarget(player);
        return target != null && isRika(target);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase runs, so the transfer happens once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }

        // An invalid hold is cleared here each tick, so the flag can't stay set after the target
        // is gone.
        Entity target = getValidHoldTarget(player);
        if (target == null) {
            clearHoldState(player);
            return;
        }

        // Without the capability, values come from a fresh default object and the write-back block
        // below never runs, so nothing is saved.
        JujutsucraftModVariables.PlayerVariables vars = player
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());

        double ceMax = Math.max(vars.PlayerCursePowerMAX, 0.0D);
        double currentCe = Math.max(vars.PlayerCursePower, 0.0D);

        if (isRika(target)) {
            // The Rika branch moves no CE; it only gives feedback and slows the entity while the
            // player is below max.
            if (currentCe < ceMax) {
                spawnRctStyleParticle(player, JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_RED.get(), RCT_PARTICLE_FATIGUE_BASE, RIKA_PARTICLE_EFFICIENCY_MULTIPLIER);
                applyHoldSlownessIfNeeded(target, player);
            }
            return;
        }

        if (!isRika2(target)) {
            return;
        }

        // Stored CE lives on the player; the entity tag is an older storage location.
        double playerStored = Math.max(player.getPersistentData().m_128459_("JJA_RIKA_2_STORED_CURSE_POWER"), 0.0D);
        double legacyStored = Math.max(target.getPersistentData().m_128459_("StoredCursePower"), 0.0D);
        // The larger of the two values is taken, not their sum, so a pool found in both places is
        // never counted twice.
        double stored = Math.max(playerStored, legacyStored);
        double ceEfficiency = Math.max(PlayerPersistentData.getCeEfficiency(player), 0.0D);
        // Per-tick transfer cap; an efficiency of 0.5 gives 50 CE a tick, and zero or negative
        // efficiency stops the transfer.
        double rate = ceEfficiency * RIKA_RATE_MULTIPLIER;
        if (rate <= 0.0D) {
            return;
        }

        boolean changed = false;
        boolean receivingFromRika2 = false;
        boolean storingIntoRika2 = false;

        // Sneaking stores CE into Rika 2 (up to twice the max); otherwise Rika 2 refills the player.
        if (player.m_6144_()) {
            // Storing example: max 1000, current 300, stored 1950, rate 50 gives addable 50, moved
            // 50, leaving current 250 and stored 2000.
            double storedCap = ceMax * 2.0D;
            double addable = Math.max(storedCap - stored, 0.0D);
            if (addable > 0.0D && currentCe > 0.0D) {
                double moved = Math.min(rate, Math.min(currentCe, addable));
                if (moved > 0.0D) {
                    vars.PlayerCursePower = currentCe - moved;
                    stored += moved;
                    changed = true;
                    storingIntoRika2 = true;
                }
            }
        } else {
            // Receiving example: max 1000, current 980, stored 500, rate 50 gives receivable 20,
            // moved 20, leaving current 1000 and stored 480.
            double receivable = Math.max(ceMax - currentCe, 0.0D);
            if (receivable > 0.0D && stored > 0.0D) {
                double moved = Math.min(rate, Math.min(stored, receivable));
                if (moved > 0.0D) {
                    vars.PlayerCursePower = currentCe + moved;
                    stored -= moved;
                    changed = true;
                    receivingFromRika2 = true;
                }
            }
        }

        // Ticks with no transfer also skip the slowness below, so a Rika 2 hold only slows the
        // entity while CE is actually moving.
        if (!changed) {
            return;
        }

        player.getPersistentData().m_128347_("JJA_RIKA_2_STORED_CURSE_POWER", Math.max(stored, 0.0D));
        // Zeroing the entity tag after the player value is written moves any older entity-stored
        // pool onto the player on the first transfer.
        target.getPersistentData().m_128347_("StoredCursePower", 0.0D);

        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
            JujutsucraftModVariables.PlayerVariables cap = capability;
            // Only the CE value is copied back, clamped at zero, and then synced to the client.
            cap.PlayerCursePower = Math.max(vars.PlayerCursePower, 0.0D);
            cap.syncPlayerVariables(player);
        });

        if (receivingFromRika2) {
            spawnRctStyleParticle(player, JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_RED.get(), RCT_PARTICLE_FATIGUE_BASE, RIKA_PARTICLE_EFFICIENCY_MULTIPLIER);
        }
        if (storingIntoRika2) {
            // Storing shows particles on Rika 2 in the player's energy colour, while receiving
            // always shows red particles on the player.
            spawnRctStyleParticle(target, resolveCeColorParticle(player), RCT_PARTICLE_FATIGUE_BASE, RIKA_PARTICLE_EFFICIENCY_MULTIPLIER);
        }

        applyHoldSlownessIfNeeded(target, player);
    }

    @SubscribeEvent
    public static void onRika2Death(LivingDeathEvent event) {
        LivingEntity living = event.getEntity();
        if (!isRika2(living)) {
            return;
        }

        // The owner is read from the dying entity's tag; a blank or missing value ends cleanup.
        String ownerUuid = living.getPersistentData().m_128461_("OWNER_UUID");
        if (ownerUuid == null || ownerUuid.isBlank()) {
            return;
        }

        try {
            UUID uuid = UUID.fromString(ownerUuid);
            // Only an owner who is online at death is reset; an offline owner keeps their stored
            // pool.
            ServerPlayer owner = living.m_20194_() == null ? null : living.m_20194_().m_6846_().m_11259_(uuid);
            if (owner != null) {
                owner.getPersistentData().m_128347_("JJA_RIKA_2_STORED_CURSE_POWER", 0.0D);
            }
        } catch (IllegalArgumentException ignored) {
            // Invalid UUID payload; skip cleanup.
        }
    }

    private static Entity getValidHoldTarget(Player player) {
        if (player == null) {
            return null;
        }
        if (!player.getPersistentData().m_128471_("JJA_RIKA_HOLD_ACTIVE")) {
            return null;
        }

        int id = player.getPersistentData().m_128451_("JJA_RIKA_HOLD_TARGET_ID");
        // clearHoldState writes -1, so a cleared hold always resolves to no target here.
        if (id <= 0) {
            return null;
        }

        Entity target = player.m_9236_().m_6815_(id);
        if (target == null || !target.m_6084_()) {
            return null;
        }
        if (!isOwnedRikaOrRika2(target, player)) {
            return null;
        }

        return target;
    }

    private static boolean isOwnedRikaOrRika2(Entity entity, Player owner) {
        if (entity == null || owner == null) {
            return false;
        }
        if (!isRika(entity) && !isRika2(entity)) {
            return false;
        }

        String entityOwnerUuid = entity.getPersistentData().m_128461_("OWNER_UUID");
        // equals is called on the player-side value, so an entity without an owner tag simply
        // fails to match.
        return owner.m_20149_().equals(entityOwnerUuid);
    }

    private static boolean isRika(Entity entity) {
        return entity != null && entity.m_6095_() == JujutsucraftModEntities.RIKA.get();
    }

    private static boolean isRika2(Entity entity) {
        return entity != null && entity.m_6095_() == JujutsucraftModEntities.RIKA_2.get();
    }

    private static void clearHoldState(Player player) {
        if (player == null) {
            return;
        }
        player.getPersistentData().m_128379_("JJA_RIKA_HOLD_ACTIVE", false);
        player.getPersistentData().m_128405_("JJA_RIKA_HOLD_TARGET_ID", -1);
    }

    private static void applyHoldSlownessIfNeeded(Entity target, ServerPlayer player) {
        if (target == null || player == null) {
            return;
        }
        // Applied every second tick with a 5-tick duration, so the effect stays on without a gap
        // while the hold lasts; amplifier 8 is effect level 9.
        if (player.f_19797_ % HOLD_SLOWNESS_INTERVAL_TICKS != 0) {
            return;
        }
        if (!(target instanceof LivingEntity living) || living.m_9236_().m_5776_()) {
            return;
        }

        // The two false flags mark the effect as non-ambient and hide its particles.
        living.m_7292_(new MobEffectInstance(
                MobEffects.f_19597_,
                HOLD_SLOWNESS_DURATION_TICKS,
                HOLD_SLOWNESS_AMPLIFIER,
                false,
                false
        ));
    }

    private static void spawnRctStyleParticle(Entity center, SimpleParticleType particle, double fatigue, int particleCount) {
        if (!(center.m_9236_() instanceof ServerLevel level) || particle == null) {
            return;
        }

        // Fatigue sets the spawn chance to 1 / fatigue, e.g. 4 gives 25%; values below 1 are
        // raised to 1. With the base of 1.0 used here, Math.random() is always below 1, so
        // particles always spawn.
        double safeFatigue = Math.max(fatigue, 1.0D);
        if (Math.random() >= 1.0D / safeFatigue) {
            return;
        }

        // Particles spawn at the entity's mid-height, spread over a quarter of its width and
        // height, with at least one particle.
        level.m_8767_(particle,
                center.m_20185_(),
                center.m_20186_() + center.m_20206_() * 0.5D,
                center.m_20189_(),
                Math.max(1, particleCount),
                center.m_20205_() * 0.25D,
                center.m_20206_() * 0.25D,
                center.m_20205_() * 0.25D,
                0.1D);
    }

    private static SimpleParticleType resolveCeColorParticle(Player player) {
        double color = ReturnEnergyColorProcedure.execute(player);
        // Codes 1, 2, 3 and 5 map to their own colours; any other code, including 4, falls through
        // to green.
        if (color == 1.0D) {
            return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_BLUE.get();
        }
        if (color == 2.0D) {
            return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_ORANGE.get();
        }
        if (color == 3.0D) {
            return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_RED.get();
        }
        if (color == 5.0D) {
            return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_PURPLE.get();
        }
        return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_GREEN.get();
    }
}
