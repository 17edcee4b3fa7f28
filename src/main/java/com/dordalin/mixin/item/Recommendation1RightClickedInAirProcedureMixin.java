/*
 * Takes over the right-click procedure only when the held stack is the RECOMMENDATION_2 item on a
 * server player. That player must have completed both the sorcerer_grade_1 and
 * sorcerer_grade_special advancements. It then awards the first incomplete dordalin
 * sorcerer_grade_special_N stage (N from 1 to 5), runs the follow-up procedures, uses up one item
 * and cancels the original. In every other case, including a failed award, the method returns
 * without cancelling and the original procedure runs.
 */
package com.dordalin.mixin.item;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;

import java.util.Locale;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.procedures.CompletedAdvancementProcedure;
import net.mcreator.jujutsucraft.procedures.PlayerPhysicalAbilityProcedure;
import net.mcreator.jujutsucraft.procedures.Recommendation1RightClickedInAirProcedure;
import net.mcreator.jujutsucraft.procedures.WhenRespawnProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Recommendation1RightClickedInAirProcedure.class, priority = 1000)
public class Recommendation1RightClickedInAirProcedureMixin {

	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void onExecute(LevelAccessor world, double x, double y, double z, Entity entity, ItemStack itemstack,
			CallbackInfo ci) {
		try {
			if (itemstack == null)
				return;
			// Any other item falls through to the original procedure unchanged.
			if (!((Item) JujutsucraftModItems.RECOMMENDATION_2.get()).equals(itemstack.m_41720_()))
				return;
			if (!(entity instanceof ServerPlayer player))
				return;
			if (!(player.m_9236_() instanceof ServerLevel))
				return;

			// Requer Sorcerer Grade 1 completo (vanilla)
			boolean hasGrade1 = false;
			try {
				// A missing advancement or a lookup exception leaves hasGrade1 false, which blocks
				// the use.
				Advancement _adv = player.m_20194_().m_129889_().m_136041_(
						ResourceLocation.fromNamespaceAndPath("jujutsucraft", "sorcerer_grade_1"));
				if (_adv != null)
					hasGrade1 = player.m_8960_().m_135996_(_adv).m_8193_();
			} catch (Throwable __ignored) {
			}
			if (!hasGrade1)
				return;

			// Requer que o Host já tenha adquirido Sorcerer Grade Special (vanilla)
			// Nesta implementação, consideramos que o host já possui o especial se ele
			// completou
			// o advancement 'sorcerer_grade_special' (vanilla)
			boolean hasHostSpecial = false;
			try {
				Advancement _adv = player.m_20194_().m_129889_().m_136041_(
						ResourceLocation.fromNamespaceAndPath("jujutsucraft", "sorcerer_grade_special"));
				if (_adv != null)
					hasHostSpecial = player.m_8960_().m_135996_(_adv).m_8193_();
			} catch (Throwable __ignored) {
			}
			if (!hasHostSpecial)
				return;

			// Se ja concluiu addon special_5, nao permitir mais
			try {
				Advancement _final = player.m_20194_().m_129889_().m_136041_(
						ResourceLocation.fromNamespaceAndPath("dordalin", "sorcerer_grade_special_5"));
				// Once stage 5 is done, return before scanning the stages, so the item is not
				// consumed.
				if (_final != null && player.m_8960_().m_135996_(_final).m_8193_()) {
					return;
				}
			} catch (Throwable __ignored) {
			}

			// descobrir o proximo estágio de special
			int stage = -1;
			// Scans stages in order and stops at the first registered one that is not done. With
			// stages 1 and 2 complete and 3 incomplete, stage becomes 3. Stages that are not
			// registered are skipped.
			for (int _s = 1; _s <= 5; _s++) {
				try {
					ResourceLocation _id = ResourceLocation.fromNamespaceAndPath("dordalin",
							String.format(java.util.Locale.ROOT, "sorcerer_grade_special_%d", _s));
					Advancement _a = player.m_20194_().m_129889_().m_136041_(_id);
					if (_a != null && !player.m_8960_().m_135996_(_a).m_8193_()) {
						stage = _s;
						break;
					}
				} catch (Throwable __ignored) {
				}
			}
			// Stays -1 when every registered stage is complete or none could be found.
			if (stage == -1)
				return; // all stages done

			// Grant the addon advancement for this stage
			try {
				ResourceLocation advId = ResourceLocation.fromNamespaceAndPath("dordalin",
						String.format(java.util.Locale.ROOT, "sorcerer_grade_special_%d", stage));
				Advancement adv = player.m_20194_().m_129889_().m_136041_(advId);
				if (adv != null) {
					// The criterion name matches the advancement path. The award returns false if
					// that criterion was already granted, and then nothing is consumed and the
					// original procedure runs.
					boolean granted = player.m_8960_()
							.m_135988_(adv, String.format(java.util.Locale.ROOT, "sorcerer_grade_special_%d", stage));
					if (granted) {
						// replicar efeitos do vanilla apos conclusão de special
						try {
							// Each follow-up step has its own catch, so a failure in one still
							// lets the later steps, the item use and the cancel happen.
							CompletedAdvancementProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(),
									player.m_20189_(), player);
						} catch (Throwable __ign1) {
						}
						try {
							PlayerPhysicalAbilityProcedure.execute(player);
						} catch (Throwable __ign2) {
						}
						// Recomendacao 2 consome o item
						try {
							// Shrinks the held stack by one only after the award has succeeded.
							itemstack.m_41774_(1);
						} catch (Throwable __ign3) {
						}
						// Reutiliza o tratamento de respawn
						try {
							WhenRespawnProcedure.execute(world, x, y, z, entity);
						} catch (Throwable __ign4) {
						}
						if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
							DordaLinConstants.LOGGER.info("Awarded addon sorcerer_grade_special_{} via Recommendation2 to {}",
									stage, player);
						}
						// Cancelling only here means the original procedure is skipped only when a
						// stage was actually granted.
						ci.cancel();
						return;
					}
				}
			} catch (Throwable t) {
				// An exception during the award is logged only when debug logging is enabled. The
				// original procedure then runs.
				if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get())
					DordaLinConstants.LOGGER.warn("Failed to award addon special stage {}: {}", stage, t);
			}
		} catch (Throwable t) {
			// swallow exceptions to avoid breaking callers
			if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get())
				DordaLinConstants.LOGGER.warn("Recommendation2 mixin failed: {}", t.getMessage());
		}
	}
}
