/*
 * Hooks the start and the end of the host procedure for the master reverse-cursed-technique item
 * so that it drives a chain of this mod's RCT advancements. The HEAD hook blocks the item for
 * cursed spirits. For a player who already holds both host RCT advancements, it awards the next
 * addon advancement itself, uses up one item and cancels the host. In all other cases the host
 * runs and the TAIL hook awards the next step. A thread-local carries the item count seen at HEAD
 * over to TAIL, and TAIL uses it to avoid taking a second item when the host already shrank the
 * stack.
 */
package com.dordalin.mixin.event.selection;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.util.PlayerPersistentData;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.procedures.MasterSkillsProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = MasterSkillsProcedure.class, remap = false)
public class MasterSkillsProcedureMixin {

    /**
     * The stack count seen at HEAD, kept per thread. The initial value of -1 means HEAD recorded
     * nothing, and in that case TAIL never uses up an item.
     */
    private static final ThreadLocal<Integer> MASTER_RCT_STACK_COUNT_BEFORE =
            ThreadLocal.withInitial(() -> Integer.valueOf(-1));

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jjaddon$blockHostRctMasterItemForCursedSpirit(LevelAccessor world, double x, double y, double z, Entity entity, ItemStack itemstack, CallbackInfo ci) {
        // Clears any value left behind by an earlier call on this thread whose TAIL hook did not
        // run, so TAIL never reads a stale count.
        MASTER_RCT_STACK_COUNT_BEFORE.remove();

        if (!(entity instanceof Player player)) return;
        if (itemstack == null || itemstack.m_41619_()) return;

        if (itemstack.m_41720_() != JujutsucraftModItems.ITEM_MASTER_REVERSE_CURSED_TECHNIQUE.get()) return;

        // Recorded before any of the early returns below, so that TAIL can compare it with the
        // count after the host has run.
        MASTER_RCT_STACK_COUNT_BEFORE.set(itemstack.m_41613_());

        // If reading the flag fails, isSpirit stays false and the player is treated as not being a
        // cursed spirit.
        boolean isSpirit = false;
        try {
            isSpirit = player.getPersistentData().m_128471_("CursedSpirit");
        } catch (Throwable ignored) {
        }

        try {
            isSpirit = isSpirit || player.getPersistentData().m_128471_("CursedSpirit");
        } catch (Throwable ignored) {
        }

        if (!isSpirit) {
            // Advancement lookups need a server player, so any other Player type falls through to
            // the host.
            if (!(player instanceof ServerPlayer sp)) return;

            boolean master1 = hasHostAdvancement(sp, "reverse_cursed_technique_1");
            boolean master2 = master1 && hasHostAdvancement(sp, "reverse_cursed_technique_2");
            // Without both host advancements the host runs normally, and the TAIL hook then takes
            // care of the addon chain.
            if (!master1 || !master2) {
                return;
            }

            // When nothing is awarded, because every step is held or the next step is disabled,
            // the host procedure still runs.
            boolean awarded = awardNext(sp);
            if (awarded) {
                // Consume the launcher to make the upgrade one-time.
                try {
                    if (safeCount(itemstack) > 0) itemstack.m_41774_(1);
                } catch (Throwable ignored) {
                }
                // Cleared here because cancelling returns from execute before the TAIL hook, which
                // would otherwise do the clearing.
                MASTER_RCT_STACK_COUNT_BEFORE.remove();

                // Addon-only upgrade: block the host's master RCT handling entirely.
                ci.cancel();
            }
            return;
        }

        // The warning is sent only on the server side, but the cancel below applies on both sides,
        // so the host never handles the item for a cursed spirit.
        if (!player.m_9236_().m_5776_()) {
            try {
                player.m_5661_(Component.m_237115_("jujutsu.message.dont_use"), false);
            } catch (Throwable ignored) {
            }
        }

        MASTER_RCT_STACK_COUNT_BEFORE.remove();
        ci.cancel();
    }

    /**
     * Runs only when HEAD did not cancel. It reads and clears the recorded count first, so the
     * value is gone even when one of the returns below is taken.
     */
    @Inject(method = "execute", at = @At("TAIL"), remap = false)
    private static void jjaddon$awardAddonRctAdvancements(LevelAccessor world, double x, double y, double z, Entity entity, ItemStack itemstack, CallbackInfo ci) {
        int beforeCount = MASTER_RCT_STACK_COUNT_BEFORE.get();
        MASTER_RCT_STACK_COUNT_BEFORE.remove();

        if (!(entity instanceof ServerPlayer player)) return;
        if (player.m_20194_() == null) return;
        if (player.m_9236_().m_5776_()) return;
        try {
            if (itemstack == null || itemstack.m_41619_()) return;
            if (itemstack.m_41720_() != JujutsucraftModItems.ITEM_MASTER_REVERSE_CURSED_TECHNIQUE.get()) return;
        } catch (Throwable ignored) {
            return;
        }

        // Skip when all RCT progression is disabled.
        try {
            // If reading the configs fails, the error is ignored and the award attempt still goes
            // ahead.
            if (!DordaLinConfigs.ENABLE_RCT_OUTPUT.get()
                    && !DordaLinConfigs.isBrainDestructionEnabled()
                    && !DordaLinConfigs.ENABLE_RCT_AUTO.get()) return;
        } catch (Throwable ignored) {
        }

        boolean awarded = awardNext(player);
        if (!awarded) return;

        // Consume one launcher per awarded advancement, unless the host procedure already reduced the stack.
        if (beforeCount > 0 && safeCount(itemstack) >= beforeCount) {
            try {
                itemstack.m_41774_(1);
            } catch (Throwable ignored) {
            }
        }
    }

    private static boolean awardNext(ServerPlayer player) {
        return MasterSkillsProcedureHookService.awardNext(player);
    }

    private static boolean hasAddonAdvancement(ServerPlayer player, String path) {
        return MasterSkillsProcedureHookService.hasAddonAdvancement(player, path);
    }

    private static boolean hasHostAdvancement(ServerPlayer player, String path) {
        return MasterSkillsProcedureHookService.hasHostAdvancement(player, path);
    }

    private static boolean awardAddon(ServerPlayer player, String path, String criteria) {
        return MasterSkillsProcedureHookService.awardAddon(player, path, criteria);
    }

    private static int safeCount(ItemStack stack) {
        return MasterSkillsProcedureHookService.safeCount(stack);
    }

    private static final class MasterSkillsProcedureHookService {

        /**
         * Awards at most one advancement per call and stops at the first step the player lacks. If
         * that step's toggle is off it returns false without checking later steps, so a missing
         * rct_output with its toggle off blocks every later step. It returns true only when the
         * award succeeds.
         */
        public static boolean awardNext(ServerPlayer player) {
            try {
                if (PlayerPersistentData.isCursedSpirit(player)) return false;

                // Order:
                // 1) rct_output
                if (!hasAddonAdvancement(player, "rct_output")) {
                    if (DordaLinConfigs.ENABLE_RCT_OUTPUT.get()) {
                        return awardAddon(player, "rct_output", "rct_output");
                    }
                    return false;
                }

                // 2) rct_brain_destruction (only when toggle enabled)
                if (!hasAddonAdvancement(player, "rct_brain_destruction")) {
                    if (DordaLinConfigs.isBrainDestructionEnabled()) {
                        return awardAddon(player, "rct_brain_destruction", "rct_brain_destruction");
                    }
                    return false;
                }

                // 3) rct_brain_regeneration (only when toggle enabled)
                if (!hasAddonAdvancement(player, "rct_brain_regeneration")) {
                    // Steps 2 and 3 are controlled by the same brain-destruction toggle.
                    if (DordaLinConfigs.isBrainDestructionEnabled()) {
                        return awardAddon(player, "rct_brain_regeneration", "rct_brain_regeneration");
                    }
                    return false;
                }

                // 4) rct_auto
                if (!hasAddonAdvancement(player, "rct_auto")) {
                    if (DordaLinConfigs.ENABLE_RCT_AUTO.get()) {
                        return awardAddon(player, "rct_auto", "rct_auto");
                    }
                }

                // Reached when all four advancements are held, or when rct_auto is missing but
                // disabled.
                return false;
            } catch (Throwable ignored) {
                return false;
            }
        }

        /**
         * True only when the dordalin advancement exists and the player has completed it. An
         * unknown id or any exception gives false.
         */
        public static boolean hasAddonAdvancement(ServerPlayer player, String path) {
            try {
                Advancement adv = player.m_20194_().m_129889_().m_136041_(
                        ResourceLocation.fromNamespaceAndPath("dordalin", path)
                );
                if (adv == null) return false;
                return player.m_8960_().m_135996_(adv).m_8193_();
            } catch (Throwable ignored) {
                return false;
            }
        }

        public static boolean hasHostAdvancement(ServerPlayer player, String path) {
            try {
                Advancement adv = player.m_20194_().m_129889_().m_136041_(
                        ResourceLocation.fromNamespaceAndPath("jujutsucraft", path)
                );
                if (adv == null) return false;
                return player.m_8960_().m_135996_(adv).m_8193_();
            } catch (Throwable ignored) {
                return false;
            }
        }

        /**
         * Callers pass the same string as the path and the criterion. Returns false for an unknown
         * or already completed advancement; otherwise it returns the result of granting the
         * criterion.
         */
        public static boolean awardAddon(ServerPlayer player, String path, String criteria) {
            try {
                Advancement adv = player.m_20194_().m_129889_().m_136041_(
                        ResourceLocation.fromNamespaceAndPath("dordalin", path)
                );
                if (adv == null) return false;

                if (player.m_8960_().m_135996_(adv).m_8193_()) return false;

                return player.m_8960_().m_135988_(adv, criteria);
            } catch (Throwable ignored) {
                return false;
            }
        }

        /**
         * A null or empty stack counts as 0, which stops callers from shrinking a stack that has
         * nothing left.
         */
        public static int safeCount(ItemStack stack) {
            if (stack == null || stack.m_41619_()) return 0;
            try {
                return stack.m_41613_();
            } catch (Throwable ignored) {
                return 0;
            }
        }
    }
}
