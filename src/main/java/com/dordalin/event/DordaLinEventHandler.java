/*
 * Hooks server-side Forge events to keep downed players alive, limit which players summoned mobs
 * may retarget onto, stop those mobs from teleporting across a domain boundary from their owner,
 * and drive the per-player tick services. A player death is canceled into the downed state while
 * ReviveService reports revives remaining. Downed players then cannot become a new target and have
 * attacks canceled until death is allowed. Mobs tagged Shikigami or CursedSpirit are checked
 * against an owner found through their OWNER_UUID tag by resolveOwner. On respawn after death,
 * addon data is copied, the revive keys are removed, and a reset DownedStatePacket is sent.
 */
package com.dordalin.event;

import com.dordalin.entity.advancement.SorcererSpecialDoubleJumpService;
import com.dordalin.entity.rct.BrainDestructionService;
import com.dordalin.entity.rct.RctTickService;
import com.dordalin.entity.revive.ReviveService;
import com.dordalin.entity.shadow.MegumiShadowAdvancementService;
import com.dordalin.entity.shadow.ShadowCooldownService;
import com.dordalin.network.DownedStatePacket;
import com.dordalin.network.DordaLinNetworking;
import com.dordalin.system.command.DordaLinCommands;
import com.dordalin.system.command.TpaCommands;
import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.system.util.PlayerPersistentData;
import com.dordalin.world.domain.DomainRestrictionUtils;
import com.dordalin.world.saveddata.AttackTargetSavedData;
import com.dordalin.world.sd.HollowWickerBasketService;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "dordalin")
public final class DordaLinEventHandler {

    private DordaLinEventHandler() {}

    /**
     * HIGH priority lets this handler see the death before normal-priority listeners, so canceling
     * here stops the death from completing. The checks run in order: allow-death flag, enabled
     * switch, then revive count.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Deaths that are explicitly allowed, or with revive disabled, proceed normally.
        if (ReviveService.isAllowDeath(player)) {
            return;
        }
        if (!ReviveService.isEnabled(player)) {
            return;
        }

        int remaining = ReviveService.getReviveRemaining(player);
        // For example, remaining 2 cancels the death and enters the downed state, while remaining
        // 0 falls through to markHardcoreLost and the death goes ahead uncanceled.
        if (remaining > 0) {
            // Consume a revive by entering downed state.
            event.setCanceled(true);
            ReviveService.enterDowned(player);
            return;
        }

        // Fully dead: mark the hardcore loss.
        ReviveService.markHardcoreLost(player);
    }

    @SubscribeEvent
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        // This check runs for every mob, before the Shikigami filter, so no mob can switch onto a
        // downed player.
        if (event.getNewTarget() instanceof ServerPlayer player && ReviveService.isDowned(player)) {
            event.setCanceled(true);
            return;
        }

        // Enforce AttackTarget restrictions for Shikigami and Cursed Spirits targeting players.
        try {
            if (!(event.getEntity() instanceof LivingEntity)) {
                return;
            }
            LivingEntity mob = event.getEntity();
            if (!isShikigamiOrCursedSpirit(mob)) {
                return;
            }

            if (!(event.getNewTarget() instanceof ServerPlayer targetPlayer)) {
                return;
            }

            if (!(mob.m_9236_() instanceof ServerLevel serverLevel)) {
                return;
            }

            LivingEntity owner = resolveOwner(mob);
            // Mobs whose owner cannot be resolved to a ServerPlayer are not restricted and may
            // target any player.
            if (!(owner instanceof ServerPlayer ownerPlayer)) {
                return;
            }

            // The saved data comes from the level the server's m_129783_ returns, not from the
            // mob's own level.
            AttackTargetSavedData data =
                    AttackTargetSavedData.get(serverLevel.m_7654_().m_129783_());

            // The retarget is canceled unless the owner has a record for the target; for example,
            // owner A with no record for player B means A's mob cannot switch onto B. Any
            // exception falls to the catch below and leaves the event uncanceled.
            if (!data.isTargetedBy(ownerPlayer.m_20148_(), targetPlayer.m_20148_())) {
                event.setCanceled(true);
            }
        } catch (Throwable ignored) {
            // Fail-open.
        }
    }

    /**
     * A downed player takes no hits until the allow-death flag is set; after that, attacks land
     * and onLivingDeath's first check lets the death proceed.
     */
    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // If the player is downed and not allowed to die, we block incoming attacks.
            if (ReviveService.isDowned(player)) {
               if (!ReviveService.isAllowDeath(player)) {
                   event.setCanceled(true);
               }
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        Player original = event.getOriginal();
        Player newPlayer = event.getEntity();

        // Preserve addon persistent data tags.
        try {
            // Copying runs before the key removals below, so those removals act on the new
            // player's data after the copy.
            PlayerPersistentData.copyAddonTag(original, newPlayer);
        } catch (Throwable t) {
            if (DordaLinConstants.LOGGER.isDebugEnabled()) {
                DordaLinConstants.LOGGER.debug("[DordaLin] Failed to copy addon persistent data on player clone", t);
            }
        }

        // Clear transient revive flags on respawn.
        try {
            // Only a clone caused by death removes the revive keys; any other clone keeps them.
            // JJA_REVIVE_HARDCORE_LOST is in the list too.
            if (event.isWasDeath()) {
                CompoundTag tag = newPlayer.getPersistentData();
                tag.m_128473_("JJA_REVIVE_DOWNED");
                tag.m_128473_("JJA_REVIVE_DOWNED_STARTED_TICK");
                tag.m_128473_("JJA_REVIVE_DOWNED_UNTIL_TICK");
                tag.m_128473_("JJA_REVIVE_ALLOW_DEATH");
                tag.m_128473_("JJA_REVIVE_LAST_SYNC_TICK");
                tag.m_128473_("JJA_REVIVE_HOLD_TARGET");
                tag.m_128473_("JJA_REVIVE_HOLD_TICKS");
                tag.m_128473_("JJA_REVIVE_HOLD_LAST_TICK");
                tag.m_128473_("JJA_REVIVE_FORCE_DEATH");
                tag.m_128473_("JJA_REVIVE_CURSE_POWER_SNAPSHOT");
                tag.m_128473_("JJA_REVIVE_CORE_MODE");
                tag.m_128473_("JJA_REVIVE_LAST_POSE_TICK");
                tag.m_128473_("JJA_REVIVE_HARDCORE_LOST");

                if (newPlayer instanceof ServerPlayer sp) {
                    try {
                        // The packet is built with false, false, 0, 0 and sent only to this
                        // player. A send failure is swallowed here and never reaches the debug log
                        // below.
                        DordaLinNetworking.PACKETHANDLER.send(PacketDistributor.PLAYER.with(() -> sp),
                                new DownedStatePacket(false, false, 0, 0));
                    } catch (Throwable ignored) {
                        // Best-effort.
                    }
                }
            }
        } catch (Throwable t) {
            if (DordaLinConstants.LOGGER.isDebugEnabled()) {
                DordaLinConstants.LOGGER.debug("[DordaLin] Failed to clear revive transient data on player clone", t);
            }
        }
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Both command sets are registered on the same dispatcher.
        DordaLinCommands.register(event.getDispatcher());
        TpaCommands.register(event.getDispatcher());
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, at END, for server players only. tickDowned goes first, then the six
        // other services in the listed order.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer serverPlayer) {
            ReviveService.tickDowned(serverPlayer);
            // The per-player tick services are started from here.
            RctTickService.onPlayerTick(serverPlayer);
            BrainDestructionService.onPlayerTick(serverPlayer);
            HollowWickerBasketService.onPlayerTick(serverPlayer);
            SorcererSpecialDoubleJumpService.onPlayerTick(serverPlayer);
            ShadowCooldownService.onPlayerTick(serverPlayer);
            MegumiShadowAdvancementService.onPlayerTick(serverPlayer);
        }
    }

    @SubscribeEvent
    public static void onEntityTeleport(EntityTeleportEvent event) {
        // Only Shikigami- or CursedSpirit-tagged living entities with a resolvable owner are
        // checked; anything else teleports freely.
        if (event == null) return;
        
        // Prevent Shikigami from phasing through Domain boundaries
        if (event.getEntity() instanceof LivingEntity entity) {
            if (!isShikigamiOrCursedSpirit(entity)) {
                return;
            }
            
            LivingEntity owner = resolveOwner(entity);
            if (owner == null) return;
            
            // If they are on opposite sides of the domain, cancel.
            boolean entityRestricted = DomainRestrictionUtils.isRestricted(entity);
            boolean ownerRestricted = DomainRestrictionUtils.isRestricted(owner);
            
            // The teleport is canceled when exactly one side is restricted: mob true and owner
            // false cancels, while both true or both false lets it through.
            if (entityRestricted != ownerRestricted) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * Shikigami is read first and CursedSpirit second. A throw while reading either tag counts as
     * false for that tag, and a null mob gives false.
     */
    private static boolean isShikigamiOrCursedSpirit(LivingEntity mob) {
        if (mob == null) return false;
        try {
            if (mob.getPersistentData().m_128471_("Shikigami")) return true;
        } catch (Throwable ignored) {}
        try {
            return mob.getPersistentData().m_128471_("CursedSpirit");
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Tries OWNER_UUID twice: first through m_128403_ and m_128342_, then, if that yields no
     * living entity, as a string parsed with UUID.fromString. Both lookups go through the mob's
     * ServerLevel, and any exception, such as an unparsable string, returns null.
     */
    private static LivingEntity resolveOwner(LivingEntity mob) {
        try {
            if (mob.getPersistentData().m_128403_("OWNER_UUID")) {
                UUID uuid = mob.getPersistentData().m_128342_("OWNER_UUID");
                if (uuid != null && mob.m_9236_() instanceof ServerLevel sl) {
                    Entity ent = sl.m_8791_(uuid);
                    if (ent instanceof LivingEntity) {
                        return (LivingEntity) ent;
                    }
                }
            }
            if (!mob.getPersistentData().m_128441_("OWNER_UUID")) return null;
            String raw = mob.getPersistentData().m_128461_("OWNER_UUID");
            // An empty string returns null here instead of reaching UUID.fromString.
            if (raw == null || raw.isEmpty()) return null;
            UUID uuid = UUID.fromString(raw);
            if (!(mob.m_9236_() instanceof ServerLevel sl)) return null;
            Entity ent = sl.m_8791_(uuid);
            if (ent instanceof LivingEntity) {
                return (LivingEntity) ent;
            }
        } catch (Throwable ignored) {}
        return null;
    }
}
