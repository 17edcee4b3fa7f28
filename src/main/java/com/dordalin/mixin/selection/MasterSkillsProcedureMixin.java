/*
 * Hooks the base master-skills procedure at both ends. At its start, use of the master reverse
 * cursed technique item by a player flagged CursedSpirit is cancelled, with a translated message.
 * At its end, a server player who used that item and is not a cursed spirit earns the next addon
 * advancement in a fixed chain: rct_output, rct_brain_destruction, rct_brain_regeneration,
 * rct_auto. Each use grants at most one step, and a step is granted only while its config switch
 * is on.
 */
package com.dordalin.mixin.selection;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.util.PlayerPersistentData;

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
    @Inject(method="execute", at=@At("HEAD"), cancellable=true, remap=false)
    private static void jjaddon$blockHostRctMasterItemForCursedSpirit(LevelAccessor world, double x,  double y,  double z, Entity entity, ItemStack itemstack, CallbackInfo ci) {
        if (!(entity instanceof Player player)) return;
        if (itemstack == null || itemstack.m_41619_()) return;

        // Only this one item is blocked; every other item passes through to the original
        // procedure.
        if (itemstack.m_41720_() != JujutsucraftModItems.ITEM_MASTER_REVERSE_CURSED_TECHNIQUE.get()) return;

        boolean cursedSpirit = false;
        try {
            cursedSpirit = player.getPersistentData().m_128471_("CursedSpirit");
        } catch (Throwable ignored) {}
        try {
            cursedSpirit = cursedSpirit || player.getPersistentData().m_128471_("CursedSpirit");
        } catch (Throwable ignored) {}

        if (!cursedSpirit) return;

        // The message depends on the level check, but the cancel below runs either way, so the
        // base procedure is skipped even when no message is sent.
        if (!player.m_9236_().m_5776_()) {
            try {
                player.m_5661_(Component.m_237115_("jujutsu.message.dont_use"), false);
            } catch (Throwable ignored) {}
        }

        ci.cancel();
    }

    @Inject(method="execute", at=@At("TAIL"), remap=false)
    private static void jjaddon$awardAddonRctAdvancements(LevelAccessor world, double x, double y, double z, Entity entity, ItemStack itemstack, CallbackInfo ci) {
        if (!(entity instanceof ServerPlayer player)) return;
        // hasAddonAdvancement and awardAddon reach the advancement list through this same value,
        // so a null here ends the hook early.
        if (player.m_20194_() == null) return;
        if (player.m_9236_().m_5776_()) return;

        try {
            if (itemstack == null || itemstack.m_41619_()) return;
            if (itemstack.m_41720_() != JujutsucraftModItems.ITEM_MASTER_REVERSE_CURSED_TECHNIQUE.get()) return;
        } catch (Throwable ignored) {
            return;
        }

        // Returns early only when all three switches are off; if reading the config throws, the
        // catch lets awardNext run anyway, and it rechecks each switch itself.
        try {
            if (!(Boolean) DordaLinConfigs.ENABLE_RCT_OUTPUT.get()
                    && !DordaLinConfigs.isBrainDestructionEnabled()
                    && !(Boolean) DordaLinConfigs.ENABLE_RCT_AUTO.get()) {
                return;
            }
        } catch (Throwable ignored) {}

        awardNext(player);
    }

    /**
     * Stops at the first advancement the player lacks; if that step's switch is off, nothing is
     * granted and later steps stay blocked. For example, with output off and brain destruction on,
     * a player without rct_output gets nothing on every use.
     */
    private static void awardNext(ServerPlayer player) {
        try {
            boolean cursedSpirit = PlayerPersistentData.isCursedSpirit(player);

            // Cursed spirits never move along the chain; here PlayerPersistentData decides that
            // status, not the raw flag read in the head hook.
            if (cursedSpirit) return;

            if (!hasAddonAdvancement(player, "rct_output")) {
                if ((Boolean) DordaLinConfigs.ENABLE_RCT_OUTPUT.get()) {
                    awardAddon(player, "rct_output", "rct_output");
                }
                return;
            }

            if (!hasAddonAdvancement(player, "rct_brain_destruction")) {
                if (DordaLinConfigs.isBrainDestructionEnabled()) {
                    awardAddon(player, "rct_brain_destruction", "rct_brain_destruction");
                }
                return;
            }

            if (!hasAddonAdvancement(player, "rct_brain_regeneration")) {
                if (DordaLinConfigs.isBrainDestructionEnabled()) {
                    awardAddon(player, "rct_brain_regeneration", "rct_brain_regeneration");
                }
                return;
            }

            if (!hasAddonAdvancement(player, "rct_auto") && (Boolean) DordaLinConfigs.ENABLE_RCT_AUTO.get()) {
                awardAddon(player, "rct_auto", "rct_auto");
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Returns false when the id is not registered or any lookup throws, so an unknown id counts as
     * not yet earned.
     */
    private static boolean hasAddonAdvancement(ServerPlayer player, String path) {
        try {
            Advancement adv = player.m_20194_().m_129889_()
                    .m_136041_(ResourceLocation.fromNamespaceAndPath("dordalin", path));
            if (adv == null) return false;
            return player.m_8960_().m_135996_(adv).m_8193_();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Grants the given criterion of dordalin:path; unknown ids and completed advancements are left
     * alone and failures are swallowed.
     */
    private static void awardAddon(ServerPlayer player, String path, String criteria) {
        try {
            Advancement adv = player.m_20194_().m_129889_()
                    .m_136041_(ResourceLocation.fromNamespaceAndPath("dordalin", path));
            if (adv == null) return;
            if (player.m_8960_().m_135996_(adv).m_8193_()) return;
            player.m_8960_().m_135988_(adv, criteria);
        } catch (Throwable ignored) {}
    }
}
