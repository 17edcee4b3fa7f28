package com.dordalin.mixin.entity.shikigami;

import java.util.Comparator;
import java.util.List;

import net.mcreator.jujutsucraft.entity.FushiguroMegumiEntity;
import net.mcreator.jujutsucraft.entity.MaxElephantEntity;
import net.mcreator.jujutsucraft.entity.RabbitEscapeEntity;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ReturnShadowProcedure;
import net.mcreator.jujutsucraft.procedures.TenShadowsTechniqueProcedure;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin para ReturnShadowProcedure.
 * 
 * Reimplementa a logica de recall dos shikigami: reseta a flag "skill" do dono
 * e recolhe um shikigami por vez (o mais proximo quando agachado, senao o
 * spawnado mais recentemente), com reembolso de CE.
 */
@Mixin(value = ReturnShadowProcedure.class, remap = false)
public class ReturnShadowProcedureMixin {

	/**
	 * Tag that marks an entity type as a Ten Shadows shikigami. Every selection below requires it.
	 */
	private static final TagKey<EntityType<?>> TEN_SHADOWS_TAG = TagKey.m_203882_(
			Registries.f_256939_,
			ResourceLocation.fromNamespaceAndPath("jujutsucraft", "ten_shadows_technique"));

	/**
	 * This replaces the original procedure. Every path past the early guards cancels it. A null
	 * entity, a non-Level world, the client side or an unreadable friend_num returns without
	 * cancelling, so the original still runs. require = 0 lets loading continue if the target is
	 * not found.
	 */
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
	private static void dordalin$returnShadowOneByOne(LevelAccessor world, double x, double y, double z,
			Entity entity, CallbackInfo ci) {
		if (entity == null)
			return;
		if (!(world instanceof Level))
			return;
		if (((Level) world).m_5776_())
			return;

		Level level = (Level) world;

		double friendNum0;
		try {
			friendNum0 = entity.getPersistentData().m_128459_("friend_num");
		} catch (Throwable ignored) {
			return;
		}

		// friend_num ties a shikigami to its owner. Zero means there is nothing to match, so only
		// the "skill" flag is reset.
		if (friendNum0 == 0) {
			// Sem friend_num: apenas reseta a flag "skill".
			entity.getPersistentData().m_128347_("skill", 0);
			ci.cancel();
			return;
		}

		// A crouching player recalls the nearest matching shikigami within 4.75 blocks instead of
		// the newest one. If none matches or anything throws, the newest-recall path below runs.
		if (entity instanceof Player _player && _player.m_6144_()) {
			try {
				Entity recallMacro = level.m_6443_(Entity.class,
						_player.m_20191_().m_82400_(4.75D),
						_e -> true)
						.stream()
						.filter(eMacro -> {
							try {
								if (eMacro == entity)
									return false;
								// Match rule used by every selection: tagged type, not a domain
								// entity, Ambush set, and exactly the same friend_num as the
								// owner.
								if (eMacro.m_6095_() != null && eMacro.m_6095_().m_204039_(TEN_SHADOWS_TAG)
										&& eMacro.getPersistentData().m_128471_("domain_entity") == false
										&& eMacro.getPersistentData().m_128471_("Ambush") == true
										&& Double.compare(eMacro.getPersistentData().m_128459_("friend_num"), friendNum0) == 0) {
									return true;
								}
							} catch (Throwable ignored) {
							}
							return false;
						})
						.min(Comparator.comparingDouble(
								eMacro -> eMacro.m_20280_(_player)))
						.orElse(null);
				if (recallMacro != null) {
					TenShadowsTechniqueProcedure.execute(world, recallMacro.m_20185_(), recallMacro.m_20186_(),
							recallMacro.m_20189_(), recallMacro, _player);
					// Reset flag "skill".
					entity.getPersistentData().m_128347_("skill", 0);
					ci.cancel();
					return;
				}
			} catch (Throwable ignored) {
			}
		}

		// The search box reaches 128 blocks each way from the call position given to execute.
		Vec3 _center128 = new Vec3(x, y, z);
		AABB _box128 = new AABB(_center128, _center128).m_82400_(128.0);

		// ===== CUSTOM: recall apenas o shikigami spawnado mais recentemente
		// (mais "novo").
		Entity newestRecall = level
				.m_6443_(Entity.class, _box128, _e -> true)
				.stream()
				.filter(eRec -> {
					try {
						if (eRec == entity)
							return false;
						if (eRec.m_6095_() != null && eRec.m_6095_().m_204039_(TEN_SHADOWS_TAG)
								&& eRec.getPersistentData().m_128471_("domain_entity") == false
								&& eRec.getPersistentData().m_128471_("Ambush") == true
								&& eRec.getPersistentData().m_128471_("flag_despawn") == false
								&& Double.compare(eRec.getPersistentData().m_128459_("friend_num"), friendNum0) == 0) {
							return true;
						}
					} catch (Throwable ignored) {
					}
					return false;
				})
				.min(Comparator.comparingInt(eRec -> {
					try {
						return (eRec).f_19797_;
					} catch (Throwable ignored) {
						return Integer.MAX_VALUE;
					}
				}))
				.orElse(null);

		// Lógica especial para o Rabbit Escape: ao recolher um coelho,
		// marcamos TODAS as instâncias de rabbit do mesmo dono.
		int rabbitRecallCount = 0;
		// When the selection is a rabbit, every rabbit of the same owner in the box is flagged and
		// refunded together.
		boolean isRabbitRecallSelection = newestRecall instanceof RabbitEscapeEntity;
		double totalRefund = 0;

		if (isRabbitRecallSelection) {
			for (Entity eRecRabbit : level.m_6443_(Entity.class, _box128, _e -> true)) {
				if (!(eRecRabbit instanceof RabbitEscapeEntity))
					continue;
				try {
					if (eRecRabbit.getPersistentData().m_128471_("domain_entity") == false
							&& eRecRabbit.getPersistentData().m_128471_("Ambush") == true
							&& Double.compare(eRecRabbit.getPersistentData().m_128459_("friend_num"),
									friendNum0) == 0) {
						// Marca o flag de despawn para evitar re-seleção
						eRecRabbit.getPersistentData().m_128379_("flag_despawn", true);
						totalRefund += computeRecallRefund(eRecRabbit);
						rabbitRecallCount++;
					}
				} catch (Throwable ignored) {
				}
			}
		}

		if (newestRecall != null) {
			try {
				newestRecall.getPersistentData().m_128379_("flag_despawn", true);
				// The rabbit loop already refunded the selected rabbit. It is refunded here only
				// when that loop counted none, so it is not paid twice.
				if (!isRabbitRecallSelection || rabbitRecallCount == 0) {
					totalRefund += computeRecallRefund(newestRecall);
				}
			} catch (Throwable ignored) {
			}
		}

		// Refunds are summed first and added in one call. A total of zero adds nothing.
		addCursedEnergyRefund(entity, totalRefund);

		double _cnt32 = 0;
		double _cnt6 = 0;
		// Remaining shikigami are counted nearest-first, so slots are filled from the call
		// position outward.
		List<Entity> _entCollection = new java.util.ArrayList<Entity>(
				level.m_6443_(Entity.class, _box128, _e -> true).stream()
						.sorted(Comparator.comparingDouble(
								_ent1 -> _ent1.m_20238_(_center128)))
						.toList());
		for (Entity entityiterator128 : _entCollection) {
			try {
				if (entityiterator128 == entity
						|| entityiterator128.m_6095_() == null
						|| !entityiterator128.m_6095_().m_204039_(TEN_SHADOWS_TAG)
						|| entityiterator128.getPersistentData().m_128471_("domain_entity") != false
						|| entityiterator128.getPersistentData().m_128471_("Ambush") != true
						|| Double.compare(entityiterator128.getPersistentData().m_128459_("friend_num"),
								friendNum0) != 0) {
					continue;
				}
				// Anything flagged for despawn, including everything recalled above, no longer
				// takes a slot.
				if (entityiterator128 == newestRecall
						|| entityiterator128.getPersistentData().m_128471_("flag_despawn")) {
					continue;
				}
				if (isRabbitRecallSelection && entityiterator128 instanceof RabbitEscapeEntity) {
					continue;
				}

				double settedPoint;
				// Max Elephant weighs 2 only when the owner is a FushiguroMegumiEntity. For any
				// other owner it weighs 1.
				if ((entity instanceof FushiguroMegumiEntity)
						&& (entityiterator128 instanceof MaxElephantEntity)) {
					settedPoint = 2; // Max Elephant ocupa 2 slots
				} else if ((entityiterator128 instanceof RabbitEscapeEntity)) {
					settedPoint = 0.025; // 40 coelhos = 1 slot
				} else {
					settedPoint = 1; // padrao 1 slot por shikigami normal
				}

				// Pula shikigami que ainda excederiam o limite (2 max)
				if (_cnt32 + settedPoint > 2) {
					// Nao conta mas tambem nao envia para casa
					_cnt32 += settedPoint;
					continue;
				}

				_cnt32 += settedPoint;
				_cnt6 += settedPoint;
			} catch (Throwable ignored) {
			}
		}
		// Reseta cnt4 e atualiza contadores.
		try {
			entity.getPersistentData().m_128347_("cnt4", 0);
			// The stored count never exceeds 2.
			entity.getPersistentData().m_128347_("NUM_TenShadowsTechnique", Math.min(_cnt6, 2));
			// Reset flag "skill".
			entity.getPersistentData().m_128347_("skill", 0);
		} catch (Throwable ignored) {
		}

		ci.cancel();
	}

	/**
	 * Calcula o custo CE reembolsado pelo recall da shikigami (50% do
	 * BaseCursePower, escalado pela HP atual).
	 * Formula: baseCursePower x 0.5 x (currentHP / maxHP)
	 */
	@Unique
	private static double computeRecallRefund(Entity returnedShikigami) {
		return ReturnShadowProcedureHookService.computeRecallRefund(returnedShikigami);
	}

	/**
	 * Adiciona CE ao jogador (owner) como compensacao pelo recall.
	 */
	@Unique
	private static void addCursedEnergyRefund(Entity owner, double amount) {
		ReturnShadowProcedureHookService.addCursedEnergyRefund(owner, amount);
	}

	/** Calculo e aplicacao do reembolso de CE do recall. */
	private static final class ReturnShadowProcedureHookService {

		/**
		 * Calcula o custo CE reembolsado pelo recall da shikigami (50% do
		 * BaseCursePower, escalado pela HP atual). Formula: baseCursePower x 0.5 x
		 * (currentHP / maxHP)
		 */
		public static double computeRecallRefund(Entity returnedShikigami) {
			// Example: BaseCursePower 200 at 10 of 40 HP refunds 200 × 0.5 × 0.25 = 25. A missing
			// or non-positive base gives 0. A non-living entity gets the full half.
			if (returnedShikigami == null)
				return 0;
			double baseCP = 0;
			try {
				baseCP = returnedShikigami.getPersistentData().m_128459_("BaseCursePower");
			} catch (Throwable _e) {
				return 0;
			}
			if (baseCP <= 0)
				return 0;

			double hpRatio = 1.0D;
			if (returnedShikigami instanceof LivingEntity _livingRecall) {
				// Both values are floored at 1 so the division never uses zero.
				float maxHp = Math.max(_livingRecall.m_21233_(), 1f);
				float currHp = Math.max(_livingRecall.m_21223_(), 1f);
				hpRatio = currHp / maxHp;
			}

			return baseCP * 0.5D * hpRatio;
		}

		/**
		 * Adiciona CE ao jogador (owner) como compensacao pelo recall.
		 */
		public static void addCursedEnergyRefund(Entity owner, double amount) {
			if (owner == null || amount <= 0)
				return;
			try {
				// The read falls back to fresh variables, but the write only happens when the
				// capability is present. Owners without it receive nothing.
				double currentCP = (owner
						.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftModVariables.PlayerVariables()))
						.PlayerCursePowerChange;
				double newValue = currentCP + amount;
				owner.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.ifPresent(capability -> {
							capability.PlayerCursePowerChange = newValue;
							capability.syncPlayerVariables(owner);
						});
			} catch (Throwable _e) {
			}
		}
	}
}
