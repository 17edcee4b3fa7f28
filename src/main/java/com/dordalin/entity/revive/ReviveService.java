/*
 * Manages a downed state for players, in which they are held at 1 health and cannot move, until a
 * rescuer revives them, a timeout kills them, or, in the rare core mode, full health ends it.
 * enterDowned saves food and curse power, strips effects and writes per-player state into
 * persistent data under the PersistentDataKeys names. tickDowned then advances that state one call
 * at a time, and handleHoldPacket counts a rescuer's repeated hold calls against a limited number
 * of revives. requestDeath and forceKill end the state by killing the player with a custom damage
 * type and several fallbacks. setDowned(false) restores food and clears the downed player's keys,
 * and nearly every call is wrapped so that a failure is swallowed and a default is returned.
 */
package com.dordalin.entity.revive;

import com.dordalin.network.DownedStatePacket;
import com.dordalin.network.DordaLinNetworking;
import com.dordalin.network.RescueProgressPacket;
import com.dordalin.system.init.DordaLinGameRules;
import com.dordalin.system.util.DebugExceptionLogger;
import com.dordalin.system.util.PlayerPersistentData;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

@SuppressWarnings({ "removal", "deprecation" })
public final class ReviveService {

    // No instances; every method is static and keeps its state in each player's persistent data,
    // so the class has no mutable fields.
    private ReviveService() {}

    // Builds the damage source for forced deaths. It first looks up NOT_RESCUED_IN_TIME in the
    // player's damage-type registry. If the lookup or the construction throws, it uses the source
    // from player.m_269291_().m_269341_(). It returns null on null input or when both attempts
    // throw, so callers must handle null; forceKill retries the second source itself in that case.
    @SuppressWarnings("deprecation")
    private static DamageSource createForceDeathDamageSource(ServerPlayer player) {
        if (player == null) return null;

        try {
            Registry<DamageType> registry = player.m_9236_().m_9598_().m_175515_(Registries.f_268580_);

            try {
                return new DamageSource(registry.m_246971_(NOT_RESCUED_IN_TIME));
            } catch (Throwable ignored) {
            }
        } catch (Throwable ignored) {
        }

        try {
            return player.m_269291_().m_269341_();
        } catch (Throwable ignored) {
        }

        return null;
    }

    // Reads REVIVE_ALLOW_DEATH, returning false on null or a throw. enterDowned and setDowned
    // clear this flag, requestDeath and forceKill set it, and tickDowned treats it the same as the
    // force-death flag.
    public static boolean isAllowDeath(ServerPlayer player) {
        if (player == null) return false;
        try {
            return player.getPersistentData().m_128471_(PersistentDataKeys.REVIVE_ALLOW_DEATH);
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Converts REVIVE_DOWNED_REMAINING_TICKS to whole seconds by integer division by 20, clamped
    // at 0. For example, 2400 gives 120, 39 gives 1 and a negative count gives 0. In core mode the
    // stored Integer.MAX_VALUE yields 107374182, which syncDownedState sends unchanged.
    public static int getSecondsLeft(ServerPlayer player) {
        if (player == null) return 0;

        int remaining;
        try {
            remaining = player.getPersistentData()
                    .m_128451_(PersistentDataKeys.REVIVE_DOWNED_REMAINING_TICKS);
        } catch (Throwable ignored) {
            remaining = 0;
        }

        return Math.max(0, remaining / 20);
    }
    // Reads the remaining revives through PlayerPersistentData, passing MAX_REVIVE_REMAINING as
    // the second argument. It clamps the value to 0..3 and writes the clamped value back, so a
    // stored 7 is returned as 3 and also saved as 3. enterDowned refuses to down a player whose
    // count is 0.
    public static int getReviveRemaining(ServerPlayer player) {
        if (player == null) return 0;
        int v = PlayerPersistentData.getReviveRemaining(player, MAX_REVIVE_REMAINING);
        if (v < 0) v = 0;
        if (v > MAX_REVIVE_REMAINING) v = MAX_REVIVE_REMAINING;
        try {
            PlayerPersistentData.setReviveRemaining(player, v);
        } catch (Throwable ignored) {
        }
        return v;
    }

    // Reads the REVIVE_HARDCORE_LOST marker set by markHardcoreLost; false on null or a throw.
    // setDowned(false) also removes this key.
    public static boolean hasHardcoreLostMarker(Player player) {
        if (player == null) return false;
        try {
            return player.getPersistentData().m_128471_(PersistentDataKeys.REVIVE_HARDCORE_LOST);
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Removes only the marker, without touching the downed state; setDowned(false) removes the
    // same key as part of its wider cleanup.
    public static void clearHardcoreLostMarker(ServerPlayer player) {
        if (player == null) return;
        try {
            player.getPersistentData().m_128473_(PersistentDataKeys.REVIVE_HARDCORE_LOST);
        } catch (Throwable ignored) {
        }
    }

    // Sets REVIVE_HARDCORE_LOST only when the level's m_6106_().m_5466_() check is true. Without a
    // level, or when the check is false, the marker is left as it was. requestDeath calls this
    // just before forceKill.
    public static void markHardcoreLost(ServerPlayer player) {
        if (player == null) return;
        try {
            if (player.m_9236_() == null || !player.m_9236_().m_6106_().m_5466_()) return;
            player.getPersistentData().m_128379_(PersistentDataKeys.REVIVE_HARDCORE_LOST, true);
        } catch (Throwable ignored) {
        }
    }

    // Clamps before saving, so -2 is stored as 0 and 5 as 3.
    public static void setReviveRemaining(ServerPlayer player, int value) {
        if (player == null) return;
        int v = Math.max(0, Math.min(MAX_REVIVE_REMAINING, value));
        try {
            PlayerPersistentData.setReviveRemaining(player, v);
        } catch (Throwable ignored) {
        }
    }
    // Refills revives to MAX_REVIVE_REMAINING only when a rank above the stored restore rank
    // arrives. With a stored rank of 2, newRank 3 saves 3 and refills to 3, while a later call
    // with 3 or 2 changes nothing. A negative newRank is treated as 0, and a failed read of the
    // stored rank counts as 0.
    public static void restoreReviveRemainingToMaxIfRankIncreased(ServerPlayer player, int newRank) {
        if (player == null) return;
        int rank = Math.max(0, newRank);

        int prev = 0;
        try {
            prev = PlayerPersistentData.getReviveRestoreRank(player);
        } catch (Throwable ignored) {
            prev = 0;
        }
        // An equal or lower rank returns before any write, so repeated calls with the same rank
        // refill only once.
        if (rank <= prev) return;

        try {
            PlayerPersistentData.setReviveRestoreRank(player, rank);
        } catch (Throwable ignored) {
        }
        setReviveRemaining(player, MAX_REVIVE_REMAINING);
    }

    // Puts a player into the downed state when the revive rule is on and at least one revive
    // remains; otherwise it returns without writing anything. The order of steps matters: the
    // death message is broadcast first and the core-mode roll happens before effects are stripped.
    // Food is saved before it is zeroed, and the state keys are written before setDowned(true), so
    // that method's only-if-absent defaults do not replace them.
    public static void enterDowned(ServerPlayer player) {
        if (player == null) return;
        if (!isEnabled(player)) return;

        if (getReviveRemaining(player) <= 0) return;

        broadcastWouldBeDeathMessage(player);

        // A successful roll also sets the innate RCT talent at once, before the player is even
        // marked downed.
        boolean coreMode = shouldEnterCoreMode(player);

        if (coreMode) {
            try {
                PlayerPersistentData.setInnateRctTalent(player, true);
            } catch (Throwable ignored) {
            }
        }
        // Removes every active effect except f_19616_. The types are collected first and removed
        // afterwards, so the active-effect collection is not modified while it is being iterated.
        try {
            List<MobEffect> toRemove = new ArrayList<>();
            for (MobEffectInstance instance : player.m_21220_()) {
                if (instance.m_19544_() != MobEffects.f_19616_) {
                    toRemove.add(instance.m_19544_());
                }
            }
            for (MobEffect effect : toRemove) {
                player.m_21195_(effect);
            }
        } catch (Throwable ignored) {
        }
        try {
            // Strips RCT through the static JujutsucraftModMobEffects reference, even in core
            // mode. In core mode, applyDownedEffects adds RCT back only once REVIVE_CORE_ACTIVATED
            // is true.
            MobEffect rct = JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get();
            if (rct != null) {
                player.m_21195_(rct);
            }
        } catch (Throwable ignored) {
        }
        try {

            player.getPersistentData().m_128379_(PersistentDataKeys.FORCE_PRESS_M, false);
            player.getPersistentData().m_128473_(PersistentDataKeys.FORCE_PRESS_M_TICKS);
        } catch (Throwable ignored) {
        }

        // The food snapshot must come before the lock. snapshotFoodData writes only when no
        // snapshot exists, so swapping these two calls would save zeros, and restoreFoodData would
        // later bring back an empty food bar.
        long now = safeGameTime(player);
        snapshotFoodData(player);
        applyDownedFoodLock(player);

        try {
            player.getPersistentData().m_128379_(PersistentDataKeys.REVIVE_ALLOW_DEATH, false);
            player.getPersistentData().m_128379_(PersistentDataKeys.REVIVE_FORCE_DEATH, false);
            player.getPersistentData().m_128356_(PersistentDataKeys.REVIVE_DOWNED_STARTED_TICK, now);

            // Core mode stores Integer.MAX_VALUE, which tickDowned never decrements. Normal mode
            // stores DOWNED_TIMEOUT_TICKS, which is 2400 ticks.
            player.getPersistentData().m_128405_(PersistentDataKeys.REVIVE_DOWNED_REMAINING_TICKS,
                    coreMode ? Integer.MAX_VALUE : DOWNED_TIMEOUT_TICKS);
            // A zero last-sync tick lets the next syncDownedState send at once instead of waiting
            // out its 20-tick throttle.
            player.getPersistentData().m_128356_(PersistentDataKeys.REVIVE_LAST_SYNC_TICK, 0L);
            player.getPersistentData().m_128379_(PersistentDataKeys.REVIVE_CORE_MODE, coreMode);
            player.getPersistentData().m_128379_(PersistentDataKeys.REVIVE_CORE_ACTIVATED, false);
        } catch (Throwable ignored) {
        }

        // Curse power is frozen only in normal mode; tickDowned likewise enforces the snapshot
        // only outside core mode.
        if (!coreMode) {
            snapshotCursePower(player);
        }

        // setDowned(true) sees the keys written above and keeps them, then applies the health
        // floor, food lock, effects and pose.
        setDowned(player, true);

        syncDownedStateNow(player);
    }

    public static boolean isCoreMode(Player player) {
        if (player == null) return false;
        try {
            return player.getPersistentData()
                    .m_128471_(PersistentDataKeys.REVIVE_CORE_MODE);
        } catch (Throwable ignored) {
            return false;
        }
    }

    // True only when the server has the jujutsucraft:reverse_cursed_technique_1 advancement and
    // the player's progress passes m_8193_. A missing server, a missing advancement or any throw
    // gives false, which in shouldEnterCoreMode means the player is not excluded from the roll.
    private static boolean hasRctAdvancement(ServerPlayer player) {
        try {
            if (player == null || player.m_20194_() == null) return false;
            Advancement adv = player.m_20194_().m_129889_().m_136041_(
                    ResourceLocation.fromNamespaceAndPath("jujutsucraft", "reverse_cursed_technique_1"));
            return adv != null && player.m_8960_().m_135996_(adv).m_8193_();
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Reads FlagSixEyes from the jujutsucraft player-variables capability; a player without the
    // capability reads as false.
    private static boolean hasSixEyes(ServerPlayer player) {
        if (player == null) return false;
        try {
            return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .map(cap -> cap.FlagSixEyes).orElse(false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Completes every criterion string returned by progress.m_8219_() for the
    // reverse_cursed_technique_1 advancement. It returns early when m_8193_ already holds. A throw
    // partway through leaves the criteria granted so far in place.
    private static void grantRctAdvancement(ServerPlayer player) {
        if (player == null) return;
        try {
            MinecraftServer server = player.m_20194_();
            if (server == null) return;
            Advancement adv = server.m_129889_().m_136041_(
                    ResourceLocation.fromNamespaceAndPath("jujutsucraft", "reverse_cursed_technique_1"));
            if (adv == null) return;
            AdvancementProgress progress = player.m_8960_().m_135996_(adv);
            if (progress.m_8193_()) return;
            for (String criterion : progress.m_8219_()) {
                player.m_8960_().m_135988_(adv, criterion);
            }
        } catch (Throwable ignored) {
        }
    }

    // Acts only on a player who is both downed and in core mode. It sets the innate RCT talent on
    // every call, then grants the advancement only if it is not already held, so calls after the
    // first change only the talent write.
    public static void grantRctAdvancementFromCoreMode(ServerPlayer player) {
        if (player == null) return;
        if (!isDowned(player)) return;
        if (!isCoreMode(player)) return;

        try {
            PlayerPersistentData.setInnateRctTalent(player, true);
        } catch (Throwable ignored) {
        }

        if (hasRctAdvancement(player)) return;

        grantRctAdvancement(player);
    }

    // Rolls whether this downing becomes core mode. Three kinds of player never roll: those who
    // already hold the RCT advancement, cursed spirits, and players whose physical_gifted_effect
    // has an m_19564_ value of 1 or more. Everyone else succeeds when the random double from
    // m_217043_ is below 0.05, or below 0.50 with six eyes. A throw in the cursed-spirit or gifted
    // check skips that exclusion, while a throw in the roll itself means no core mode.
    private static boolean shouldEnterCoreMode(ServerPlayer player) {
        if (player == null) return false;
        if (hasRctAdvancement(player)) return false;
        try {
            if (PlayerPersistentData.isCursedSpirit(player)) return false;
        } catch (Throwable ignored) {
        }
        try {
            MobEffect physicalGifted = ForgeRegistries.MOB_EFFECTS.getValue(
                    ResourceLocation.fromNamespaceAndPath("jujutsucraft", "physical_gifted_effect"));
            if (physicalGifted != null && player.m_21023_(physicalGifted)) {
                MobEffectInstance effect = player.m_21124_(physicalGifted);
                if (effect != null && effect.m_19564_() >= 1) return false;
            }
        } catch (Throwable ignored) {
        }
        double chance = hasSixEyes(player) ? CORE_RCT_LEARN_CHANCE_SIX_EYES : CORE_RCT_LEARN_CHANCE;
        try {
            return player.m_217043_().m_188500_() < chance;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Ends a downed player by death, doing nothing when the rule is off or the player is not
    // downed. It sets REVIVE_ALLOW_DEATH and REVIVE_FORCE_DEATH and zeroes the last kill tick. If
    // forceKill leaves the player alive, the next tickDowned therefore sees the force flag and
    // retries at once, then every FORCE_KILL_INTERVAL_TICKS.
    public static void requestDeath(ServerPlayer player) {
        if (player == null) return;
        if (!isEnabled(player)) return;
        if (!isDowned(player)) return;
        try {
            player.getPersistentData().m_128379_(PersistentDataKeys.REVIVE_ALLOW_DEATH, true);
            player.getPersistentData().m_128379_(PersistentDataKeys.REVIVE_FORCE_DEATH, true);
            player.getPersistentData().m_128356_(PersistentDataKeys.REVIVE_FORCE_DEATH_LAST_KILL_TICK, 0L);
        } catch (Throwable ignored) {
        }

        markHardcoreLost(player);

        forceKill(player);
    }

    // Reads the ENABLE_REVIVE game rule from the player's level. A throw during the lookup counts
    // as enabled, unlike the other readers in this class, which default to false.
    public static boolean isEnabled(Player player) {
        if (player == null) return false;
        try {
            return player.m_9236_().m_46469_().m_46207_(DordaLinGameRules.ENABLE_REVIVE);
        } catch (Throwable ignored) {
            return true;
        }
    }

    // The REVIVE_DOWNED flag is what the public entry points check to decide whether a player is
    // downed.
    public static boolean isDowned(Player player) {
        if (player == null) return false;
        try {
            return player.getPersistentData().m_128471_(PersistentDataKeys.REVIVE_DOWNED);
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Switches the downed flag and applies or undoes everything tied to it. Going down fills in
    // the start tick and the 2400-tick timeout only when they are absent, forces Integer.MAX_VALUE
    // in core mode, and clears allow-death unless a forced death is pending. Coming up restores
    // food, removes the downed player's keys including the hardcore marker, removes RCT and the
    // downed effects, and drops the forced pose.
    public static void setDowned(ServerPlayer player, boolean downed) {
        if (player == null) return;
        try {
            player.getPersistentData().m_128379_(PersistentDataKeys.REVIVE_DOWNED, downed);
        } catch (Throwable ignored) {
        }

        if (downed) {
            long now = safeGameTime(player);
            try {
                if (!player.getPersistentData().m_128441_(PersistentDataKeys.REVIVE_DOWNED_STARTED_TICK)) {
                    player.getPersistentData().m_128356_(PersistentDataKeys.REVIVE_DOWNED_STARTED_TICK, now);
                }
                if (!player.getPersistentData().m_128441_(PersistentDataKeys.REVIVE_DOWNED_REMAINING_TICKS)) {
                    player.getPersistentData().m_128405_(PersistentDataKeys.REVIVE_DOWNED_REMAINING_TICKS, DOWNED_TIMEOUT_TICKS);
                }

                if (isCoreMode(player)) {
                    player.getPersistentData().m_128405_(PersistentDataKeys.REVIVE_DOWNED_REMAINING_TICKS, Integer.MAX_VALUE);
                }

                boolean forcingDeath = false;
                try {
                    forcingDeath = player.getPersistentData().m_128471_(PersistentDataKeys.REVIVE_FORCE_DEATH);
                } catch (Throwable ignored2) {
                    forcingDeath = false;
                }
                // Allow-death stays set while REVIVE_FORCE_DEATH is true, so re-entering this
                // branch does not undo a death that requestDeath started.
                if (!forcingDeath) {
                    player.getPersistentData().m_128379_(PersistentDataKeys.REVIVE_ALLOW_DEATH, false);
                }
            } catch (Throwable ignored) {
            }

            try {
                // Health below 1 is raised to exactly 1; health already at or above 1 is left
                // alone.
                if (player.m_21223_() < 1.0F) {
                    player.m_21153_(1.0F);
                }
            } catch (Throwable ignored) {
            }
            // These calls repeat enterDowned's work for callers that set the flag directly. Each
            // snapshot is guarded by an existence check, so the first saved values are kept.
            snapshotFoodData(player);
            applyDownedFoodLock(player);

            if (!isCoreMode(player)) {
                snapshotCursePower(player);
            }
            applyDownedEffects(player);
            applyDownedPose(player);

        } else {
            // Food is restored before the key list below is removed. restoreFoodData removes its
            // own three keys, which is why the list leaves them out.
            restoreFoodData(player);
            // REVIVE_DOWNED was already written as false above. This list removes the rest of the
            // downed player's keys, including the external-RCT tick read by
            // wasHealedByExternalRctRecently and the hardcore marker.
            try {
                player.getPersistentData().m_128379_(PersistentDataKeys.REVIVE_ALLOW_DEATH, false);
                player.getPersistentData().m_128379_(PersistentDataKeys.REVIVE_FORCE_DEATH, false);

                player.getPersistentData().m_128379_(PersistentDataKeys.FORCE_PRESS_M, false);
                player.getPersistentData().m_128473_(PersistentDataKeys.FORCE_PRESS_M_TICKS);
                player.getPersistentData().m_128473_(PersistentDataKeys.REVIVE_DOWNED_STARTED_TICK);
                player.getPersistentData().m_128473_(PersistentDataKeys.REVIVE_DOWNED_UNTIL_TICK);
                player.getPersistentData().m_128473_(PersistentDataKeys.REVIVE_DOWNED_REMAINING_TICKS);
                player.getPersistentData().m_128473_(PersistentDataKeys.REVIVE_LAST_SYNC_TICK);
                player.getPersistentData().m_128473_(PersistentDataKeys.REVIVE_CURSE_POWER_SNAPSHOT);
                player.getPersistentData().m_128473_(PersistentDataKeys.REVIVE_CORE_MODE);
                player.getPersistentData().m_128473_(PersistentDataKeys.REVIVE_CORE_ACTIVATED);
                player.getPersistentData().m_128473_(PersistentDataKeys.RCT_OUTPUT_LAST_EXTERNAL_PLAYER_TICK);
                player.getPersistentData().m_128473_(PersistentDataKeys.REVIVE_HARDCORE_LOST);
            } catch (Throwable ignored) {
            }
            try {
                MobEffect rct = ForgeRegistries.MOB_EFFECTS.getValue(
                        ResourceLocation.fromNamespaceAndPath("jujutsucraft", "reverse_cursed_technique"));
                if (rct != null) {
                    player.m_21195_(rct);
                }
            } catch (Throwable ignored) {
            }

            clearDownedEffects(player);
            clearDownedPose(player);
        }
    }

    // Keeps a downed player's effects fixed. It removes every effect except f_19616_ (and, in core
    // mode, reverse_cursed_technique), then applies f_19619_ and jujutsucraft:stun for
    // DOWNED_EFFECT_DURATION_TICKS at amplifier 0, ambient and not visible. tickDowned calls this
    // on even ticks, so the 20-tick effects are reapplied long before they run out.
    public static void applyDownedEffects(ServerPlayer player) {
        if (player == null) return;
        try {
            try {
                List<MobEffect> toRemove = new ArrayList<>();
                MobEffect keepRct = null;
                if (isCoreMode(player)) {
                    try {
                        keepRct = ForgeRegistries.MOB_EFFECTS.getValue(
                                ResourceLocation.fromNamespaceAndPath("jujutsucraft", "reverse_cursed_technique"));
                    } catch (Throwable ignored2) {
                    }
                }

                for (MobEffectInstance instance : player.m_21220_()) {
                    if (instance == null || instance.m_19544_() == null) continue;
                    if (instance.m_19544_() == MobEffects.f_19616_) continue;
                    // In core mode, RCT survives this sweep, so an already granted RCT instance
                    // keeps running rather than being removed and re-added on every call.
                    if (keepRct != null && instance.m_19544_() == keepRct) continue;
                    toRemove.add(instance.m_19544_());
                }
                for (MobEffect effect : toRemove) {
                    player.m_21195_(effect);
                }
            } catch (Throwable ignored) {
            }

            ensureEffect(player, MobEffects.f_19619_, DOWNED_EFFECT_DURATION_TICKS, 0, true, false);

            try {
                MobEffect stun = ForgeRegistries.MOB_EFFECTS.getValue(
                        ResourceLocation.fromNamespaceAndPath("jujutsucraft", "stun"));
                if (stun != null) {
                    ensureEffect(player, stun, DOWNED_EFFECT_DURATION_TICKS, 0, true, false);
                }
            } catch (Throwable ignored) {
            }

            try {
                // Core mode adds RCT only after REVIVE_CORE_ACTIVATED is true, and then with
                // duration -1 at amplifier 0. enterDowned writes that flag as false, so RCT is not
                // present at the start of core mode.
                if (isCoreMode(player) && player.getPersistentData()
                        .m_128471_(PersistentDataKeys.REVIVE_CORE_ACTIVATED)) {
                    MobEffect rct = ForgeRegistries.MOB_EFFECTS.getValue(
                            ResourceLocation.fromNamespaceAndPath("jujutsucraft", "reverse_cursed_technique"));
                    if (rct != null && !player.m_21023_(rct)) {
                        player.m_7292_(new MobEffectInstance(rct, -1, 0, true, false));
                    }
                }
            } catch (Throwable ignored) {
            }
        } catch (Throwable ignored) {
        }
    }

    // Re-adds an effect only when it is missing, or when it differs in amplifier, ambient or
    // visible, or when it has less than half its duration left, with a floor of 10 ticks. For 20
    // ticks the threshold is max(10, 10) = 10, so an instance with 12 ticks left is kept and one
    // with 9 is replaced. For 100 ticks the threshold would be 50. A throw during the check falls
    // through to adding the effect.
    private static void ensureEffect(ServerPlayer player, MobEffect effect, int durationTicks, int amplifier, boolean ambient, boolean visible) {
        if (player == null || effect == null) return;
        try {
            MobEffectInstance current = player.m_21124_(effect);

            // Skip re-applying while the current instance still matches and has time left
            if (current != null) {
                if (current.m_19564_() == amplifier
                        && current.m_19571_() == ambient
                        && current.m_19572_() == visible
                        && current.m_19557_() >= Math.max(10, durationTicks / 2)) {
                    return;
                }
            }
        } catch (Throwable ignored) {
        }

        try {
            player.m_7292_(new MobEffectInstance(effect, durationTicks, amplifier, ambient, visible));
        } catch (Throwable ignored) {
        }
    }

    // Removes f_19597_, f_19613_, f_19619_, and the jujutsucraft stun, unstable and
    // cursed_technique effects, then every jujutsucraft cooldown_time_ effect. Each removal has
    // its own try block, so one failure does not stop the rest.
    public static void clearDownedEffects(ServerPlayer player) {
        if (player == null) return;

        try {
            player.m_21195_(MobEffects.f_19597_);
        } catch (Throwable ignored) {
        }
        try {
            player.m_21195_(MobEffects.f_19613_);
        } catch (Throwable ignored) {
        }

        try {
            player.m_21195_(MobEffects.f_19619_);
        } catch (Throwable ignored) {
        }
        try {
            MobEffect stun = ForgeRegistries.MOB_EFFECTS.getValue(
                    ResourceLocation.fromNamespaceAndPath("jujutsucraft", "stun"));
            if (stun != null) {
                player.m_21195_(stun);
            }
        } catch (Throwable ignored) {
        }

        try {
            MobEffect unstable = ForgeRegistries.MOB_EFFECTS.getValue(
                    ResourceLocation.fromNamespaceAndPath("jujutsucraft", "unstable"));
            if (unstable != null) {
                player.m_21195_(unstable);
            }
        } catch (Throwable ignored) {
        }

        try {
            MobEffect host = ForgeRegistries.MOB_EFFECTS.getValue(
                    ResourceLocation.fromNamespaceAndPath("jujutsucraft", "cursed_technique"));
            if (host != null) {
                player.m_21195_(host);
            }
        } catch (Throwable ignored) {
        }

        clearHostCooldownTimeEffects(player);
    }

    private static void applyHostCooldownTimeEffects(ServerPlayer player) {
        if (player == null) return;

        try {
            for (ResourceLocation key : ForgeRegistries.MOB_EFFECTS.getKeys()) {
                if (key == null) continue;
                if (!"jujutsucraft".equals(key.m_135827_())) continue;
                if (!key.m_135815_().startsWith("cooldown_time_")) continue;

                MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(key);
                if (effect == null) continue;

                ensureEffect(player, effect, DOWNED_EFFECT_DURATION_TICKS, 0, true, false);
            }
        } catch (Throwable ignored) {
        }
    }

    // Scans every key in the Forge mob-effect registry and removes the jujutsucraft effects whose
    // path starts with cooldown_time_. Newly registered cooldown effects are therefore covered
    // without being listed here.
    private static void clearHostCooldownTimeEffects(ServerPlayer player) {
        if (player == null) return;

        try {
            for (ResourceLocation key : ForgeRegistries.MOB_EFFECTS.getKeys()) {
                if (key == null) continue;
                if (!"jujutsucraft".equals(key.m_135827_())) continue;
                if (!key.m_135815_().startsWith("cooldown_time_")) continue;

                MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(key);
                if (effect == null) continue;

                player.m_21195_(effect);
            }
        } catch (Throwable ignored) {
        }
    }

    // Clears the rescuer's three hold keys and sends that rescuer an inactive RescueProgressPacket
    // with 0 seconds. handleHoldPacket calls this on every failed check, so any invalid call
    // restarts the count from zero.
    public static void resetHoldProgress(ServerPlayer rescuer) {
        if (rescuer == null) return;
        try {
            rescuer.getPersistentData().m_128473_(PersistentDataKeys.REVIVE_HOLD_TARGET);
            rescuer.getPersistentData().m_128473_(PersistentDataKeys.REVIVE_HOLD_TICKS);
            rescuer.getPersistentData().m_128473_(PersistentDataKeys.REVIVE_HOLD_LAST_TICK);
        } catch (Throwable ignored) {
        }
        sendRescueProgress(rescuer, false, 0);
    }

    // A player counts as rescuing while they have a hold target and their last hold is at most 10
    // ticks old. For example, with the last hold at tick 500, the result is true through tick 510
    // and false from 511. Downed players, non-server players and a disabled rule always give
    // false.
    public static boolean isRescuing(Player player) {
        if (!(player instanceof ServerPlayer sp)) return false;
        if (!isEnabled(sp)) return false;
        if (isDowned(sp)) return false;

        long now = safeGameTime(sp);
        try {
            String target = sp.getPersistentData().m_128461_(PersistentDataKeys.REVIVE_HOLD_TARGET);
            if (target == null || target.isEmpty()) return false;
            long last = sp.getPersistentData().m_128454_(PersistentDataKeys.REVIVE_HOLD_LAST_TICK);
            if (last <= 0L) return false;
            return (now - last) <= 10L;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void abortRescue(ServerPlayer rescuer) {
        if (rescuer == null) return;
        resetHoldProgress(rescuer);
    }


    // Advances one rescuer's revive progress by one per call. Any failed check resets progress:
    // the rescuer is downed, the hold is released, the id is not positive, the entity is missing
    // or not a server player, the target is not downed or is in core mode, or the m_19950_ check
    // with 4.0 fails. When the rule is off it returns without resetting. On reaching
    // HOLD_TICKS_REQUIRED it lifts the target, spends one of the target's revives, sets their
    // health to 1 and messages both players.
    public static void handleHoldPacket(ServerPlayer rescuer, int targetEntityId, boolean holding) {
        if (rescuer == null) return;
        if (!isEnabled(rescuer)) return;

        if (isDowned(rescuer)) {
            resetHoldProgress(rescuer);
            return;
        }

        if (!holding) {
            resetHoldProgress(rescuer);
            return;
        }

        if (targetEntityId <= 0) {
            resetHoldProgress(rescuer);
            return;
        }


        Entity e;
        try {
            e = rescuer.m_9236_().m_6815_(targetEntityId);
        } catch (Throwable t) {
            resetHoldProgress(rescuer);
            return;
        }

        if (!(e instanceof ServerPlayer target)) {
            resetHoldProgress(rescuer);
            return;
        }

        if (!isDowned(target)) {
            resetHoldProgress(rescuer);
            return;
        }
        // Core-mode players cannot be rescued; tickDowned ends their state only at full health.
        if (isCoreMode(target)) {
            resetHoldProgress(rescuer);
            return;
        }

        try {
            if (!rescuer.m_19950_(target, 4.0D)) {
                resetHoldProgress(rescuer);
                return;
            }
        } catch (Throwable t) {
            resetHoldProgress(rescuer);
            return;
        }

        long now = safeGameTime(rescuer);

        String storedTarget = null;
        int ticks = 0;
        long last = 0L;
        try {
            storedTarget = rescuer.getPersistentData().m_128461_(PersistentDataKeys.REVIVE_HOLD_TARGET);
            ticks = rescuer.getPersistentData().m_128451_(PersistentDataKeys.REVIVE_HOLD_TICKS);
            last = rescuer.getPersistentData().m_128454_(PersistentDataKeys.REVIVE_HOLD_LAST_TICK);
        } catch (Throwable ignored) {
        }

        // Progress restarts on a new target or after a gap in holding
        String targetId = target.m_20148_().toString();
        if (storedTarget == null || storedTarget.isEmpty() || !storedTarget.equals(targetId)) {
            ticks = 0;
        } else {
            // A gap of more than 10 ticks restarts the count. With last at 100, a call at 111
            // resets while one at 110 continues. A stored last of 0 never resets.
            if (last != 0L && now - last > 10L) {
                ticks = 0;
            }
        }

        // This counts calls, not elapsed ticks, so the 60 required equal 60 ticks only if one hold
        // arrives per tick.
        ticks++;

        try {
            rescuer.getPersistentData().m_128359_(PersistentDataKeys.REVIVE_HOLD_TARGET, targetId);
            rescuer.getPersistentData().m_128405_(PersistentDataKeys.REVIVE_HOLD_TICKS, ticks);
            rescuer.getPersistentData().m_128356_(PersistentDataKeys.REVIVE_HOLD_LAST_TICK, now);
        } catch (Throwable ignored) {
        }

        int remainingTicks = Math.max(0, HOLD_TICKS_REQUIRED - ticks);
        // Rounds up to whole seconds. After 1 call, 59 ticks remain and (59 + 19) / 20 = 3. After
        // 41 calls, 19 remain and 1 is shown. At 60, 0 is shown.
        int secondsLeft = (remainingTicks + 19) / 20;
        sendRescueProgress(rescuer, true, secondsLeft);

        if (ticks < HOLD_TICKS_REQUIRED) return;

        // The target is lifted and synced first. setDowned(false) clears the target's downed keys
        // but not the revive count, which is lowered separately below.
        setDowned(target, false);
        syncDownedStateNow(target);
        sendRescueProgress(rescuer, false, 0);

        try {
            // The decrement never goes below zero. A target at 1 revive ends at 0, and enterDowned
            // will then refuse to down them again.
            int remaining = getReviveRemaining(target);
            if (remaining > 0) {
                setReviveRemaining(target, remaining - 1);
            }
        } catch (Throwable ignored) {
        }

        try {
            target.m_21153_(1.0F);
        } catch (Throwable ignored) {
        }
        try {
            target.f_19802_ = 40;
            target.f_19789_ = 0.0F;
        } catch (Throwable ignored) {
        }

        resetHoldProgress(rescuer);

        try {
            String name = target.m_36316_().getName();
            rescuer.m_213846_(Component.m_237113_("Revived " + name + "."));
            target.m_213846_(Component.m_237113_("You were revived by " + rescuer.m_36316_().getName() + "."));
        } catch (Throwable ignored) {
        }
    }

    // Returns the level's m_46467_ value, or 0 on a throw. A result of 0 makes
    // wasHealedByExternalRctRecently return false, and the other timers see it as an unset tick.
    private static long safeGameTime(ServerPlayer player) {
        try {
            return player.m_9236_().m_46467_();
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    // Zeroing the last-sync tick makes the throttle in syncDownedState let this send through,
    // which every state change relies on.
    private static void syncDownedStateNow(ServerPlayer player) {
        if (player == null) return;
        try {
            player.getPersistentData().m_128356_(PersistentDataKeys.REVIVE_LAST_SYNC_TICK, 0L);
        } catch (Throwable ignored) {
        }
        syncDownedState(player);
    }

    // Performs one step of the downed state. With a death pending, it only retries forceKill every
    // FORCE_KILL_INTERVAL_TICKS and syncs. Otherwise, full health ends core mode, or ends normal
    // mode after an external RCT heal within 5 ticks. Outside core mode the countdown drops by one
    // per call and calls requestDeath at 0. It then holds health at 1, stops movement, keeps the
    // pose, refreshes effects, clears mob targets, pins curse power and syncs the client.
    public static void tickDowned(ServerPlayer player) {
        if (player == null) return;
        if (!isEnabled(player)) return;
        if (!isDowned(player)) return;

        boolean forcingDeath = false;
        try {
            forcingDeath = player.getPersistentData().m_128471_(PersistentDataKeys.REVIVE_FORCE_DEATH);
        } catch (Throwable ignored) {
        }

        if (forcingDeath || isAllowDeath(player)) {
            long now = safeGameTime(player);

            long last = 0L;
            try {
                last = player.getPersistentData().m_128454_(PersistentDataKeys.REVIVE_FORCE_DEATH_LAST_KILL_TICK);
            } catch (Throwable ignored) {
            }

            // A last tick of 0, as requestDeath writes, kills at once. Otherwise, with last at
            // 1000, the next attempt comes at tick 1010 or later.
            if (last == 0L || (now - last) >= FORCE_KILL_INTERVAL_TICKS) {
                try {
                    player.getPersistentData().m_128356_(PersistentDataKeys.REVIVE_FORCE_DEATH_LAST_KILL_TICK, now);
                } catch (Throwable ignored) {
                }
                forceKill(player);
            }

            syncDownedState(player);
            return;
        }

        long now = safeGameTime(player);

        try {
            float hp = player.m_21223_();
            float max = player.m_21233_();
            // The 0.001 tolerance lets a float health of 19.9995 out of 20 count as full.
            if (hp >= (max - 0.001F)) {

                // Full health ends the downed state in core mode or after a recent external RCT heal
                if (isCoreMode(player) || wasHealedByExternalRctRecently(player, now)) {
                    setDowned(player, false);
                    syncDownedStateNow(player);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }

        int remaining = 0;
        try {
            remaining = player.getPersistentData().m_128451_(PersistentDataKeys.REVIVE_DOWNED_REMAINING_TICKS);
        } catch (Throwable ignored) {
        }

        // Core mode skips the countdown entirely. In normal mode a stored 2400 reaches 0 on the
        // 2400th call, which then calls requestDeath.
        if (!isCoreMode(player)) {
            remaining--;
            player.getPersistentData().m_128405_(PersistentDataKeys.REVIVE_DOWNED_REMAINING_TICKS, remaining);

            if (remaining <= 0) {
                requestDeath(player);
                return;
            }
        }

        try {
            if (player.m_21223_() < 1.0F) {
                player.m_21153_(1.0F);
            }
        } catch (Throwable ignored) {
        }

        try {
            Vec3 cur = player.m_20184_();
            // Motion is reset only when it exceeds 1e-6, so a player who is already still is not
            // rewritten on every call.
            if (cur != null && cur.m_82556_() > 1.0e-6) {
                player.m_20256_(Vec3.f_82478_);
                player.f_19864_ = true;
            }
        } catch (Throwable ignored) {
        }

        applyDownedPose(player);

        // Effects are swept on even ticks only. With 20-tick effects refreshed below half
        // duration, a 2-tick gap cannot let them lapse.
        if ((now % 2L) == 0L) {
            applyDownedEffects(player);
        }

        // Targets are cleared once per 20 ticks, because each pass scans a box grown by 64 around
        // the player.
        if ((now % 20L) == 0L) {
            clearNearbyMobTargets(player);
        }
        if (!isCoreMode(player)) {
            enforceCursePowerSnapshot(player);
        }

        syncDownedState(player);
    }

    private static void notRescuedInTime(ServerPlayer player) {
        if (player == null) return;

        try {
            if (player.m_9236_().m_5776_()) return;
        } catch (Throwable ignored) {
        }

        try {
            try {
                Method m = player.getClass().getMethod("setSpawnInvulnerableTime", int.class);
                m.invoke(player, 0);
            } catch (Throwable ignored) {
            }
        } catch (Throwable ignored) {
        }

        try {
            player.f_19802_ = 0;
        } catch (Throwable ignored) {
        }

        try {
            clearKillCreditForForcedDeath(player);

            DamageSource damageSource = createForceDeathDamageSource(player);
            if (damageSource != null) {
                player.m_6469_(damageSource, Float.MAX_VALUE);
            }
        } catch (Throwable ignored) {
        }

        try {
            if (!player.m_6084_() || player.f_20919_ > 0) {
                setDowned(player, false);
                syncDownedStateNow(player);
            }
        } catch (Throwable ignored) {
        }
    }

    // Saves PlayerCursePower once per downed period. The existence check keeps the first value
    // when both enterDowned and setDowned call this, and setDowned(false) removes the key so the
    // next downing saves a fresh one. Without the capability it saves 0.
    private static void snapshotCursePower(ServerPlayer player) {
        if (player == null) return;
        try {
            if (player.getPersistentData().m_128441_(PersistentDataKeys.REVIVE_CURSE_POWER_SNAPSHOT)) return;
        } catch (Throwable ignored) {
        }

        try {
            double current = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .map(cap -> cap.PlayerCursePower).orElse(0.0D);
            player.getPersistentData().m_128347_(PersistentDataKeys.REVIVE_CURSE_POWER_SNAPSHOT, current);
        } catch (Throwable ignored) {
        }
    }

    // Saves food level, saturation and exhaustion once. The check on REVIVE_FOOD_LEVEL keeps the
    // values from before the downing through repeated calls, until restoreFoodData removes the
    // keys.
    private static void snapshotFoodData(ServerPlayer player) {
        if (player == null) return;
        try {
            if (player.getPersistentData().m_128441_(PersistentDataKeys.REVIVE_FOOD_LEVEL)) return;
        } catch (Throwable ignored) {
        }
        try {
            FoodData food = player.m_36324_();
            player.getPersistentData().m_128405_(PersistentDataKeys.REVIVE_FOOD_LEVEL, food.m_38702_());
            player.getPersistentData().m_128350_(PersistentDataKeys.REVIVE_FOOD_SATURATION, food.m_38722_());
            player.getPersistentData().m_128350_(PersistentDataKeys.REVIVE_FOOD_EXHAUSTION, food.m_150380_());
        } catch (Throwable ignored) {
        }
    }

    // Zeroes the level, saturation and exhaustion of the player's food data, writing each only
    // when it is not already zero.
    private static void applyDownedFoodLock(ServerPlayer player) {
        if (player == null) return;

        try {
            FoodData food = player.m_36324_();

            if (food.m_38702_() != 0) food.m_38705_(0);

            if (food.m_38722_() != 0.0F) food.m_38717_(0.0F);

            if (food.m_150380_() != 0.0F) food.m_150378_(0.0F);
        } catch (Throwable ignored) {
        }
    }

    // Writes back the three saved values and then removes their keys. With no saved level it does
    // nothing, so a second call after revival leaves the current food alone. A throw partway
    // through leaves the keys, and the next call restores again.
    private static void restoreFoodData(ServerPlayer player) {
        if (player == null) return;
        try {
            if (!player.getPersistentData().m_128441_(PersistentDataKeys.REVIVE_FOOD_LEVEL)) return;
            FoodData food = player.m_36324_();
            int level = player.getPersistentData().m_128451_(PersistentDataKeys.REVIVE_FOOD_LEVEL);
            float saturation = player.getPersistentData().m_128457_(PersistentDataKeys.REVIVE_FOOD_SATURATION);
            float exhaustion = player.getPersistentData().m_128457_(PersistentDataKeys.REVIVE_FOOD_EXHAUSTION);
            food.m_38705_(level);
            food.m_38717_(saturation);
            food.m_150378_(exhaustion);
            player.getPersistentData().m_128473_(PersistentDataKeys.REVIVE_FOOD_LEVEL);
            player.getPersistentData().m_128473_(PersistentDataKeys.REVIVE_FOOD_SATURATION);
            player.getPersistentData().m_128473_(PersistentDataKeys.REVIVE_FOOD_EXHAUSTION);
        } catch (Throwable ignored) {
        }
    }

    // Pins curse power to the snapshot on each call. It writes PlayerCursePower and zeroes
    // PlayerCursePowerChange, then calls syncPlayerVariables. Without a snapshot key it does
    // nothing.
    private static void enforceCursePowerSnapshot(ServerPlayer player) {
        if (player == null) return;

        double snapshot;
        try {
            if (!player.getPersistentData().m_128441_(PersistentDataKeys.REVIVE_CURSE_POWER_SNAPSHOT)) return;
            snapshot = player.getPersistentData().m_128459_(PersistentDataKeys.REVIVE_CURSE_POWER_SNAPSHOT);
        } catch (Throwable ignored) {
            return;
        }

        try {
            player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .ifPresent(cap -> {
                        cap.PlayerCursePower = snapshot;
                        cap.PlayerCursePowerChange = 0.0D;
                        cap.syncPlayerVariables(player);
                    });
        } catch (Throwable ignored) {
        }
    }

    // Kills a downed player through escalating attempts and clears the downed state once they are
    // dead. It returns if m_213877_ holds, and only clears the state if the player is already not
    // alive or f_20919_ is above 0. Otherwise it sets allow-death, clears the host Life value and
    // zone effect, removes f_19605_, COMEDIAN and RCT, zeroes f_19802_, raises health at or below
    // 0 to 1, clears kill credit and hurts for Float.MAX_VALUE.
    private static void forceKill(ServerPlayer player) {
        if (player == null) return;

        try {
            if (player.m_213877_()) return;
        } catch (Throwable ignored) {
        }

        try {
            if (!player.m_6084_() || player.f_20919_ > 0) {
                setDowned(player, false);
                syncDownedStateNow(player);
                return;
            }
        } catch (Throwable ignored) {
        }

        try {
            player.getPersistentData().m_128379_(PersistentDataKeys.REVIVE_ALLOW_DEATH, true);
        } catch (Throwable t) {
            DebugExceptionLogger.debug("ReviveService: failed to set REVIVE_ALLOW_DEATH", t);
        }

        clearHostZoneDeathCancel(player);

        try {
            player.m_21195_(MobEffects.f_19605_);
        } catch (Throwable ignored) {
        }
        try {
            MobEffect comedian = JujutsucraftModMobEffects.COMEDIAN.get();
            if (comedian != null) {
                player.m_21195_(comedian);
            }
        } catch (Throwable ignored) {
        }
        try {
            MobEffect rct = ForgeRegistries.MOB_EFFECTS.getValue(
                    ResourceLocation.fromNamespaceAndPath("jujutsucraft", "reverse_cursed_technique"));
            if (rct != null) {
                player.m_21195_(rct);
            }
        } catch (Throwable ignored) {
        }
        try {
            player.f_19802_ = 0;
        } catch (Throwable ignored) {
        }

        try {
            if (player.m_21223_() <= 0.0F) {
                player.m_21153_(1.0F);
            }
        } catch (Throwable ignored) {
        }

        try {
            clearKillCreditForForcedDeath(player);

            DamageSource damageSource = createForceDeathDamageSource(player);
            // createForceDeathDamageSource can return null. Retrying the second source here means
            // the hurt call is skipped only if that source itself throws.
            if (damageSource == null) {
                damageSource = player.m_269291_().m_269341_();
            }
            player.m_6469_(damageSource, Float.MAX_VALUE);
        } catch (Throwable t) {
            DebugExceptionLogger.debug("ReviveService: hurt-based kill failed", t);
        }

        try {
            // The result is checked right after the hurt, so a successful kill clears the downed
            // state in the same call.
            if (!player.m_6084_() || player.f_20919_ > 0) {
                setDowned(player, false);
                syncDownedStateNow(player);
                return;
            }
        } catch (Throwable ignored) {
        }

        // Fallbacks when the hurt-based kill did not take: kill command, then kill()
        try {
            if (!player.m_6084_()) return;
        } catch (Throwable ignored) {
        }

        try {
            net.minecraft.server.MinecraftServer server = player.m_20194_();
            if (server != null) {
                // Runs kill @s from the player's own command source with argument 4, and only
                // while the player is still alive.
                server.m_129892_().m_230957_(player.m_20203_().m_81325_(4), "kill @s");
            }
        } catch (Throwable t) {
            DebugExceptionLogger.debug("ReviveService: command kill failed", t);
        }

        try {
            if (!player.m_6084_()) return;
        } catch (Throwable ignored) {
        }

        try {
            player.m_6074_();
        } catch (Throwable t) {
            DebugExceptionLogger.debug("ReviveService: player.kill() failed", t);
        }
    }

    private static void clearKillCreditForForcedDeath(ServerPlayer player) {
        if (player == null) return;
        try {
            player.m_6703_((LivingEntity) null);
        } catch (Throwable ignored) {
        }
    }

    // True when RCT_OUTPUT_LAST_EXTERNAL_PLAYER_TICK lies within EXTERNAL_RCT_REVIVE_WINDOW_TICKS
    // before now. For example, last 1000 with now 1005 gives true, and now 1006 gives false. A
    // stored 0, a now of 0 and a last tick in the future all give false.
    private static boolean wasHealedByExternalRctRecently(ServerPlayer player, long now) {
        if (player == null || now <= 0L) return false;

        long last = 0L;
        try {
            last = player.getPersistentData()
                    .m_128454_(PersistentDataKeys.RCT_OUTPUT_LAST_EXTERNAL_PLAYER_TICK);
        } catch (Throwable ignored) {
            return false;
        }

        if (last <= 0L || now < last) return false;
        return (now - last) <= EXTERNAL_RCT_REVIVE_WINDOW_TICKS;
    }

    // Runs before the forced hit: it sets the persistent "Life" value to 0 and removes the
    // jujutsucraft:zone effect. Unlike most steps here, failures are passed to
    // DebugExceptionLogger.
    private static void clearHostZoneDeathCancel(ServerPlayer player) {
        if (player == null) return;
        try {
            player.getPersistentData().m_128347_("Life", 0.0D);
        } catch (Throwable t) {
            DebugExceptionLogger.debug("ReviveService: failed to clear host Life counter", t);
        }
        try {
            MobEffect zone = ForgeRegistries.MOB_EFFECTS.getValue(
                    ResourceLocation.fromNamespaceAndPath("jujutsucraft", "zone"));
            if (zone != null) {
                player.m_21195_(zone);
            }
        } catch (Throwable t) {
            DebugExceptionLogger.debug("ReviveService: failed to remove jujutsucraft:zone", t);
        }
    }

    // Clears the target of each mob in the player's box grown by 64 whose current target is this
    // player, and also calls m_21573_().m_26573_() on it. It stops after 128 cleared mobs or after
    // 2 ms (2,000,000 ns) of wall time, checked after each mob, so a larger crowd is handled over
    // later calls.
    private static void clearNearbyMobTargets(ServerPlayer player) {
        if (player == null) return;
        try {
            if (player.m_9236_() == null || player.m_9236_().m_5776_()) return;
        } catch (Throwable ignored) {
        }
        final double r = 64.0D;
        AABB box;
        try {
            box = player.m_20191_().m_82400_(r);
        } catch (Throwable t) {
            return;
        }
        try {
            final long start = System.nanoTime();
            int cleared = 0;
            List<Mob> mobs = player.m_9236_().m_45976_(Mob.class, box);
            for (Mob mob : mobs) {
                if (mob == null) continue;
                try {
                    if (mob.m_5448_() == player) {
                        mob.m_6710_(null);
                        try {
                            mob.m_21573_().m_26573_();
                        } catch (Throwable ignored2) {
                        }
                        cleared++;
                    }
                } catch (Throwable ignored2) {
                }
                if (cleared >= CLEAR_TARGETS_MAX_PER_TICK) break;
                if ((System.nanoTime() - start) >= CLEAR_TARGETS_TIME_BUDGET_NANOS) break;
            }
        } catch (Throwable ignored) {
        }
    }

    // Holds the forced pose at FALL_FLYING. It reapplies the pose whenever the forced pose
    // differs, and otherwise re-sets it every 20 ticks. m_6858_(false) is called first on every
    // call.
    private static void applyDownedPose(ServerPlayer player) {
        if (player == null) return;
        try {
            player.m_6858_(false);
        } catch (Throwable ignored) {
        }

        try {
            long now = safeGameTime(player);
            long last = 0L;
            try {
                last = player.getPersistentData().m_128454_(PersistentDataKeys.REVIVE_LAST_POSE_TICK);
            } catch (Throwable ignored2) {
            }

            Pose forced = null;
            try {
                forced = player.getForcedPose();
            } catch (Throwable ignored3) {
            }

            // For example, with the last pose tick at 300, a matching pose is re-set at 320 or
            // later, while a mismatch is corrected at once.
            boolean needsApply = (forced != Pose.FALL_FLYING);
            boolean periodic = (last == 0L) || ((now - last) >= 20L);

            if (needsApply || periodic) {
                player.setForcedPose(Pose.FALL_FLYING);
                try {
                    player.getPersistentData().m_128356_(PersistentDataKeys.REVIVE_LAST_POSE_TICK, now);
                } catch (Throwable ignored2) {
                }
            }
        } catch (Throwable ignored) {
        }
    }

    // Removing the timestamp makes the next downing apply the pose at once, because a last tick of
    // 0 counts as periodic.
    private static void clearDownedPose(ServerPlayer player) {
        if (player == null) return;
        try {
            player.setForcedPose(null);
        } catch (Throwable ignored) {
        }
        try {
            player.getPersistentData().m_128473_(PersistentDataKeys.REVIVE_LAST_POSE_TICK);
        } catch (Throwable ignored) {
        }
    }

    // Sends the death message from m_21231_().m_19293_(), only while the f_46142_ game rule is on.
    // With no team or ALWAYS visibility it goes to everyone, and HIDE_FOR_OTHER_TEAMS and
    // HIDE_FOR_OWN_TEAM use the two restricted player-list sends. Any other visibility sends
    // nothing. If a send throws, it retries as a send to everyone.
    private static void broadcastWouldBeDeathMessage(ServerPlayer player) {
        if (player == null) return;

        MinecraftServer server;
        try {
            server = player.m_20194_();
        } catch (Throwable ignored) {
            return;
        }
        if (server == null) return;

        try {
            if (!player.m_9236_().m_46469_().m_46207_(GameRules.f_46142_)) return;
        } catch (Throwable ignored) {
            return;
        }

        Component message;
        try {
            message = player.m_21231_().m_19293_();
        } catch (Throwable ignored) {
            return;
        }

        try {
            Team team = player.m_5647_();
            if (team == null || team.m_7468_() == Team.Visibility.ALWAYS) {
                server.m_6846_().m_240416_(message, false);
            } else if (team.m_7468_() == Team.Visibility.HIDE_FOR_OTHER_TEAMS) {
                server.m_6846_().m_215621_(player, message);
            } else if (team.m_7468_() == Team.Visibility.HIDE_FOR_OWN_TEAM) {
                server.m_6846_().m_215649_(player, message);
            }
        } catch (Throwable ignored) {
            try {
                server.m_6846_().m_240416_(message, false);
            } catch (Throwable ignored2) {
            }
        }
    }

    private static void applyHostCursedTechniqueEffect(ServerPlayer player) {
        if (player == null) return;
        try {
            MobEffect host = ForgeRegistries.MOB_EFFECTS.getValue(
                    ResourceLocation.fromNamespaceAndPath("jujutsucraft", "cursed_technique"));
            if (host == null) return;
            ensureEffect(player, host, DOWNED_EFFECT_DURATION_TICKS, 0, true, false);
        } catch (Throwable ignored) {
        }
    }

    // Sends a DownedStatePacket to this player at most once per 20 ticks. With the last sync at
    // 400, calls at 401 to 419 return early and the call at 420 sends. A stored 0 always sends.
    // The packet carries the downed and core flags, the seconds left and the remaining revives.
    private static void syncDownedState(ServerPlayer player) {
        if (player == null) return;
        try {
            long now = safeGameTime(player);
            long last = player.getPersistentData().m_128454_(PersistentDataKeys.REVIVE_LAST_SYNC_TICK);
            if (last != 0L && (now - last) < 20L) return;
            player.getPersistentData().m_128356_(PersistentDataKeys.REVIVE_LAST_SYNC_TICK, now);

            int secondsLeft = getSecondsLeft(player);
            int remaining = getReviveRemaining(player);
            DordaLinNetworking.PACKETHANDLER.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new DownedStatePacket(isDowned(player), isCoreMode(player), secondsLeft, remaining)
            );
        } catch (Throwable ignored) {
        }
    }

    // Goes to the rescuer only; the downed target gets no progress packet from this method.
    private static void sendRescueProgress(ServerPlayer rescuer, boolean active, int secondsLeft) {
        if (rescuer == null) return;
        try {
            DordaLinNetworking.PACKETHANDLER.send(
                    PacketDistributor.PLAYER.with(() -> rescuer),
                    new RescueProgressPacket(active, secondsLeft)
            );
        } catch (Throwable ignored) {
        }
    }

    // Holds the key names for every value this class keeps in persistent data. Downed-player keys
    // are written by enterDowned and setDowned and mostly removed by setDowned(false). The
    // REVIVE_HOLD_* keys live on the rescuer and are cleared by resetHoldProgress.
    private static final class PersistentDataKeys {

        /**
         * Unlike the other keys, this one has no JJA_ prefix.
         */
        private static final String FORCE_PRESS_M = "PRESS_M";
        private static final String FORCE_PRESS_M_TICKS = "JJA_FORCE_PRESS_M_TICKS";

        private static final String REVIVE_CORE_MODE           = "JJA_REVIVE_CORE_MODE";
        private static final String REVIVE_CORE_ACTIVATED      = "JJA_REVIVE_CORE_ACTIVATED";

        private static final String REVIVE_DOWNED              = "JJA_REVIVE_DOWNED";
        private static final String REVIVE_DOWNED_STARTED_TICK = "JJA_REVIVE_DOWNED_STARTED_TICK";
        private static final String REVIVE_DOWNED_UNTIL_TICK   = "JJA_REVIVE_DOWNED_UNTIL_TICK";
        private static final String REVIVE_ALLOW_DEATH         = "JJA_REVIVE_ALLOW_DEATH";
        private static final String REVIVE_LAST_SYNC_TICK      = "JJA_REVIVE_LAST_SYNC_TICK";
        /**
         * Holds the target's m_20148_ string; handleHoldPacket compares it to detect a change of
         * target.
         */
        private static final String REVIVE_HOLD_TARGET         = "JJA_REVIVE_HOLD_TARGET";
        private static final String REVIVE_HOLD_TICKS          = "JJA_REVIVE_HOLD_TICKS";
        private static final String REVIVE_HOLD_LAST_TICK      = "JJA_REVIVE_HOLD_LAST_TICK";
        private static final String REVIVE_DOWNED_REMAINING_TICKS = "JJA_REVIVE_DOWNED_REMAINING_TICKS";

        private static final String REVIVE_HARDCORE_LOST = "JJA_REVIVE_HARDCORE_LOST";

        private static final String REVIVE_FOOD_LEVEL      = "JJA_REVIVE_FOOD_LEVEL";
        private static final String REVIVE_FOOD_SATURATION = "JJA_REVIVE_FOOD_SATURATION";
        private static final String REVIVE_FOOD_EXHAUSTION = "JJA_REVIVE_FOOD_EXHAUSTION";

        private static final String REVIVE_FORCE_DEATH = "JJA_REVIVE_FORCE_DEATH";
        /**
         * Tick of the last kill attempt made by tickDowned; 0 means the next attempt happens at
         * once.
         */
        private static final String REVIVE_FORCE_DEATH_LAST_KILL_TICK = "JJA_REVIVE_FORCE_DEATH_LAST_KILL_TICK";

        private static final String REVIVE_CURSE_POWER_SNAPSHOT = "JJA_REVIVE_CURSE_POWER_SNAPSHOT";

        private static final String REVIVE_LAST_POSE_TICK = "JJA_REVIVE_LAST_POSE_TICK";

        /**
         * Read by wasHealedByExternalRctRecently to let a recent external RCT heal end a normal
         * downed state at full health.
         */
        private static final String RCT_OUTPUT_LAST_EXTERNAL_PLAYER_TICK = "JJA_RCT_OUTPUT_LAST_EXTERNAL_PLAYER_TICK";

    }

    // Chance per downing of core mode: 5%, or 50% with six eyes.
    private static final double CORE_RCT_LEARN_CHANCE          = 0.05D;
    private static final double CORE_RCT_LEARN_CHANCE_SIX_EYES = 0.50D;

    private static final int DOWNED_EFFECT_REFRESH_INTERVAL_TICKS = 2;
    // Duration of the downed effects; tickDowned refreshes them every other tick.
    private static final int DOWNED_EFFECT_DURATION_TICKS = 20;
    private static final int DOWNED_SLOWNESS_AMPLIFIER = 255;

    // An external RCT heal counts only if it happened at most 5 ticks before full health is
    // reached.
    private static final long EXTERNAL_RCT_REVIVE_WINDOW_TICKS = 5L;

    // Hold calls needed to revive; at one call per tick this is 60 ticks, or 3 seconds.
    public static final int HOLD_TICKS_REQUIRED            = 60;

    // 2400 ticks, or 120 seconds at 20 ticks per second, before an unrescued normal-mode player is
    // killed.
    public static final int DOWNED_TIMEOUT_TICKS = 20 * 120;

    // Upper bound for the revive count; getReviveRemaining and setReviveRemaining clamp to 0..3.
    public static final int MAX_REVIVE_REMAINING = 3;

    // Minimum gap between kill retries while a forced death is pending.
    private static final long FORCE_KILL_INTERVAL_TICKS = 10L;

    // Per-call limits for clearNearbyMobTargets: at most 128 mobs cleared or 2 ms spent.
    private static final int CLEAR_TARGETS_MAX_PER_TICK = 128;
    private static final long CLEAR_TARGETS_TIME_BUDGET_NANOS = 2_000_000L;

    // Damage type key dordalin:not_rescued_in_time, looked up in the damage-type registry by
    // createForceDeathDamageSource.
    public static final ResourceKey<DamageType> NOT_RESCUED_IN_TIME =
            ResourceKey.m_135785_(Registries.f_268580_, ResourceLocation.fromNamespaceAndPath("dordalin", "not_rescued_in_time"));
}
