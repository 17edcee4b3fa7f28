/*
 * Hooks the summon procedure's execute in three places. At entry it reads the entity's "skill"
 * value and, when it rounds into the 605–618 range, sets the
 * CallerContext.DISABLE_ZONE_CHARGE_ADJUST flag; at each normal return it removes that flag, so
 * the two injections must stay paired or the flag would outlast one call. A third hook replaces
 * every String.equals call inside execute, so that comparisons against two specific translated
 * names are answered by a player-state decision instead of plain equality. Those decisions read
 * advancements through AdvancementCacheService and counters from the entity's persistent data.
 */
package com.dordalin.mixin.technique;

import com.dordalin.util.AdvancementCacheService;
import com.dordalin.util.CallerContext;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueFushiguroProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CursedTechniqueFushiguroProcedure.class, remap = false)
public class CursedTechniqueFushiguroProcedureMixin {

    // 1) execute 進入時：若是 605~618 的召喚 skill，先把 zone charge 調整關掉
    @Inject(
            method = "execute",
            at = @At("HEAD"),
            remap = false,
            require = 0
    )
    private static void dordalin$disableZoneChargeForMegumiSummons(
            LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // A null entity has no data to read, so the flag stays unset and execute runs with its
        // normal zone charge.
        if (entity == null) return;

        double skill;
        // If reading persistent data throws, the hook returns without setting the flag rather than
        // failing the whole execute call.
        try {
            skill = entity.getPersistentData().m_128459_("skill");
        } catch (Throwable ignored) {
            return;
        }

        // Example: a skill of 605.4 rounds to 605 and sets the flag, while 618.6 rounds to 619 and
        // does not.
        if (isSummonSkill(skill)) {
            CallerContext.DISABLE_ZONE_CHARGE_ADJUST.set(true);
        }
    }

    // 2) execute 出來時：清除旗標，避免污染後續技能
    @Inject(
            method = "execute",
            at = @At("RETURN"),
            remap = false,
            require = 0
    )
    private static void dordalin$restoreZoneChargeForMegumiSummons(
            LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // This clears the flag unconditionally, so it does not need to know whether the HEAD hook
        // set it on this call.
        CallerContext.DISABLE_ZONE_CHARGE_ADJUST.remove();
    }

    // 3) 別名召喚分流修正
    @Redirect(
            method = "execute",
            at = @At(value = "INVOKE", target = "Ljava/lang/String;equals(Ljava/lang/Object;)Z"),
            remap = false,
            require = 0
    )
    private static boolean dordalin$useCrouchDecisionForAltSummons(String name,
                                                                      Object other,
                                                                      LevelAccessor world,
                                                                      double x,
                                                                      double y,
                                                                      double z,
                                                                      Entity entity) {
        // A null receiver or a non-String argument falls back to plain equality, and a null
        // receiver answers false instead of throwing.
        if (name == null || !(other instanceof String otherStr)) {
            return name != null && name.equals(other);
        }

        // The translated names are resolved on every call. When the compared-to string matches,
        // the receiver is ignored, so the branch in execute guarded by this name is taken only if
        // the decision helper returns true.
        String piercingName = Component.m_237115_("jujutsu.technique.choso3").getString();
        if (piercingName != null && piercingName.equals(otherStr)) {
            return shouldUseMaxElephantPiercing(entity);
        }

        String wheelName = Component.m_237115_("item.jujutsucraft.mahoraga_wheel_helmet").getString();
        if (wheelName != null && wheelName.equals(otherStr)) {
            return shouldUseMahoragaWheel(entity);
        }

        // Every other comparison inside execute keeps its original result.
        return name.equals(other);
    }

    /**
     * Requires a Player for whom m_6144_() is true. When m_150110_().f_35937_ is set, the
     * advancement checks are skipped; otherwise the player needs the piercing advancement plus an
     * unlock.
     */
    private static boolean shouldUseMaxElephantPiercing(Entity entity) {
        if (!(entity instanceof Player player)) return false;
        if (!player.m_6144_()) return false;

        if (player.m_150110_().f_35937_) return true;

        boolean hasMaxElephant = hasAdvancement(player, "skill_max_elephant");
        boolean hasPiercing = hasAdvancement(player, "skill_max_elephant_piercing_blood");
        double tenShadows = entity.getPersistentData().m_128459_("TenShadowsTechnique7");
        // Example: with skill_max_elephant and TenShadowsTechnique7 = 0, the technique is
        // unlocked. Without that advancement, the counter must be above 0. A value of -1 blocks
        // the unlock even when the advancement is held.
        boolean unlocked = (hasMaxElephant && tenShadows >= 0) || (tenShadows > 0);

        return hasPiercing && unlocked;
    }

    private static boolean shouldUseMahoragaWheel(Entity entity) {
        if (!(entity instanceof Player player)) return false;
        if (!player.m_6144_()) return false;
        // Already wearing the wheel helmet rules this branch out, even for a player whose
        // m_150110_().f_35937_ is set.
        if (isWearingWheel(player)) return false;

        if (player.m_150110_().f_35937_) return true;

        boolean hasMahoraga = hasAdvancement(player, "skill_mahoraga");
        boolean hasWheel = hasAdvancement(player, "skill_mahoraga_wheel");
        double tenShadows = entity.getPersistentData().m_128459_("TenShadowsTechnique14");
        // Uses the same unlock rule as the piercing check, but reads the TenShadowsTechnique14
        // counter and the Mahoraga advancements.
        boolean unlocked = (hasMahoraga && tenShadows >= 0) || (tenShadows > 0);

        return hasWheel && unlocked;
    }

    private static boolean isWearingWheel(Player player) {
        ItemStack head = player.m_6844_(EquipmentSlot.HEAD);
        // Compares the item itself against the registered helmet, so any stack of that item counts
        // regardless of its data.
        return head != null && head.m_41720_() == JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get();
    }

    /**
     * Entities that are not a ServerPlayer always answer false, so for them only the
     * m_150110_().f_35937_ flag can make a decision true.
     */
    private static boolean hasAdvancement(Player player, String path) {
        if (player instanceof ServerPlayer sp) {
            return AdvancementCacheService.hasAdvancement(sp, "jujutsucraft", path);
        }
        return false;
    }

    // Megumi summons 的 skill 區間（605~618）
    private static boolean isSummonSkill(double skill) {
        // Rounds to the nearest integer before the range check, so small floating-point drift in
        // the stored value still matches.
        int s = (int) Math.round(skill);
        return s >= 605 && s <= 618;
    }
}
