/*
 * Intercepts the point where EffectCharactorProcedure hands an item to a player, so
 * copied-technique items are capped and have their cooldown cost rescaled before the give call
 * runs. The redirect counts matching copies the player already holds through the item-handler
 * capability. It then trims or drops the incoming stack at a cap of 10. Finally it rewrites the
 * COOLDOWN_TICKS tag once per stack, using the Six Eyes amplifier and the player's stored cursed
 * energy efficiency. Any other item passes straight through to giveItemToPlayer.
 */
package com.dordalin.mixin.entity.effect;

import com.dordalin.system.util.PlayerPersistentData;

import java.util.concurrent.atomic.AtomicInteger;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.EffectCharactorProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.ItemHandlerHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = EffectCharactorProcedure.class, remap = false)
public class EffectCharactorProcedureMixin {

    /**
     * Replaces every giveItemToPlayer call inside execute. An early return skips the give
     * entirely: a null argument, a player already holding 10 copies of the same skill, or a stack
     * trimmed to empty all end with nothing handed over. An exception thrown during the checks
     * falls through to the give with the stack as it stood at that point.
     */
    @Redirect(
            method = "execute",
            at = @At(value = "INVOKE", target = "Lnet/minecraftforge/items/ItemHandlerHelper;giveItemToPlayer(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/item/ItemStack;)V"),
            remap = false
    )
    private static void jjaddon$applyCopyCostReduction(Player player, ItemStack stack) {
        try {
            if (player == null || stack == null) return;

            // Cap copies of the same technique at 10, then reduce the cost once per stack
            if (stack.m_41720_() == JujutsucraftModItems.COPIED_CURSED_TECHNIQUE.get()) {
                // Copies are grouped by the exact double in the skill tag, so a stack without a
                // tag counts as skill 0.
                double incomingSkill = getCopiedSkill(stack);
                int sameSkillCopies = countCopiedTechniques(player, incomingSkill);
                if (sameSkillCopies >= 10) return;

                int incoming = stack.m_41613_();
                // Example: 7 matching copies held and 5 incoming leaves room for 3, so the stack
                // count is set to 3; the Math.max guard keeps the count from going negative.
                if (sameSkillCopies + incoming > 10) {
                    stack.m_41764_(Math.max(0, 10 - sameSkillCopies));
                }
                if (stack.m_41619_()) return;

                CompoundTag t = stack.m_41784_();
                // The unadjusted cooldown is saved once as COOLDOWN_TICKS_BASE before any
                // rescaling and is not overwritten by later passes.
                if (t.m_128441_("COOLDOWN_TICKS") && !t.m_128441_("COOLDOWN_TICKS_BASE")) {
                    t.m_128347_("COOLDOWN_TICKS_BASE", t.m_128459_("COOLDOWN_TICKS"));
                }
                // The JJADDON_COST_ADJUSTED flag stops a stack that passes through here again from
                // being reduced twice; it is set even when the cost is zero or negative and left
                // unchanged.
                if (t.m_128441_("COOLDOWN_TICKS") && !t.m_128471_("JJADDON_COST_ADJUSTED")) {
                    double cost = t.m_128459_("COOLDOWN_TICKS");
                    if (cost > 0) {
                        try {
                            MobEffect sixEyes = JujutsucraftModMobEffects.SIX_EYES.get();
                            if (sixEyes != null && player.m_21023_(sixEyes)) {
                                int amplifier = player.m_21124_(sixEyes).m_19564_();
                                // Each Six Eyes level cuts the cost tenfold: with amplifier 0, 200
                                // ticks become 20; with amplifier 1, 200 ticks become 2.
                                cost *= Math.pow(0.1, amplifier + 1);
                            }
                        } catch (Throwable ignored) {
                        }
                        try {
                            double efficiency = PlayerPersistentData.getCeEfficiency(player);
                            // Efficiency divides the cost, so 20 ticks at efficiency 2.0 become
                            // 10; zero or negative efficiency is ignored, and a failure in either
                            // factor just leaves that factor unapplied.
                            if (efficiency > 0) cost /= efficiency;
                        } catch (Throwable ignored) {
                        }
                        // Rounded to the nearest whole tick but stored as a double, the same type
                        // it is read back as.
                        t.m_128347_("COOLDOWN_TICKS", (double) Math.round(cost));
                    }
                    t.m_128379_("JJADDON_COST_ADJUSTED", true);
                }
            }
        } catch (Throwable ignored) {
        }

        ItemHandlerHelper.giveItemToPlayer(player, stack);
    }

    private static int countCopiedTechniques(Player player, double skill) {
        return EffectCharactorProcedureHookService.countCopiedTechniques(player, skill);
    }

    private static double getCopiedSkill(ItemStack stack) {
        return EffectCharactorProcedureHookService.getCopiedSkill(stack);
    }

    private static final class EffectCharactorProcedureHookService {
        public static int countCopiedTechniques(Player player, double skill) {
            // The sum is built inside a lambda, so an AtomicInteger serves as the mutable counter;
            // a player without the item-handler capability yields 0.
            AtomicInteger total = new AtomicInteger(0);
            player.getCapability(ForgeCapabilities.ITEM_HANDLER, null).ifPresent(handler -> {
                for (int i = 0; i < handler.getSlots(); i++) {
                    ItemStack slotStack = handler.getStackInSlot(i);
                    if (slotStack.m_41619_()) continue;
                    if (slotStack.m_41720_() == JujutsucraftModItems.COPIED_CURSED_TECHNIQUE.get()) {
                        // Double.compare demands an exact match, so 1.0 and 1.0000001 count as
                        // different techniques.
                        if (Double.compare(getCopiedSkill(slotStack), skill) == 0) {
                            total.addAndGet(slotStack.m_41613_());
                        }
                    }
                }
            });
            return total.get();
        }

        public static double getCopiedSkill(ItemStack stack) {
            if (stack == null) return 0;
            // A null stack or a stack with no tag yields 0, so all untagged stacks read as the
            // same skill.
            CompoundTag tag = stack.m_41783_();
            if (tag == null) return 0;
            return tag.m_128459_("skill");
        }
    }
}
