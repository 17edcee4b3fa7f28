/*
 * Changes how the Ten Shadows procedure's execute runs, through four injections into that one
 * method. Around execute, a HEAD hook sets the MixinCallerContext.DISABLE_ZONE_CHARGE_ADJUST flag
 * for summon skill IDs and a RETURN hook removes it. Its String.equals calls are rerouted so that
 * comparisons against two named entries become checks on the caster. Its NonNullList.set calls are
 * rerouted so that a Mahoraga helmet going to index 3 lands in a Curios head slot when one accepts
 * it. Each private helper on the mixin only forwards to the nested service, which holds all the
 * rule logic.
 */
package com.dordalin.mixin.entity.technique;

import com.dordalin.system.util.AdvancementCacheService;
import com.dordalin.system.util.CuriosArmorSlots;
import com.dordalin.system.util.MixinCallerContext;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueFushiguroProcedure;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Every injector here uses require = 0, so if execute has no matching call or return the handler
 * is skipped instead of failing to apply.
 */
@Mixin(value = CursedTechniqueFushiguroProcedure.class, remap = false)
public class CursedTechniqueFushiguroProcedureMixin {

    /**
     * Disables zone charge adjustment while a Megumi summon skill executes.
     */
    @Inject(method = "execute", at = @At("HEAD"), remap = false, require = 0)
    private static void dordalin$disableZoneChargeForMegumiSummons(
            LevelAccessor world,
            double x,
            double y,
            double z,
            Entity entity,
            CallbackInfo ci
    ) {
        // Leaving early here means the flag is never set for this call. The RETURN hook still
        // removes it.
        if (entity == null) {
            return;
        }

        double skill;
        try {
            // Any exception while reading the skill value leaves the flag unset, and the procedure
            // runs with normal zone charge adjustment.
            skill = entity.getPersistentData().m_128459_("skill");
        } catch (Throwable ignored) {
            return;
        }

        // Example: a skill of 612.0 rounds to 612, which is inside 605..618, so the flag is set;
        // 600.0 is not.
        if (isSummonSkill(skill)) {
            // The flag stays set for the whole execute call. It is cleared only when the RETURN
            // hook runs, which depends on execute returning normally.
            MixinCallerContext.DISABLE_ZONE_CHARGE_ADJUST.set(true);
        }
    }

    /**
     * Clear flag when skill execution ends.
     */
    @Inject(method = "execute", at = @At("RETURN"), remap = false, require = 0)
    private static void dordalin$restoreZoneChargeForMegumiSummons(
            LevelAccessor world,
            double x,
            double y,
            double z,
            Entity entity,
            CallbackInfo ci
    ) {
        // The flag is removed unconditionally, including when it was never set, so the result does
        // not depend on which skill ran.
        MixinCallerContext.DISABLE_ZONE_CHARGE_ADJUST.remove();
    }

    /**
     * Allow Max Elephant(piercing) and/or Mahoraga Wheel use when the caster is sneaking,
     * without editing the base jar.
     */
    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Ljava/lang/String;equals(Ljava/lang/Object;)Z"
            ),
            remap = false,
            require = 0
    )
    private static boolean dordalin$useCrouchDecisionForAltSummons(String name, Object other, LevelAccessor world, double x, double y, double z, Entity entity) {
        // This redirect replaces every String.equals call in execute. A null receiver gives false,
        // and a non-String argument keeps plain equals semantics.
        if (name == null || !(other instanceof String otherStr)) {
            return name != null && name.equals(other);
        }

        // Max Elephant (Piercing)
        String piercingName = Component.m_237115_("jujutsu.technique.choso3").getString();
        if (piercingName != null && piercingName.equals(otherStr)) {
            // The caster check is returned instead of the actual equality, so execute's branch for
            // this entry depends only on the piercing rules.
            return shouldUseMaxElephantPiercing(entity);
        }

        // Mahoraga Wheel
        String wheelName = Component.m_237115_("item.jujutsucraft.mahoraga_wheel_helmet").getString();
        if (wheelName != null && wheelName.equals(otherStr)) {
            return shouldUseMahoragaWheel(entity);
        }

        // Comparisons against any other string are left unchanged.
        return name.equals(other);
    }

    /**
     * Write a summoned Mahoraga helmet to the Curios HEAD slot when one exists;
     * falls back to the vanilla list set() if that is not possible.
     */
    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/core/NonNullList;set(ILjava/lang/Object;)Ljava/lang/Object;"
            ),
            remap = false,
            require = 0
    )
    private static Object dordalin$equipWheelToCuriosHead(
            NonNullList<Object> armorSlots,
            int index,
            Object value,
            LevelAccessor world,
            double x,
            double y,
            double z,
            Entity entity
    ) {
        // Only care when writing the HEAD slot (index 3) and value is a Mahoraga helmet
        if (index == 3 && entity instanceof Player player && value instanceof ItemStack stack) {
            // Both conditions are computed before anything is written, and the Curios write is
            // tried only when both hold.
            boolean isMahoragaHelmet = isMahoragaHelmet(stack);
            boolean hasCuriosHeadSlot = CuriosArmorSlots.hasCuriosArmorSlot(player, EquipmentSlot.HEAD);

            if (hasCuriosHeadSlot && isMahoragaHelmet
                    && CuriosArmorSlots.setCuriosArmorStack(player, EquipmentSlot.HEAD, stack.m_41777_())) {
                // After a successful Curios write the vanilla list is left untouched. The current
                // entry is returned the way set would return the old value; an index past the end
                // gets ItemStack.f_41583_.
                return index < armorSlots.size() ? armorSlots.get(index) : ItemStack.f_41583_;
            }
        }

        // Default behavior
        return armorSlots.set(index, value);
    }

    private static boolean shouldUseMaxElephantPiercing(Entity entity) {
        return CursedTechniqueFushiguroProcedureHookService.shouldUseMaxElephantPiercing(entity);
    }

    private static boolean shouldUseMahoragaWheel(Entity entity) {
        return CursedTechniqueFushiguroProcedureHookService.shouldUseMahoragaWheel(entity);
    }

    private static boolean isWearingWheel(Player player) {
        return CursedTechniqueFushiguroProcedureHookService.isWearingWheel(player);
    }

    private static boolean hasAdvancement(Player player, String path) {
        return CursedTechniqueFushiguroProcedureHookService.hasAdvancement(player, path);
    }

    private static boolean isSummonSkill(double skill) {
        return CursedTechniqueFushiguroProcedureHookService.isSummonSkill(skill);
    }

    private static final class CursedTechniqueFushiguroProcedureHookService {
        public static boolean shouldUseMaxElephantPiercing(Entity entity) {
            // Only players can qualify. Any other entity gets false and the original branch is
            // never taken.
            if (!(entity instanceof Player p)) return false;

            // 1) Sneak requirement
            if (!p.m_6144_()) return false;

            // 2) Creative bypasses advancement AND technique requirement
            if (p.m_150110_().f_35937_) return true;

            // 3) Survival/adventure: piercing advancement required
            boolean hasMaxElephant = hasAdvancement(p, "skill_max_elephant");
            // Both lookups go through hasAdvancement, which is false for non-server players, so
            // outside the m_150110_().f_35937_ bypass client-side calls always fail here.
            boolean hasPiercing = hasAdvancement(p, "skill_max_elephant_piercing_blood");

            // 4) Technique requirement (TenShadowsTechnique7): >= 0 with max elephant advancement, otherwise > 0
            double ts = entity.getPersistentData().m_128459_("TenShadowsTechnique7");
            // Examples: ts = 0 with the max elephant advancement gives true; ts = 0 without it
            // gives false; ts = 2 gives true either way; a negative ts always gives false. The
            // piercing advancement is still required as well.
            boolean hasTechnique = (hasMaxElephant && ts >= 0.0) || (ts > 0.0);
            return hasPiercing && hasTechnique;
        }

        public static boolean shouldUseMahoragaWheel(Entity entity) {
            if (!(entity instanceof Player p)) return false;

            // 1) Sneak requirement
            if (!p.m_6144_()) return false;

            // 2) If wheel already worn, don't allow
            if (isWearingWheel(p)) return false;

            // 3) Creative bypasses advancement AND technique requirement
            if (p.m_150110_().f_35937_) return true;

            // 4) Survival/adventure: wheel advancement required
            boolean hasMahoraga = hasAdvancement(p, "skill_mahoraga");
            boolean hasWheel = hasAdvancement(p, "skill_mahoraga_wheel");

            // 5) Technique requirement (TenShadowsTechnique14): >= 0 with mahoraga advancement, otherwise > 0
            double ts = entity.getPersistentData().m_128459_("TenShadowsTechnique14");
            // Same rule as the piercing case, on TenShadowsTechnique14: ts = 0 counts only with
            // skill_mahoraga, and any ts above 0 counts on its own.
            boolean hasTechnique = (hasMahoraga && ts >= 0.0) || (ts > 0.0);
            return hasWheel && hasTechnique;
        }

        public static boolean isWearingWheel(Player player) {
            // Effective armor accounts for Curios, if present
            ItemStack head = CuriosArmorSlots.getEffectiveArmorStack(player, EquipmentSlot.HEAD);
            // A null effective stack counts as not wearing the wheel. Only MAHORAGA_WHEEL_HELMET
            // matches here, not the body helmet.
            return head != null && head.m_41720_() == JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get();
        }

        public static boolean hasAdvancement(Player player, String path) {
            // Advancements are read only from the server-side player through
            // AdvancementCacheService under the jujutsucraft namespace.
            if (player instanceof ServerPlayer sp) {
                return AdvancementCacheService.hasAdvancement(sp, "jujutsucraft", path);
            }
            return false;
        }

        public static boolean isSummonSkill(double skill) {
            // Summon technique IDs: 605..618 (Megumi summons)
            int s = (int) Math.round(skill);
            return s >= 605 && s <= 618;
        }

        private static boolean isMahoragaHelmet(ItemStack stack) {
            // A null stack or one passing m_41619_ is never treated as a helmet.
            if (stack == null || stack.m_41619_()) {
                return false;
            }
            Item item = stack.m_41720_();
            // Either Mahoraga helmet item qualifies, so both variants are routed to the Curios
            // slot.
            return item == JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get()
                    || item == JujutsucraftModItems.MAHORAGA_BODY_HELMET.get();
        }
    }

    /**
     * The redirect calls this outer wrapper; it reaches the nested class's private method because
     * both are in the same top-level class.
     */
    private static boolean isMahoragaHelmet(ItemStack stack) {
        return CursedTechniqueFushiguroProcedureHookService.isMahoragaHelmet(stack);
    }
}
