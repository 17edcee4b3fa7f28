/*
 * Intercepts the start of LogicAttackDomainProcedure.execute, the domain sure-hit decision, and
 * either forces a boolean result or lets the host logic run. The injected handler resolves the
 * caster's root owner by walking OWNER_UUID links, then applies a fixed sequence of stages. Each
 * stage sits in its own try block, so a failing stage is logged at debug level and the next stage
 * still runs. The stages read persistent data keys (friend_num, DomainAttack, skill, Range,
 * Failed, Cover, x_pos_doma and others), active effects, barrier block tags, a per-level saved
 * target list and a player advancement. The rules live in a private nested service class, and the
 * mixin's @Unique statics only delegate to it.
 */
package com.dordalin.mixin.world.de;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.system.util.GiftedHelpers;
import com.dordalin.system.util.OpenBarrierDomainAutoAttackRange;
import com.dordalin.world.saveddata.AttackTargetSavedData;

import java.util.List;
import java.util.UUID;

import net.mcreator.jujutsucraft.entity.DomainExpansionEntityEntity;
import net.mcreator.jujutsucraft.entity.EightHandledSwrodDivergentSilaDivineGeneralMahoragaEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.LogicAttackDomainProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Priority 900 is handed to Mixin for ordering against other mixins on the same class. The
 * injector uses remap = false, so the method name execute is matched exactly as written.
 */
@Mixin(value = LogicAttackDomainProcedure.class, priority = 900)
public class LogicAttackDomainProcedureMixin {

    /**
     * 도메인 필중 판정 앞단 가드.
     *
     * 가드 순서:
     *   1) 완전 신체형 가신 대상 → 스쿠나 복마어주자 자동 공격이 아니면 즉시 false
     *   2) 개방 영역 자동 공격 + 대상 위치에 barrier 블록 → 즉시 false
     *   3) 충돌 중인 다른 도메인과 겹친 위치의 자동 공격 → 즉시 false
     *   4) 마허라 vs 도메인 엔티티 (friend_num 없음/다름) → 즉시 true
     *   5) 선택적 필중 업적을 가진 플레이어 시전자
     *      - 플레이어 대상: 타겟 목록에 없으면 false, 있으면 원본 로직
     *      - 비플레이어 대상: 시전자에게 적대적이지 않으면 false
     * 그 외에는 원본 로직을 그대로 따른다.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jja$deSurehitExemption(
            LevelAccessor world,
            Entity entity,
            Entity entityiterator,
            CallbackInfoReturnable<Boolean> cir) {

        // The outer try is a last resort: any throwable a stage does not catch ends the handler
        // without a return value, so the host procedure decides.
        try {
            // Only server levels are handled, because resolveRootOwner and the saved target data
            // need a ServerLevel; any other LevelAccessor returns at once and the original logic
            // runs unchanged.
            if (!(world instanceof ServerLevel level)) {
                return;
            }

            /* ==========================================================
             * [0순위] 완전 신체형 가신 보호
             * 스쿠나 복마어주자(스킬 105/106) 자동 공격이 아니면 필중 대상에서 제외.
             * ========================================================== */
            try {
                // First stage: a living target that passes GiftedHelpers.isFullPhysicalGifted is
                // exempt unless the attack is a skill 105/106 auto attack. Non-living targets skip
                // this stage.
                if (entityiterator instanceof LivingEntity lvTarget &&
                        GiftedHelpers.isFullPhysicalGifted(lvTarget)) {

                    // The root owner is resolved again in every stage, so one call can walk the
                    // OWNER_UUID chain up to four times.
                    Entity attackerRoot = resolveRootOwner(level, entity);
                    if (!isSukunaMalevolentShrineAutoAttack(entity, attackerRoot)) {
                        // Because the injector is cancellable, setting a value cancels execute,
                        // and the host never computes its own result for this target.
                        cir.setReturnValue(false);
                        return;
                    }
                }
            } catch (Throwable t) {
                // The failure is swallowed so the barrier, overlap and later checks still apply to
                // the same target.
                DordaLinConstants.LOGGER.debug("deSurehitExemption: full physical gifted check failed", t);
            }

            /* ==========================================================
             * [1순위] 개방 영역 자동 공격 중, barrier 블록 안에 있는 대상은 제외
             * ========================================================== */
            try {
                Entity attackerRoot = resolveRootOwner(level, entity);
                // Both conditions must hold: an auto attack from an open-barrier domain, and a
                // barrier-tagged block at the target's feet or eyes. An auto attack from a closed
                // domain ignores barrier blocks here.
                if (isOpenBarrierAutoAttack(entity, attackerRoot) && isProtectedByBarrier(world, entityiterator)) {
                    cir.setReturnValue(false);
                    return;
                }
            } catch (Throwable t) {
                DordaLinConstants.LOGGER.debug("deSurehitExemption: barrier protection check failed", t);
            }

            /* ==========================================================
             * [2순위] 겹침 공간(overlap)에서의 자동 공격 해제
             * ========================================================== */
            try {
                Entity attackerRoot = resolveRootOwner(level, entity);
                // True only when the target lies inside the caster's clashing domain and also
                // inside another clashing domain that is not on the caster's team.
                if (shouldSuppressAutoAttackInOverlap(level, attackerRoot, entity, entityiterator)) {
                    cir.setReturnValue(false);
                    return;
                }
            } catch (Throwable t) {
                DordaLinConstants.LOGGER.debug("deSurehitExemption: overlap suppression check failed", t);
            }

            /* ==========================================================
             * [마허라 전용 처리]
             * - 마허라 vs 도메인(DomainExpansionEntityEntity)일 때 같은 팀이 아니면 공격(true).
             * ========================================================== */
            try {
                // This check runs after the three suppression stages, so a gifted, barrier or
                // overlap exemption still wins over the forced hit.
                if (entity instanceof EightHandledSwrodDivergentSilaDivineGeneralMahoragaEntity && entityiterator instanceof DomainExpansionEntityEntity) {
                    // These friend_num reads fall back to 0.0 on a null entity or a failed read,
                    // and 0.0 counts as having no team.
                    double attackerFriend = safeGetDouble(entity, "friend_num", 0.0);
                    double targetFriend = safeGetDouble(entityiterator, "friend_num", 0.0);

                    // 팀 번호가 없거나(0) 서로 다르면 공격(true)
                    if (attackerFriend == 0.0 || targetFriend == 0.0 || Double.compare(attackerFriend, targetFriend) != 0) {
                        // Example: attacker friend_num 3 and target 5 force true, and either side
                        // at 0.0 also forces true. With 3 and 3 the code falls through to the
                        // selective stage and then to the host logic.
                        cir.setReturnValue(true);
                        return;
                    }
                }
            } catch (Throwable t) {
                DordaLinConstants.LOGGER.debug("deSurehitExemption: mahoraga check failed", t);
            }

            /* ==========================================================
             * [3순위] 업적 해금 체크 + 타겟 리스트 관리
             *  - 해금된 플레이어 시전자는:
             *      - 플레이어 대상이 목록에 있으면 → 원본 통과
             *      - 플레이어 대상이 목록에 없으면 → 필중 회피(return false)
             *      - 비플레이어 대상이 비적대적이면 → 필중 회피(return false)
             * ========================================================== */
            try {
                Entity attackerRoot = resolveRootOwner(level, entity);

                // The selective stage applies only when the root owner is a server player who
                // holds the de_selective_surehit advancement. Mob casters, and players without it,
                // go straight to the host logic.
                if (attackerRoot instanceof ServerPlayer sp && hasSelectiveSurehitAdvancement(sp)) {

                    if (entityiterator instanceof Player) {
                        // Player targets are looked up in the per-level AttackTargetSavedData,
                        // keyed by the m_20148_ values of caster and target. This handler only
                        // reads the list.
                        AttackTargetSavedData data = AttackTargetSavedData.get(level);
                        boolean isTargeted = data.isTargetedBy(sp.m_20148_(), entityiterator.m_20148_());

                        if (!isTargeted) {
                            // 대상 플레이어가 목록에 없음 → 회피
                            cir.setReturnValue(false);
                            return;
                        }
                        // 대상 플레이어가 목록에 있음 → 원본 통과
                        return;
                    }

                    // 비플레이어 대상: 시전자에게 적대적이면 원본 통과
                    boolean notHostile = isNotHostileToCaster(level, attackerRoot, entityiterator);
                    // A hostile non-player target returns with no value, so the host decides. Only
                    // targets that are the caster itself or are owned by or allied with it get
                    // false.
                    if (!notHostile) {
                        return;
                    }
                    cir.setReturnValue(false);
                    return;
                }

            } catch (Throwable t) {
                // If the saved-data lookup or the advancement check throws, no value is set and
                // the host logic runs for this target.
                DordaLinConstants.LOGGER.debug("deSurehitExemption: advancement/target-list check failed", t);
            }

            // 위 조건에 해당 안 하면 → 그대로 원본 로직
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("deSurehitExemption: fallback to host behavior", t);
        }
    }

    /* ---------- 유틸 ---------- */
    @Unique
    private static double safeGetDouble(Entity e, String k, double def) {
        // Thin delegate, called directly by the friend_num comparison in the handler.
        return LogicAttackDomainProcedureHookService.safeGetDouble(e, k, def);
    }

    @Unique
    private static boolean safeGetBoolean(Entity e, String k, boolean def) {
        return LogicAttackDomainProcedureHookService.safeGetBoolean(e, k, def);
    }

    @Unique
    private static String safeGetString(Entity e, String k, String def) {
        return LogicAttackDomainProcedureHookService.safeGetString(e, k, def);
    }

    @Unique
    private static boolean hasSelectiveSurehitAdvancement(ServerPlayer sp) {
        return LogicAttackDomainProcedureHookService.hasSelectiveSurehitAdvancement(sp);
    }

    @Unique
    private static boolean isNotHostileToCaster(ServerLevel level, Entity caster, Entity target) {
        return LogicAttackDomainProcedureHookService.isNotHostileToCaster(level, caster, target);
    }

    @Unique
    private static double getDomainNumber(Entity attacker) {
        return LogicAttackDomainProcedureHookService.getDomainNumber(attacker);
    }

    /**
     * 도메인 번호 추출 (entity → root 순서로 탐색)
     */
    @Unique
    private static double getDomainNumber(Entity entity, Entity rootOwner) {
        return LogicAttackDomainProcedureHookService.getDomainNumber(entity, rootOwner);
    }

    /**
     * 도메인 자동 공격 여부 판정
     */
    @Unique
    private static boolean isDomainAutoAttack(Entity entity, Entity rootOwner) {
        return LogicAttackDomainProcedureHookService.isDomainAutoAttack(entity, rootOwner);
    }

    /**
     * 스쿠나 복마어주자(스킬 105/106) 도메인 자동 공격 여부
     */
    @Unique
    private static boolean isSukunaMalevolentShrineAutoAttack(Entity entity, Entity rootOwner) {
        return LogicAttackDomainProcedureHookService.isSukunaMalevolentShrineAutoAttack(entity, rootOwner);
    }

    /**
     * 스킬 번호 추출
     */
    @Unique
    private static double getSkillNumber(Entity attacker) {
        return LogicAttackDomainProcedureHookService.getSkillNumber(attacker);
    }

    /**
     * 도메인 전개 효과 여부 확인
     */
    @Unique
    private static boolean hasDomainExpansionEffect(Entity entity) {
        return LogicAttackDomainProcedureHookService.hasDomainExpansionEffect(entity);
    }

    /**
     * 개방 영역 자동 공격 여부
     */
    @Unique
    private static boolean isOpenBarrierAutoAttack(Entity entity, Entity rootOwner) {
        return LogicAttackDomainProcedureHookService.isOpenBarrierAutoAttack(entity, rootOwner);
    }

    /**
     * 개방 영역 도메인 여부
     */
    @Unique
    private static boolean isOpenBarrierDomain(Entity owner) {
        return LogicAttackDomainProcedureHookService.isOpenBarrierDomain(owner);
    }

    /* =====================================================================
     * ✅ 겹침 공간에서 도메인 자동 공격 해제
     * ===================================================================== */

    @Unique
    private static boolean shouldSuppressAutoAttackInOverlap(
            ServerLevel level,
            Entity rootOwner,
            Entity attacker,
            Entity target) {
        return LogicAttackDomainProcedureHookService.shouldSuppressAutoAttackInOverlap(level, rootOwner, attacker, target);
    }

    @Unique
    private static boolean isDomainClashActive(Entity owner) {
        return LogicAttackDomainProcedureHookService.isDomainClashActive(owner);
    }

    @Unique
    private static boolean isSameDomainTeam(Entity a, Entity b) {
        return LogicAttackDomainProcedureHookService.isSameDomainTeam(a, b);
    }

    @Unique
    private static double getDomainRadius(Entity owner, double baseRadius) {
        return LogicAttackDomainProcedureHookService.getDomainRadius(owner, baseRadius);
    }

    @Unique
    private static boolean isWithinDomain(Vec3 targetPos, Entity owner, double radius) {
        return LogicAttackDomainProcedureHookService.isWithinDomain(targetPos, owner, radius);
    }

    @Unique
    private static Vec3 getDomainCenter(Entity owner) {
        return LogicAttackDomainProcedureHookService.getDomainCenter(owner);
    }

    /**
     * 대상 위치(발/눈)에 barrier 태그 블록이 있는지 확인
     */
    @Unique
    private static boolean isProtectedByBarrier(LevelAccessor world, Entity target) {
        return LogicAttackDomainProcedureHookService.isProtectedByBarrier(world, target);
    }

    /**
     * 루트 오너 탐색 (최대 100회 — 순환참조 방어)
     */
    @Unique
    private static Entity resolveRootOwner(ServerLevel level, Entity entity) {
        return LogicAttackDomainProcedureHookService.resolveRootOwner(level, entity);
    }

    /**
     * Holds every rule the handler applies. Its methods are static and keep no state; each call
     * reads the entity's persistent data, effects or the level, so results reflect the moment
     * execute is invoked.
     */
    private static final class LogicAttackDomainProcedureHookService {
        /**
         * Returns def only when the entity is null or the read throws. An absent key yields
         * whatever the tag read returns, not def.
         */
        public static double safeGetDouble(Entity e, String k, double def) {
            if (e == null) return def;
            try {
                return e.getPersistentData().m_128459_(k);
            } catch (Throwable t) {
                DordaLinConstants.LOGGER.debug("safeGetDouble: key=" + k + " read failed", t);
                return def;
            }
        }

        /**
         * Same contract as safeGetDouble: the default covers only a null entity and exceptions. So
         * a caller's default of true for a key does not apply when the key is merely missing.
         */
        public static boolean safeGetBoolean(Entity e, String k, boolean def) {
            if (e == null) return def;
            try {
                return e.getPersistentData().m_128471_(k);
            } catch (Throwable t) {
                DordaLinConstants.LOGGER.debug("safeGetBoolean: key=" + k + " read failed", t);
                return def;
            }
        }

        /**
         * Same contract for strings; callers still check the result for null or empty.
         */
        public static String safeGetString(Entity e, String k, String def) {
            if (e == null) return def;
            try {
                return e.getPersistentData().m_128461_(k);
            } catch (Throwable t) {
                DordaLinConstants.LOGGER.debug("safeGetString: key=" + k + " read failed", t);
                return def;
            }
        }

        /**
         * Looks up the dordalin:de_selective_surehit advancement on the player's server and
         * returns the player's status for it from the chained calls. A missing server, an unknown
         * advancement or any throwable yields false, which turns off the selective stage.
         */
        public static boolean hasSelectiveSurehitAdvancement(ServerPlayer sp) {
            try {
                MinecraftServer server = sp.m_20194_();
                if (server == null) return false;

                Advancement adv = server.m_129889_()
                        .m_136041_(ResourceLocation.fromNamespaceAndPath(
                                "dordalin", "de_selective_surehit"));

                return adv != null && sp.m_8960_().m_135996_(adv).m_8193_();
            } catch (Throwable t) {
                DordaLinConstants.LOGGER.debug("hasSelectiveSurehitAdvancement: check failed", t);
                return false;
            }
        }

        /* =========================
         * 1) 호스트 hostile 판정
         * ========================= */

        public static boolean isNotHostileToCaster(ServerLevel level, Entity caster, Entity target) {
            // A null on either side counts as hostile, so the selective stage returns without a
            // value.
            if (caster == null || target == null) return false;

            // A caster aiming at itself is never hostile.
            if (caster.m_20148_().equals(target.m_20148_())) return true;

            // The first ownership test reads the target's OWNER_UUID string; an empty string means
            // no owner is recorded and moves to the next test.
            String ownerUuidStr = safeGetString(target, "OWNER_UUID", "");
            if (!ownerUuidStr.isEmpty()) {
                // A direct string match avoids the level lookup. Otherwise the string is parsed
                // and resolved in the level, and a malformed string lands in the catch.
                if (caster.m_20148_().toString().equals(ownerUuidStr)) return true;
                try {
                    Entity owner = level.m_8791_(java.util.UUID.fromString(ownerUuidStr));
                    if (owner != null && owner.m_20148_().equals(caster.m_20148_())) return true;
                } catch (Throwable ignored) {
                    // owner UUID 파싱 실패는 치명적이지 않음. 다음 판정으로 계속 진행.
                }
            }

            // Covers OwnableEntity targets whose owner id comes from the interface rather than
            // from persistent data.
            if (target instanceof OwnableEntity ownable) {
                try {
                    java.util.UUID ownerUUID = ownable.m_21805_();
                    if (ownerUUID != null && ownerUUID.equals(caster.m_20148_())) return true;
                } catch (Throwable ignored) {
                    // owner UUID 해석 실패는 치명적이지 않음. 다음 판정으로 계속 진행.
                }
            }

            try {
                // Equal friend_num makes the pair allies only when both are non-zero: 2 and 2 are
                // allied, 0 and 0 are not.
                double a = safeGetDouble(caster, "friend_num", 0);
                double b = safeGetDouble(target, "friend_num", 0);
                if (a != 0 && b != 0 && Double.compare(a, b) == 0) return true;
            } catch (Throwable ignored) {
                // friend_num 추출 실패는 무시하고 팀 판정으로 진행.
            }

            // The team test runs only for player pairs. A caster with no team never counts the
            // target as allied, even a target also without a team, which is why teamA is checked
            // for null before the identity comparison.
            if (caster instanceof Player cp && target instanceof Player tp) {
                try {
                    Team teamA = cp.m_5647_();
                    Team teamB = tp.m_5647_();
                    if (teamA == null) return false;
                    return teamA == teamB;
                } catch (Throwable ignored) {
                    return false;
                }
            }

            // If every test fails, the target stays hostile.
            return false;
        }

        /* =====================================================================
         * 3) 도메인 전개 번호 추출
         * ===================================================================== */

        public static double getDomainNumber(Entity attacker) {
            // skill_domain takes precedence, and select is read only when skill_domain is 0 or
            // negative. Example: skill_domain 0 and select 7 return 7.
            if (attacker == null) return 0;
            double val = safeGetDouble(attacker, "skill_domain", 0);
            return val > 0 ? val : safeGetDouble(attacker, "select", 0);
        }

        /**
         * The attacking entity is tried first, and the root owner only when the attacker yields 0
         * or less.
         */
        public static double getDomainNumber(Entity entity, Entity rootOwner) {
            double num = getDomainNumber(entity);
            return num > 0 ? num : getDomainNumber(rootOwner);
        }

        /* =====================================================================
         * 4) 도메인 자동 공격 여부
         * ===================================================================== */

        public static boolean isDomainAutoAttack(Entity entity, Entity rootOwner) {
            // DomainAttack on either the attacking entity or its root owner marks an auto attack;
            // a null on one side just reads false.
            return safeGetBoolean(entity, "DomainAttack", false)
                    || safeGetBoolean(rootOwner, "DomainAttack", false);
        }

        // 스쿠나 복마어주자(스킬 105/106) 도메인 자동 공격 여부
        public static boolean isSukunaMalevolentShrineAutoAttack(Entity entity, Entity rootOwner) {
            // 1. 루트 오너가 도메인 전개 이펙트를 가지고 있는지 검사
            if (!hasDomainExpansionEffect(rootOwner)) return false;

            // 2. 도메인 자동 공격 중인지 검사
            if (!isDomainAutoAttack(entity, rootOwner)) return false;

            // 3. 스킬 번호가 105/106인지 검사 (entity → root 순서)
            double skill = getSkillNumber(entity);
            // Compared exactly with Double.compare, so a stored 105.0 or 106.0 passes and 105.5
            // does not.
            if (Double.compare(skill, 105) == 0 || Double.compare(skill, 106) == 0) return true;

            // Falls back to the root owner, so an attacker with skill 0 still passes when its root
            // owner holds 106. The effect test above looks only at the root owner.
            skill = getSkillNumber(rootOwner);
            return Double.compare(skill, 105) == 0 || Double.compare(skill, 106) == 0;
        }

        /* =====================================================================
         * 4.5) 스킬 번호 추출
         * ===================================================================== */

        public static double getSkillNumber(Entity attacker) {
            // A null entity returns 0, which matches neither 105 nor 106.
            return safeGetDouble(attacker, "skill", 0);
        }

        /* =====================================================================
         * 5) 도메인 전개 효과 여부
         * ===================================================================== */

        public static boolean hasDomainExpansionEffect(Entity entity) {
            // Non-living entities, including a null owner, never count as having the effect.
            if (entity instanceof LivingEntity living) {
                try {
                    // The effect is fetched from the host's registry object on each call; a null
                    // result or a throwable from get() yields false.
                    MobEffect domain = JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
                    return domain != null && living.m_21023_(domain);
                } catch (Throwable t) {
                    DordaLinConstants.LOGGER.debug("hasDomainExpansionEffect: check failed", t);
                    return false;
                }
            }
            return false;
        }

        /* =====================================================================
         * 6) 개방 영역 검사
         * ===================================================================== */

        public static boolean isOpenBarrierAutoAttack(Entity entity, Entity rootOwner) {
            // Needs both the auto-attack flag and an open-barrier root owner; the attacking
            // entity's own effects are not consulted.
            return isDomainAutoAttack(entity, rootOwner) && isOpenBarrierDomain(rootOwner);
        }

        /**
         * An owner counts as open barrier when its DOMAIN_EXPANSION instance reports an m_19564_
         * value above 0, or else when persistent cnt2 is above 0. A failed effect lookup is logged
         * and still falls back to cnt2.
         */
        public static boolean isOpenBarrierDomain(Entity owner) {
            if (owner instanceof LivingEntity living) {
                try {
                    MobEffect domain = JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
                    if (domain != null) {
                        MobEffectInstance inst = living.m_21124_(domain);
                        if (inst != null && inst.m_19564_() > 0) return true;
                    }
                } catch (Throwable t) {
                    DordaLinConstants.LOGGER.debug("isOpenBarrierDomain: effect check failed", t);
                }
                return safeGetDouble(owner, "cnt2", 0) > 0;
            }
            return false;
        }

        /* =====================================================================
         * ✅ 겹침 공간에서 도메인 자동 공격 해제 판정
         * ===================================================================== */

        public static boolean shouldSuppressAutoAttackInOverlap(
                ServerLevel level,
                Entity rootOwner,
                Entity attacker,
                Entity target) {

            // Any null input turns off overlap suppression.
            if (level == null || rootOwner == null || attacker == null || target == null) return false;

            // 자동 도메인 공격이 아니면 여기서는 관여하지 않음
            if (!isDomainAutoAttack(attacker, rootOwner)) return false;

            // 시전자 도메인 충돌 중인지 확인
            if (!isDomainClashActive(rootOwner)) return false;

            // The base radius comes from the mod config; zero or a negative value turns the
            // overlap check off entirely.
            double baseRadius = DordaLinConfigs.getDomainExpansionRadius();
            if (baseRadius <= 0) return false;

            // The target's position is used for every distance test below, against each domain's
            // center.
            Vec3 targetPos = target.m_20182_();

            // 기본 가드: 타겟이 시전자 도메인 범위 안인지
            double rootRadius = getDomainRadius(rootOwner, baseRadius);
            // A target outside the caster's own domain is not in an overlap and keeps the host
            // behavior.
            if (!isWithinDomain(targetPos, rootOwner, rootRadius)) return false;

            // ✅ 다른 시전자 도메인(충돌 중) 안에도 포함되면 → overlap 확정 → 즉시 해제
            // 최대 반경 × 6.0 범위를 스캔
            double maxRadius = Math.max(rootRadius, baseRadius) * 6.0;

            // Example: config radius 16 and caster Range 20 give rootRadius 10, so maxRadius is
            // max(10, 16) × 6 = 96 and the box reaches 96 blocks from the target on each axis.
            // Only entities positioned inside the box are considered, even though the test below
            // uses each one's domain center.
            AABB searchBox = new AABB(targetPos, targetPos).m_82400_(maxRadius);
            List<LivingEntity> others = level.m_45976_(LivingEntity.class, searchBox);

            for (LivingEntity other : others) {
                // An identity comparison skips the caster; the team check below also skips
                // entities with the same m_20148_ value.
                if (other == rootOwner) continue;

                // 도메인 전개 효과를 가진 시전자인지 확인
                if (!hasDomainExpansionEffect(other)) continue;

                // ✅ 다른 시전자도 충돌 중일 때만 overlap 취급
                if (!isDomainClashActive(other)) continue;

                // 같은 팀(friend_num 또는 동일 UUID) 도메인은 overlap으로 보지 않음
                if (isSameDomainTeam(rootOwner, other)) continue;

                // Each other domain's radius comes from its own Range and open-barrier state, with
                // the config value as the fallback.
                double otherRadius = getDomainRadius(other, baseRadius);
                if (isWithinDomain(targetPos, other, otherRadius)) {
                    // The first matching domain ends the scan, so the order of the list does not
                    // change the result.
                    return true; // overlap → 즉시 해제
                }
            }

            return false;
        }

        /**
         * A clash is active when Failed reads true and Cover reads false. A null owner reads
         * Failed as false, so there is no clash.
         */
        public static boolean isDomainClashActive(Entity owner) {
            try {
                boolean clash = safeGetBoolean(owner, "Failed", false);
                boolean cover = safeGetBoolean(owner, "Cover", true);
                return clash && !cover;
            } catch (Throwable t) {
                return false;
            }
        }

        /**
         * When both friend_num values are non-zero, equality decides. Otherwise the pair is the
         * same team only if their m_20148_ values match. Example: 4 and 4 are the same team, while
         * 4 and 0 fall back to comparing ids.
         */
        public static boolean isSameDomainTeam(Entity a, Entity b) {
            if (a == null || b == null) return false;
            double fa = safeGetDouble(a, "friend_num", 0);
            double fb = safeGetDouble(b, "friend_num", 0);
            if (fa != 0 && fb != 0) return Double.compare(fa, fb) == 0;
            return a.m_20148_().equals(b.m_20148_());
        }

        /**
         * 도메인 반경 계산 (개방 영역이면 3배)
         */
        public static double getDomainRadius(Entity owner, double baseRadius) {
            // A null owner keeps the base radius.
            if (owner == null) return baseRadius;
            try {
                // A stored Range is treated as a diameter: Range 20 gives 10, or 30 for an open
                // barrier.
                if (hasDomainExpansionEffect(owner)) {
                    double range = safeGetDouble(owner, "Range", 0);
                    if (range > 0) {
                        double radius = range / 2.0;
                        return isOpenBarrierDomain(owner) ? radius * 3.0 : radius;
                    }
                }

                // Without a usable Range, OpenBarrierDomainAutoAttackRange may already enlarge the
                // radius. Any result that differs from the base is returned as is, so the ×3 below
                // is not applied on top of it.
                double expanded = OpenBarrierDomainAutoAttackRange.expandRadiusIfOpenBarrier(baseRadius, owner);
                if (Double.compare(expanded, baseRadius) != 0) return expanded;
                // Example: if the helper leaves base 16 unchanged, the result is 48 for an open
                // barrier and 16 otherwise.
                return isOpenBarrierDomain(owner) ? baseRadius * 3.0 : baseRadius;
            } catch (Throwable ignored) {
                // Any throwable, including one from the range helper, yields the unscaled base
                // radius.
                return baseRadius;
            }
        }

        /**
         * 위치가 도메인 구체 범위 안에 있는지 검사
         */
        public static boolean isWithinDomain(Vec3 targetPos, Entity owner, double radius) {
            // A non-positive radius means no domain, so nothing is inside.
            if (owner == null || targetPos == null || radius <= 0) return false;
            Vec3 center = getDomainCenter(owner);
            double dx = center.f_82479_ - targetPos.f_82479_;
            double dy = center.f_82480_ - targetPos.f_82480_;
            double dz = center.f_82481_ - targetPos.f_82481_;
            // Squared distances avoid a square root, and points on the boundary count as inside.
            // Example: center (0, 64, 0), target (3, 68, 0), radius 5: 9 + 16 = 25 ≤ 25, so the
            // target is inside.
            return (dx * dx + dy * dy + dz * dz) <= (radius * radius);
        }

        /**
         * 도메인 중심 좌표 추출 (저장된 도메인 좌표 우선)
         */
        public static Vec3 getDomainCenter(Entity owner) {
            // isWithinDomain rejects null owners first, so this branch is not reached from there.
            if (owner == null) return Vec3.f_82478_;
            try {
                CompoundTag tag = owner.getPersistentData();
                // All three of x_pos_doma, y_pos_doma and z_pos_doma must exist. If any is
                // missing, or the read fails, the owner's current position is used instead.
                if (tag.m_128441_("x_pos_doma") && tag.m_128441_("y_pos_doma") && tag.m_128441_("z_pos_doma")) {
                    return new Vec3(tag.m_128459_("x_pos_doma"), tag.m_128459_("y_pos_doma"), tag.m_128459_("z_pos_doma"));
                }
            } catch (Throwable ignored) {
            }
            return owner.m_20182_();
        }

        /**
         * 대상 위치(발/눈)에 barrier 태그 블록이 있는지 확인
         */
        public static boolean isProtectedByBarrier(LevelAccessor world, Entity target) {
            if (world == null || target == null) return false;
            // Two block positions in the target's column are tested: one at its feet height and
            // one at its eye height.
            BlockPos pos = BlockPos.m_274561_(target.m_20185_(), target.m_20186_(), target.m_20189_());
            BlockPos posEye = BlockPos.m_274561_(target.m_20185_(), target.m_20188_(), target.m_20189_());
            try {
                // The jujutsucraft:barrier tag key is created on each call; a matching block at
                // either position protects the target.
                TagKey<Block> tag = BlockTags.create(ResourceLocation.fromNamespaceAndPath("jujutsucraft", "barrier"));
                return world.m_8055_(pos).m_204336_(tag) || world.m_8055_(posEye).m_204336_(tag);
            } catch (Throwable t) {
                DordaLinConstants.LOGGER.debug("isProtectedByBarrier: check failed", t);
                return false;
            }
        }

        /**
         * 루트 오너 탐색 (최대 100회 — 순환참조 방어)
         */
        public static Entity resolveRootOwner(ServerLevel level, Entity entity) {
            // Null inputs return the entity unchanged, which may be null.
            if (level == null || entity == null) return entity;
            Entity current = entity;
            // Capped at 100 hops, so a cycle between distinct entities ends with whichever entity
            // the walk reached last. Example: A owned by B owned by C, where C has no OWNER_UUID,
            // returns C after three reads.
            for (int i = 0; i < 100; i++) {
                String ownerStr = safeGetString(current, "OWNER_UUID", "");
                if (ownerStr == null || ownerStr.isEmpty()) return current;
                try {
                    java.util.UUID ownerUuid = java.util.UUID.fromString(ownerStr);
                    Entity next = level.m_8791_(ownerUuid);
                    // An owner not found in this level, or an entity that names itself as owner,
                    // stops the walk at the current entity.
                    if (next == null || next == current) return current;
                    current = next;
                } catch (Throwable t) {
                    // A malformed UUID string stops the walk at the last entity that was resolved.
                    DordaLinConstants.LOGGER.debug("resolveRootOwner: entity lookup failed", t);
                    return current;
                }
            }
            return current;
        }
    }
}
