/*
 * Intercepts the right-click procedure when the stack is RECOMMENDATION_2 and, on the server, uses
 * it to grant the next addon special-grade stage. A player who has both the jujutsucraft
 * sorcerer_grade_1 and sorcerer_grade_special advancements gets one criterion on the first
 * unfinished dordalin sorcerer_grade_special_1 to _5 advancement, and the stack loses one item.
 * Successful awards, refusals and failures inside the award step all cancel the original
 * procedure. Any earlier return lets that procedure run unchanged. Errors are swallowed and are
 * logged only when debug logging is enabled.
 */
package com.dordalin.mixin.item.recommendation;

import com.dordalin.entity.advancement.AdvancementSyncService;
import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.procedures.PlayerPhysicalAbilityProcedure;
import net.mcreator.jujutsucraft.procedures.Recommendation1RightClickedInAirProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Recommendation1RightClickedInAirProcedure.class, priority = 1000)
public class Recommendation1RightClickedInAirProcedureMixin {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void onExecute(LevelAccessor world, double x, double y, double z, Entity entity, ItemStack itemstack, CallbackInfo ci) {
        try {
            if (itemstack == null)
                return;
            // Only RECOMMENDATION_2 stacks are handled here; every other item falls through to the
            // original procedure.
            if (!(JujutsucraftModItems.RECOMMENDATION_2.get().equals(itemstack.m_41720_()))) {
                return;
            }

            if (!(entity instanceof ServerPlayer player)) {
                return;
            }

            if (player.m_9236_().m_5776_())
                return;
            if (player.m_20194_() == null)
                return;

            // A lookup that throws counts as not having the advancement, so the player is left to
            // the original procedure.
            boolean hasGrade1 = false;
            try {
                Advancement adv1 = player.m_20194_().m_129889_()
                        .m_136041_(ResourceLocation.fromNamespaceAndPath("jujutsucraft", "sorcerer_grade_1"));
                if (adv1 != null) {
                    hasGrade1 = player.m_8960_().m_135996_(adv1).m_8193_();
                }
            } catch (Throwable _ignored) {
            }
            if (!hasGrade1)
                return;

            boolean hasHostSpecial = false;
            try {
                Advancement hostAdv = player.m_20194_().m_129889_()
                        .m_136041_(ResourceLocation.fromNamespaceAndPath("jujutsucraft", "sorcerer_grade_special"));
                if (hostAdv != null) {
                    hasHostSpecial = player.m_8960_().m_135996_(hostAdv).m_8193_();
                }
            } catch (Throwable _ignored) {
            }
            if (!hasHostSpecial)
                return;

            int nextStage = -1;
            Advancement nextAdvancement = null;
            // Scans the stages in order and stops at the first registered stage that is not done,
            // skipping unregistered or failing ones. For example, with stages 1 and 2 done, the
            // loop picks 3.
            for (int i = 1; i <= 5; i++) {
                try {
                    ResourceLocation id = ResourceLocation.fromNamespaceAndPath("dordalin",
                            String.format(java.util.Locale.ROOT, "sorcerer_grade_special_%d", i));
                    Advancement adv = player.m_20194_().m_129889_().m_136041_(id);
                    if (adv != null && !player.m_8960_().m_135996_(adv).m_8193_()) {
                        nextStage = i;
                        nextAdvancement = adv;
                        break;
                    }
                } catch (Throwable _ignored) {
                }
            }

            // If all registered stages are done or none are registered, the player gets the
            // dont_use message, the original procedure is cancelled and nothing is consumed.
            if (nextStage == -1 || nextAdvancement == null) {
                player.m_36335_().m_41524_(itemstack.m_41720_(), 5);
                player.m_5661_(net.minecraft.network.chat.Component.m_237115_("jujutsu.message.dont_use"), false);
                ci.cancel();
                return;
            }

            try {
                // The criterion is named after the stage, so stage 3 awards
                // sorcerer_grade_special_3 on that advancement.
                String criterion = String.format(java.util.Locale.ROOT, "sorcerer_grade_special_%d", nextStage);

                boolean awarded = player.m_8960_().m_135988_(nextAdvancement, criterion);

                // Checking completion as well as the award result accepts a criterion that was
                // already granted; the use is refused only when neither check holds.
                boolean isDoneAfterAward = player.m_8960_().m_135996_(nextAdvancement).m_8193_();
                if (!awarded && !isDoneAfterAward) {
                    player.m_36335_().m_41524_(itemstack.m_41720_(), 5);
                    player.m_5661_(net.minecraft.network.chat.Component.m_237115_("jujutsu.message.dont_use"), false);
                    ci.cancel();
                    return;
                }

                player.m_36335_().m_41524_(itemstack.m_41720_(), 5);
                if (entity instanceof LivingEntity) {
                    ((LivingEntity) entity).m_21011_(InteractionHand.MAIN_HAND, true);
                }
                // One item is consumed only after the award has been confirmed.
                itemstack.m_41774_(1);
                try {
                    // Each follow-up step has its own catch, so a failure in one neither blocks
                    // the other nor prevents the cancel below.
                    PlayerPhysicalAbilityProcedure.execute(player);
                } catch (Throwable _ignored) {
                }

                try {
                    AdvancementSyncService.syncAddonPlayerLevelAndRecompute(player);
                } catch (Throwable _ignored) {
                }

                if ((boolean) DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                    DordaLinConstants.LOGGER.info("Awarded addon sorcerer_grade_special_{} via Recommendation2 to {}", nextStage,
                            player.m_36316_().getName());
                }

                // Cancelling stops the original procedure from also acting on this stack.
                ci.cancel();
            } catch (Throwable t) {
                if ((boolean) DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                    DordaLinConstants.LOGGER.warn("Failed to award addon special stage {}: {}", nextStage, t);
                }
                player.m_36335_().m_41524_(itemstack.m_41720_(), 5);
                player.m_5661_(net.minecraft.network.chat.Component.m_237115_("jujutsu.message.dont_use"), false);
                ci.cancel();
            }
        } catch (Throwable t) {
            // This catch does not cancel, so a failure before any cancel lets the original
            // procedure still run.
            if ((boolean) DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.warn("Recommendation2 mixin failed: {}", t.getMessage());
            }
        }
    }
}
