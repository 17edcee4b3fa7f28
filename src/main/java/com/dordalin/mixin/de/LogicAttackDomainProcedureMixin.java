/*
 * Decides, before the host domain-attack procedure runs, whether a domain attack on one target is
 * forced to miss, forced to hit, or left to the host. The injected handler runs a fixed chain of
 * checks. These cover full-physical-gifted immunity, barrier-block protection from open-barrier
 * auto attacks, suppression inside overlapping clashing domains, Mahoraga against domain entities,
 * and selective targeting for casters who hold an advancement. The first check that sets a return
 * value ends the chain, and a check that throws is logged at debug level before the next one runs.
 * Most checks first resolve the caster by following OWNER_UUID links, then read flags, numbers and
 * domain centres from persistent data.
 */
package com.dordalin.mixin.de;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.constant.DordaLinConstants;
import com.dordalin.saveddata.AttackTargetSavedData;
import com.dordalin.util.GiftedHelpers;
import com.dordalin.util.OpenBarrierDomainAutoAttackRange;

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
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = LogicAttackDomainProcedure.class, priority = 900)
public class LogicAttackDomainProcedureMixin {

    /**
     * Injected at HEAD and cancellable, so cir.setReturnValue both supplies the boolean result and
     * cancels execute. Leaving it unset lets the host procedure decide normally; entity is the
     * attacker and entityiterator the candidate target.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jja$deSurehitExemption(LevelAccessor world, Entity entity, Entity entityiterator, CallbackInfoReturnable<Boolean> cir) {
        try {
            // On a non-server level every check is skipped and the host result stands.
            if (!(world instanceof ServerLevel level)) return;
            // 全身フィジカルギフテッドは、宿儺の伏魔御廚子の自動攻撃（skill 105/106）以外の必中を受けない
            try {
                if (entityiterator instanceof LivingEntity livingTarget
                        && GiftedHelpers.isFullPhysicalGifted(livingTarget)) {
                    // A gifted target is hit only when the root owner holds the domain-expansion
                    // effect, the attack is flagged DomainAttack, and skill is 105 or 106 on the
                    // attacker or the root; everything else misses.
                    Entity rootOwner = resolveRootOwner(level, entity);
                    if (!isSukunaMalevolentShrineAutoAttack(entity, rootOwner)) {
                        cir.setReturnValue(false);
                        return;
                    }
                }
            } catch (Throwable t) {
                DordaLinConstants.LOGGER.debug("deSurehitExemption: full physical gifted check failed", t);
            }
            // 開放結界の自動攻撃は、バリアブロック内にいる対象には当たらない
            try {
                // An open-barrier auto attack misses any target whose feet or eye block carries
                // the barrier tag.
                Entity rootOwner = resolveRootOwner(level, entity);
                if (isOpenBarrierAutoAttack(entity, rootOwner)
                        && isProtectedByBarrier(world, entityiterator)) {
                    cir.setReturnValue(false);
                    return;
                }
            }
            catch (Throwable t) {
                DordaLinConstants.LOGGER.debug("deSurehitExemption: barrier protection check failed", t);
            }
            // Auto-domain attacks of a clashing domain must stop affecting targets inside overlapping domains.
            try {
                // Only the caster's own auto attacks are cut here; the target still takes whatever
                // the host decides for non-auto attacks.
                Entity rootOwner = resolveRootOwner(level, entity);
                if (shouldSuppressAutoAttackInOverlap(level, rootOwner, entity, entityiterator)) {
                    cir.setReturnValue(false);
                    return;
                }
            }
            catch (Throwable t) {
                DordaLinConstants.LOGGER.debug("deSurehitExemption: overlap suppression check failed", t);
            }
            // マハの特殊ケース: friend_num が一致しない領域展開エンティティには必ず命中させる
            try {
                // Hit is forced unless both friend_num values are non-zero and equal; equal values
                // fall through to the selective-targeting check.
                if (entity instanceof EightHandledSwrodDivergentSilaDivineGeneralMahoragaEntity
                        && entityiterator instanceof DomainExpansionEntityEntity) {
                    double attackerFriend = safeGetDouble(entity, "friend_num", 0);
                    double targetFriend = safeGetDouble(entityiterator, "friend_num", 0);
                    if (attackerFriend == 0 || targetFriend == 0 || Double.compare(attackerFriend, targetFriend) != 0) {
                        cir.setReturnValue(true);
                        return;
                    }
                }
            } catch (Throwable t) {
                DordaLinConstants.LOGGER.debug("deSurehitExemption: mahoraga check failed", t);
            }
            // de_selective_surehit 進捗を持つプレイヤーの領域に対するターゲット制御
            //   - プレイヤーターゲット → ターゲット指定されていなければ領域効果を排除
            //   - 術者の味方 → 領域効果を排除
            //   - それ以外 → 通常の必中挙動のまま
            try {
                // From here on a bare return exits the whole handler, so a caster who is not a
                // server player or lacks the advancement leaves the result to the host.
                Entity rootOwner = resolveRootOwner((ServerLevel) world, entity);
                if (!(rootOwner instanceof ServerPlayer sp)) return;
                if (!hasSelectiveSurehitAdvancement(sp)) return;
                // プレイヤーターゲット: ターゲット指定されていれば通常の必中扱い
                if (entityiterator instanceof Player) {
                    // Player targets consult the level's saved target list keyed by caster and
                    // target ids: untargeted players are exempted, while targeted players fall
                    // through to the host's normal hit.
                    boolean isTargeted = AttackTargetSavedData.get((ServerLevel) world)
                            .isTargetedBy(sp.m_20148_(), entityiterator.m_20148_());
                    if (!isTargeted) {
                        cir.setReturnValue(false);
                        return;
                    }
                    // ターゲット指定されているなら何もせずフォールバック（通常の必中）
                    return;
                }
                // 敵対対象なら通常の必中挙動のまま
                if (!isNotHostileToCaster((ServerLevel) world, rootOwner, entityiterator)) return;
                // 味方の場合: 領域効果を排除する
                cir.setReturnValue(false);
            } catch (Throwable t) {
                DordaLinConstants.LOGGER.debug("deSurehitExemption: advancement/target-list check failed", t);
            }
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("deSurehitExemption: fallback to host behavior", t);
        }
    }

    // --- Helper methods ---
    private static double safeGetDouble(Entity e, String key, double def) {
        if (e == null) return def;
        try {
            return e.getPersistentData().m_128459_(key);
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("safeGetDouble: key=" + key + " read failed", t);
            return def;
        }
    }

    private static boolean safeGetBoolean(Entity e, String key, boolean def) {
        if (e == null) return def;
        try {
            return e.getPersistentData().m_128471_(key);
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("safeGetBoolean: key=" + key + " read failed", t);
            return def;
        }
    }

    /**
     * Callers pass "" as the default and test isEmpty, so a failed read behaves like an entity
     * with no owner.
     */
    private static String safeGetString(Entity e, String key, String def) {
        if (e == null) return def;
        try {
            return e.getPersistentData().m_128461_(key);
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("safeGetString: key=" + key + " read failed", t);
            return def;
        }
    }

    /**
     * Looks up dordalin:de_selective_surehit through the server's advancement list and returns the
     * flag from the player's progress record for it. A missing server, a missing advancement or
     * any exception gives false, which turns selective targeting off.
     */
    private static boolean hasSelectiveSurehitAdvancement(ServerPlayer sp) {
        try {
            MinecraftServer server = sp.m_20194_();
            if (server == null) return false;
            Advancement adv = server.m_129889_().m_136041_(
                ResourceLocation.fromNamespaceAndPath("dordalin", "de_selective_surehit"));
            return adv != null && sp.m_8960_().m_135996_(adv).m_8193_();
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("hasSelectiveSurehitAdvancement: check failed", t);
            return false;
        }
    }

    // 術者本人・術者の所有物・同じ friend_num・同じチームのプレイヤーを味方とみなす
    private static boolean isNotHostileToCaster(ServerLevel level, Entity caster, Entity target) {
        // Checks run in order of cost, and the first match returns true: same id, then owner
        // string, then resolved owner, then OwnableEntity owner, then friend_num, then team.
        if (caster == null || target == null) return false;
        if (caster.m_20148_().equals(target.m_20148_())) return true;

        // Only the target's direct owner is compared, not the full chain. The lookup by parsed
        // UUID catches a stored string that differs only in letter case from the caster's UUID
        // text.
        String ownerUuidStr = safeGetString(target, "OWNER_UUID", "");
        if (!ownerUuidStr.isEmpty()) {
            if (caster.m_20148_().toString().equals(ownerUuidStr)) return true;
            try {
                Entity owner = level.m_8791_(UUID.fromString(ownerUuidStr));
                if (owner != null && owner.m_20148_().equals(caster.m_20148_())) return true;
            } catch (Throwable ignored) {}
        }

        if (target instanceof OwnableEntity ownable) {
            try {
                UUID ownerUUID = ownable.m_21805_();
                if (ownerUUID != null && ownerUUID.equals(caster.m_20148_())) return true;
            } catch (Throwable ignored) {}
        }

        try {
            double casterFriend = safeGetDouble(caster, "friend_num", 0);
            double targetFriend = safeGetDouble(target, "friend_num", 0);
            // Example: caster 3.0 and target 3.0 counts as an ally, but 0 and 0 does not, because
            // zero means no group.
            if (casterFriend != 0 && targetFriend != 0
                    && Double.compare(casterFriend, targetFriend) == 0) return true;
        } catch (Throwable ignored) {}

        if (caster instanceof Player cp && target instanceof Player tp) {
            try {
                Team teamA = cp.m_5647_();
                Team teamB = tp.m_5647_();
                // Teams are compared by identity, so two players with no team are never allies
                // through this step.
                if (teamA != null && teamA == teamB) return true;
            } catch (Throwable ignored) {}
        }

        return false;
    }

    private static double getDomainNumber(Entity attacker) {
        if (attacker == null) return 0;

        double val = safeGetDouble(attacker, "skill_domain", 0);
        if (val > 0) {
            return val;
        }

        return safeGetDouble(attacker, "select", 0);
    }

    private static double getDomainNumber(Entity entity, Entity rootOwner) {
        double num = getDomainNumber(entity);
        if (num > 0) return num;
        return getDomainNumber(rootOwner);
    }

    private static boolean isDomainAutoAttack(Entity entity, Entity rootOwner) {
        return safeGetBoolean(entity, "DomainAttack", false)
                || safeGetBoolean(rootOwner, "DomainAttack", false);
    }

    /**
     * The attacker's skill is tried first, then the root's. For example, attacker skill 0 with
     * root skill 106 still returns true.
     */
    private static boolean isSukunaMalevolentShrineAutoAttack(Entity entity, Entity rootOwner) {
        if (!hasDomainExpansionEffect(rootOwner)) return false;
        if (!isDomainAutoAttack(entity, rootOwner)) return false;

        double skill = getSkillNumber(entity);
        if (Double.compare(skill, 105.0d) == 0 || Double.compare(skill, 106.0d) == 0) return true;

        skill = getSkillNumber(rootOwner);
        return Double.compare(skill, 105.0d) == 0 || Double.compare(skill, 106.0d) == 0;
    }

    private static double getSkillNumber(Entity attacker) {
        return safeGetDouble(attacker, "skill", 0.0d);
    }

    private static boolean hasDomainExpansionEffect(Entity entity) {
        if (!(entity instanceof LivingEntity living)) return false;
        try {
            MobEffect domain = JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
            return domain != null && living.m_21023_(domain);
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("hasDomainExpansionEffect: check failed", t);
            return false;
        }
    }

    /**
     * 開放結界の自動攻撃かどうか判定する。
     * 攻撃エンティティまたはRootが DomainAttack で、Rootのドメインが開放結界（効果Lv>0 または cnt2>0）の場合にtrue。
     */
    private static boolean isOpenBarrierAutoAttack(Entity entity, Entity rootOwner) {
        if (!isDomainAutoAttack(entity, rootOwner)) return false;
        return isOpenBarrierDomain(rootOwner);
    }

    /**
     * A domain-effect amplifier above 0 decides first; cnt2 > 0 is the fallback. For example,
     * amplifier 0 with cnt2 1 still counts as open.
     */
    private static boolean isOpenBarrierDomain(Entity owner) {
        if (!(owner instanceof LivingEntity living)) return false;
        try {
            MobEffect domain = JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
            if (domain != null) {
                MobEffectInstance inst = living.m_21124_(domain);
                if (inst != null && inst.m_19564_() > 0) return true;
            }
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("isOpenBarrierDomain: effect check failed", t);
        }
        return safeGetDouble(owner, "cnt2", 0.0) > 0.0;
    }

    /**
     * Requires a domain auto attack, an active clash on the root, a positive configured radius and
     * the target inside the root's domain sphere. It then scans living entities in a cube around
     * the target whose half-width is six times the larger of the root and base radii. It returns
     * true if any other clashing domain owner from a different team also encloses the target; base
     * 16 with root radius 24 gives a 144-block half-width.
     */
    private static boolean shouldSuppressAutoAttackInOverlap(
            ServerLevel level,
            Entity rootOwner,
            Entity attacker,
            Entity target) {
        if (level == null || rootOwner == null || attacker == null || target == null) return false;

        if (!isDomainAutoAttack(attacker, rootOwner)) return false;
        if (!isDomainClashActive(rootOwner)) return false;

        double baseRadius = DordaLinConfigs.getDomainExpansionRadius();
        if (baseRadius <= 0.0) return false;

        Vec3 targetPos = target.m_20182_();
        double rootRadius = getDomainRadius(rootOwner, baseRadius);
        if (!isWithinDomain(targetPos, rootOwner, rootRadius)) return false;

        // The factor of six keeps the search box wide enough to reach other domains whose centre
        // lies far from the target but whose radius still covers it.
        double maxRadius = Math.max(rootRadius, baseRadius) * 6.0;
        AABB searchBox = new AABB(targetPos, targetPos).m_82400_(maxRadius);

        for (LivingEntity other : level.m_45976_(LivingEntity.class, searchBox)) {
            if (other == rootOwner) continue;
            if (!hasDomainExpansionEffect(other)) continue;
            if (!isDomainClashActive(other)) continue;
            if (isSameDomainTeam(rootOwner, other)) continue;
            double otherRadius = getDomainRadius(other, baseRadius);
            if (isWithinDomain(targetPos, other, otherRadius)) return true;
        }
        return false;
    }

    private static boolean isDomainClashActive(Entity owner) {
        try {
            // Cover defaults to true, so a Cover read that throws counts as covered and the clash
            // is treated as inactive.
            return safeGetBoolean(owner, "Failed", false)
                    && !safeGetBoolean(owner, "Cover", true);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * friend_num decides when both values are non-zero. Otherwise only the same id matches, so two
     * distinct entities where either value is zero are on different teams.
     */
    private static boolean isSameDomainTeam(Entity a, Entity b) {
        if (a == null || b == null) return false;

        double aFriend = safeGetDouble(a, "friend_num", 0);
        double bFriend = safeGetDouble(b, "friend_num", 0);
        if (aFriend != 0 && bFriend != 0) {
            return Double.compare(aFriend, bFriend) == 0;
        }

        return a.m_20148_().equals(b.m_20148_());
    }

    /**
     * With the domain effect and Range > 0 the radius is Range / 2, tripled for an open barrier,
     * so Range 20 gives 10 or 30. Otherwise the helper's expanded radius wins if it differs from
     * base, then base tripled for an open barrier, then base alone; any exception gives base.
     */
    private static double getDomainRadius(Entity owner, double baseRadius) {
        if (owner == null) return baseRadius;
        try {
            if (hasDomainExpansionEffect(owner)) {
                double range = safeGetDouble(owner, "Range", 0.0);
                if (range > 0.0) {
                    double radius = range / 2.0;
                    if (isOpenBarrierDomain(owner)) {
                        radius *= 3.0;
                    }
                    return radius;
                }
            }
            double expanded = OpenBarrierDomainAutoAttackRange.expandRadiusIfOpenBarrier(baseRadius, owner);
            if (Double.compare(expanded, baseRadius) != 0) return expanded;

            if (isOpenBarrierDomain(owner)) {
                return baseRadius * 3.0;
            }
        } catch (Throwable ignored) {
            return baseRadius;
        }
        return baseRadius;
    }

    /**
     * Compares squared distance against squared radius, so no square root is needed and a point
     * exactly on the surface counts as inside.
     */
    private static boolean isWithinDomain(Vec3 targetPos, Entity owner, double radius) {
        if (owner == null || targetPos == null || radius <= 0.0) return false;
        Vec3 center = getDomainCenter(owner);
        double dx = center.f_82479_ - targetPos.f_82479_;
        double dy = center.f_82480_ - targetPos.f_82480_;
        double dz = center.f_82481_ - targetPos.f_82481_;
        return dx * dx + dy * dy + dz * dz <= radius * radius;
    }

    /**
     * The stored domain centre is used only when all three coordinate keys exist. Otherwise the
     * owner's current position is used, so a domain whose owner walks away follows the owner.
     */
    private static Vec3 getDomainCenter(Entity owner) {
        if (owner == null) return Vec3.f_82478_;
        try {
            CompoundTag tag = owner.getPersistentData();
            if (tag.m_128441_("x_pos_doma") && tag.m_128441_("y_pos_doma") && tag.m_128441_("z_pos_doma")) {
                return new Vec3(tag.m_128459_("x_pos_doma"),
                        tag.m_128459_("y_pos_doma"),
                        tag.m_128459_("z_pos_doma"));
            }
        } catch (Throwable ignored) {}
        return owner.m_20182_();
    }

    /**
     * ターゲットの位置がバリア（jujutsucraft:barrier）ブロック内にあるか判定する。
     */
    private static boolean isProtectedByBarrier(LevelAccessor world, Entity target) {
        // Testing both the feet block and the eye-height block lets a target standing partly
        // inside a barrier wall count as protected.
        if (world == null || target == null) return false;
        BlockPos pos = BlockPos.m_274561_(target.m_20185_(), target.m_20186_(), target.m_20189_());
        BlockPos posEye = BlockPos.m_274561_(target.m_20185_(), target.m_20188_(), target.m_20189_());
        try {
            TagKey<Block> tag =
                BlockTags.create(
                    ResourceLocation.fromNamespaceAndPath("jujutsucraft", "barrier"));
            return world.m_8055_(pos).m_204336_(tag)
                || world.m_8055_(posEye).m_204336_(tag);
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("isProtectedByBarrier: check failed", t);
            return false;
        }
    }

    /**
     * エンティティの OWNER_UUID チェーンを最大100段までたどり、最上位の所有者を返す。
     */
    private static Entity resolveRootOwner(ServerLevel level, Entity entity) {
        if (level == null || entity == null) return entity;
        Entity current = entity;
        for (int i = 0; i < 100; i++) {
            String ownerStr = safeGetString(current, "OWNER_UUID", "");
            // The walk stops on an empty owner string, an unparsable UUID, an owner not loaded in
            // this level, or an entity that owns itself. The 100-step cap ends longer cycles such
            // as A→B→A. An entity with no owner returns itself, and a shikigami owned by a player
            // returns the player after one step.
            if (ownerStr == null || ownerStr.isEmpty()) break;
            try {
                UUID ownerUuid = UUID.fromString(ownerStr);
                Entity next = level.m_8791_(ownerUuid);
                if (next == null || next == current) break;
                current = next;
            } catch (Throwable t) {
                DordaLinConstants.LOGGER.debug("resolveRootOwner: entity lookup failed", t);
                break;
            }
        }
        return current;
    }
}
