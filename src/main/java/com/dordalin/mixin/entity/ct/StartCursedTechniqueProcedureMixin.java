/*
 * Hooks the jujutsucraft technique-start procedure at its head, at its returns, and at several
 * calls and field writes inside it. At the head it rewrites the cooldown stored on
 * copied-technique items. It also cancels the start when a restriction, missing human stock or an
 * unaffordable CE cost applies, and it reroutes a set of technique and skill pairs to addon
 * services instead of the host logic. Inside the procedure it shortens cooldown effects under ZONE
 * and screens advancement awards through the nested hook service, which does the work for the thin
 * private wrappers. A thread-local holds the triggering entity for one call, and every cancelling
 * branch clears it itself, because a cancel at the head skips the return hook.
 */
package com.dordalin.mixin.entity.ct;

import com.dordalin.entity.ct.GojoSixEyesService;
import com.dordalin.entity.ct.HollowPurpleSeedService;
import com.dordalin.entity.ct.TechniqueRestrictionService;
import com.dordalin.entity.mahito.HumanStockService;
import com.dordalin.entity.technique.GojoTeleportTechniqueService;
import com.dordalin.entity.technique.KashimoNyoiRecallTechniqueService;
import com.dordalin.entity.technique.MahitoCollectionTechniqueService;
import com.dordalin.entity.technique.MiguelBackstepTechniqueService;
import com.dordalin.entity.technique.NobaraNailRefillTechniqueService;
import com.dordalin.entity.technique.YagaDollTechniqueService;
import com.dordalin.entity.technique.YorozuBulletTechniqueService;
import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.system.init.DordaLinGameRules;
import com.dordalin.system.util.JujutsuUpgradeDifficultyGameRuleAccessor;
import com.dordalin.system.util.PlayerPersistentData;
import com.jujutsutweaks.event.advancement.TechniqueMasteryModeService;
import com.jujutsutweaks.system.util.HostPredicates;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.LogicStartPassiveProcedure;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.mcreator.jujutsucraft.procedures.StartCursedTechniqueProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 메인 모드의 테크닉 시작 로직(StartCursedTechniqueProcedure)에 개입하는 믹스인.
 * <p>
 * 다음 책임을 수행한다:
 * 1) 복사된 술식 아이템의 쿨다운 비용 조정
 * 2) 제한사항(TechniqueRestrictionService), 인간 스톡, CE 비용 검사 및 차단 메시지 처리
 * 3) 애드온 고유 패시브 테크닉 연동
 * 4) 테크닉 관련 업적 부여 리다이렉트
 * 5) ZONE 효과에 따른 쿨다운 단축
 */
@Mixin(value = StartCursedTechniqueProcedure.class, priority = 1000)
public class StartCursedTechniqueProcedureMixin {

    // 현재 테크닉 시전을 트리거한 엔티티 레퍼런스 관리 (메서드 호출 시의 컨텍스트 유지)
    private static final ThreadLocal<Entity> CURRENT_ENTITY = new ThreadLocal<>();

    /**
     * Records the entity for the current call on this thread; the RETURN hook and each cancelling
     * branch clear it again.
     */
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$storeEntity(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        CURRENT_ENTITY.set(entity);
    }

    /**
     * Rewrites COOLDOWN_TICKS on a copied-technique stack in the main hand when the active
     * technique is exactly 5 and the stack has used_item. It always recomputes from
     * COOLDOWN_TICKS_BASE, which is saved on first use, so repeated uses don't compound the
     * reduction. Example: base 600, Six Eyes amplifier 0 and CE efficiency 1.5 give 600 × 0.1 =
     * 60, then 60 / 1.5 = 40 ticks.
     */
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$adjustCopiedTechniqueCostOnUse(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (!(entity instanceof Player p)) return;

        try {
            JujutsucraftModVariables.PlayerVariables vars = p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
            if (vars == null) return;

            // The active slot is PlayerCurseTechnique2 when SecondTechnique is set, otherwise
            // PlayerCurseTechnique; the same selection rule is used by the other hooks below.
            double tech = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
            if (Double.compare(tech, 5.0) != 0) return;

            ItemStack main = p.m_21205_(); // getMainHandItem()
            if (main == null || main.m_41619_()) return;
            if (main.m_41720_() != JujutsucraftModItems.COPIED_CURSED_TECHNIQUE.get()) return;

            CompoundTag nbt = main.m_41784_();
            if (!nbt.m_128471_("used_item")) return;
            // JJADDON_COST_ADJUSTED만 있고 COOLDOWN_TICKS_BASE가 없으면 현재 COOLDOWN_TICKS를 base로 보강
            if (nbt.m_128471_("JJADDON_COST_ADJUSTED") && !nbt.m_128441_("COOLDOWN_TICKS_BASE")) {
                double legacy = nbt.m_128459_("COOLDOWN_TICKS");
                // A zero or negative legacy value falls through. The general path then returns
                // early, because with no base saved it reads the same COOLDOWN_TICKS and fails the
                // positive check.
                if (legacy > 0) {
                    nbt.m_128347_("COOLDOWN_TICKS_BASE", legacy);
                    return; // 이미 조정됨 - base 보강만 수행
                }
            }

            // Prefers the saved base. Only on the first adjusted use does it fall back to the
            // current COOLDOWN_TICKS, which is then frozen as the base.
            double base = nbt.m_128441_("COOLDOWN_TICKS_BASE") ? nbt.m_128459_("COOLDOWN_TICKS_BASE") : nbt.m_128459_("COOLDOWN_TICKS");
            if (base <= 0) return;
            if (!nbt.m_128441_("COOLDOWN_TICKS_BASE")) {
                nbt.m_128347_("COOLDOWN_TICKS_BASE", base);
            }

            double out = base;

            // 6안 적용: (1/10)^(sixEyesLevel+1)
            try {
                MobEffect se = JujutsucraftModMobEffects.SIX_EYES.get();
                if (se != null && p.m_21023_(se)) {
                    int lv = p.m_21124_(se).m_19564_();
                    // The amplifier drives the exponent, so amplifier 0 multiplies by 0.1 and
                    // amplifier 1 by 0.01; 600 ticks become 60 or 6. A failure here skips only
                    // this factor.
                    out = out * Math.pow(0.1, lv + 1);
                }
            } catch (Throwable ignored) {}

            // CE 효율화 적용: 소모량을 효율로 나눔
            try {
                double ce = PlayerPersistentData.getCeEfficiency(p);
                // An efficiency of zero or below leaves the value unchanged, so there is never a
                // division by zero or a sign flip.
                if (ce > 0) out = out / ce;
            } catch (Throwable ignored) {}

            // Rounded, clamped at 0 and written back as a double. Any failure elsewhere in the
            // method is swallowed, and the stack keeps whatever was already written.
            nbt.m_128347_("COOLDOWN_TICKS", Math.max(0, Math.round(out)));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs only at the procedure's normal returns. A cancel from a HEAD hook never reaches it,
     * which is why each cancelling branch removes the entry itself.
     */
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jja$clearEntity(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        CURRENT_ENTITY.remove();
    }

    /**
     * Cancels the start before the host runs. The checks go in this order: human stock for
     * technique 15, the Gojo-without-Six-Eyes checks, TechniqueRestrictionService, then CE
     * affordability. On the server each block sends the jujutsu.message.dont_use message to the
     * player; on the client the start is cancelled silently. An exception escaping the outer try
     * lets the start proceed.
     */
    @Inject(method = "execute", at = @At("HEAD"), remap = false, cancellable = true)
    private static void jjaddon$blockRestrictedTechniques(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (!(entity instanceof Player p)) return;

        // isClient decides only whether a message is sent; the cancel itself happens on both
        // sides.
        boolean isClient = p.m_9236_().m_5776_();

        try {
            JujutsucraftModVariables.PlayerVariables vars = p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
            if (vars == null) return;

            // ====================================================================================
            // [특수 조건 차단] 술식 15의 인간 스톡 검사
            // ====================================================================================
            try {
                double currentTech = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
                
                // 술식 15: 선택 슬롯별 필요 인간 스톡 수
                if (Double.compare(currentTech, 15.0) == 0) {
                    // The selection is rounded before the comparisons, so 9.6 maps to slot 10 and
                    // needs 3 stock. Slots 7 to 9 need 1, and any other slot needs none and skips
                    // counting.
                    int selectedSlot = (int) Math.round(vars.PlayerSelectCurseTechnique);
                    int requiredStock = 0;
                    
                    if (selectedSlot == 7 || selectedSlot == 8 || selectedSlot == 9) requiredStock = 1;
                    else if (selectedSlot == 10) requiredStock = 3;

                    if (requiredStock > 0) {
                        // Blocks when HumanStockService reports fewer than required, e.g. 2
                        // against slot 10's 3. An exception in this check is swallowed and the
                        // later checks still run.
                        int currentHumans = HumanStockService.countHumanStock(p);
                        if (currentHumans < requiredStock) {
                            // 재료 부족 시 차단
                            if (!isClient && p instanceof ServerPlayer sp) {
                                try { sp.m_5661_(net.minecraft.network.chat.Component.m_237115_("jujutsu.message.dont_use"), true); } catch (Throwable ignored) {}
                            }
                            CURRENT_ENTITY.remove();
                            ci.cancel();
                            return;
                        }
                    }
                }
            } catch (Throwable ignored) {}

        // Gojo (6안 미보유) - 무한/보라 차단
        String selectedName = vars.PlayerSelectCurseTechniqueName;
        double selectedId = vars.PlayerSelectCurseTechnique;
        // Read again here because the earlier copy is scoped inside the stock check's try block.
        double technique = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;

        // Gojo (6안 미보유)
        // - 무한은 뇌 손상 증폭 3 이상일 때만 차단
        // - 보라는 항상 차단
        if (GojoSixEyesService.isGojoWithoutSixEyes(p)) {
            // Infinity is blocked only when both hold: technique exactly 2 with the infinity name,
            // and a BRAIN_DAMAGE amplifier of at least 3. With amplifier 2 it still starts.
            boolean shouldBlockInfinityAttempt = isNoSixEyesGojoInfinity(technique, selectedName)
                    && hasBrainDamageAmplifierAtLeast(p, 3);
            if (shouldBlockInfinityAttempt) {
                if (!isClient && p instanceof ServerPlayer sp) {
                    try {
                        sp.m_5661_(net.minecraft.network.chat.Component.m_237115_("jujutsu.message.dont_use"), true);
                    } catch (Throwable ignored) {}
                }
                CURRENT_ENTITY.remove();
                ci.cancel();
                return;
            }

            // 보라: 이름 일치 또는 술식 2의 선택 15
            boolean isPurpleTechCall = matchesTechniqueName(selectedName, "jujutsu.technique.purple")
                    || (Double.compare(technique, 2.0) == 0 && Double.compare(selectedId, 15.0) == 0);

            // For a Gojo without Six Eyes, purple is refused unconditionally. It is matched by the
            // purple name, or by technique 2 with selection 15 even under another name.
            if (isPurpleTechCall) {
                if (!isClient && p instanceof ServerPlayer sp) {
                    try {
                        sp.m_5661_(net.minecraft.network.chat.Component.m_237115_("jujutsu.message.dont_use"), true);
                    } catch (Throwable ignored) {}
                }
                CURRENT_ENTITY.remove();
                ci.cancel();
                return;
            }
        }

        // ====================================================================================
        if (TechniqueRestrictionService.shouldBlockTechnique(p, selectedName)) {
            
            // 메시지는 플레이어에게만 전송
            if (!isClient && p instanceof ServerPlayer sp) {
                try { 
                    sp.m_5661_(net.minecraft.network.chat.Component.m_237115_("jujutsu.message.dont_use"), true); 
                } catch (Throwable ignored) {}
            }
            
            CURRENT_ENTITY.remove();
            ci.cancel(); // 차단
            return;
        }

        // The affordability check runs only when p.m_7500_() is false and the
        // INNATE_CE_EFFICIENCY_TALENT rule is on. With the rule off the method returns here and no
        // CE cost blocking happens in this hook.
        if (!p.m_7500_()) {
                if (!isCeEfficiencyCheckEnabled(p)) return;
                // CE 효율화: 비용을 효율(최대 2.0)과 ZONE 배율로 나눈 값으로 CP 부족 여부를 검사
                double rawCost = vars.PlayerSelectCurseTechniqueCost;
                // 같은 틱에 이미 비용이 조정된 경우 재계산하지 않음
                boolean alreadyDeductedThisTick = false;
                try {
                    // When the stored JJA_CE_COST_ADJUSTED_TICK equals the level's current tick on
                    // the server, the raw cost is compared undivided, so one tick is never divided
                    // twice. This hook only reads the key.
                    long tick = p.getPersistentData().m_128454_("JJA_CE_COST_ADJUSTED_TICK");
                    // server-side tick gate
                    if (!p.m_9236_().m_5776_() && tick == p.m_9236_().m_46467_()) {
                        alreadyDeductedThisTick = true;
                    }
                } catch (Throwable ignored) {}
                double realCost = rawCost;
                try {
                    if (alreadyDeductedThisTick) {
                        // do not change realCost (it was already adjusted once this tick)
                    } else if (!isMaki(p) && isCeEfficiencyCheckEnabled(p)) {
                        double div = PlayerPersistentData.getCeEfficiency(p);
                        // A negative stored efficiency is treated as 1.0 before the usage bonus is
                        // added.
                        if (div < 0) div = 1.0;

                        MobEffect bs = JujutsucraftModMobEffects.SUKUNA_EFFECT.get();
                        if (bs != null && p.m_21023_(bs)) {
                            // With SUKUNA_EFFECT the divisor becomes exactly 2.0, replacing the
                            // stored efficiency instead of adding to it.
                            div = 2.0;
                        } else {
                            double number = vars.PlayerTechniqueUsedNumber;
                            int difficulty = Math.max(0, JujutsuUpgradeDifficultyGameRuleAccessor.getJujutsuUpgradeDifficulty(p.m_9236_()));
                            // The bonus is PlayerTechniqueUsedNumber over 240000 × (10 +
                            // difficulty), and the total is capped at 2.0. Example: efficiency
                            // 1.0, 1,200,000 uses and difficulty 0 give 1,200,000 / 2,400,000 =
                            // 0.5, so div = 1.5. A negative difficulty is clamped to 0.
                            double denom = 240000.0 * (10.0 + difficulty);
                            double ceEfficiencyAddedValue = denom > 0 ? (number / denom) : 0.0;
                            div = Math.min(2.0, div + ceEfficiencyAddedValue);
                        }

                        // A divisor still at or below zero, e.g. efficiency 0 with no usage bonus,
                        // is reset so the division below stays finite.
                        if (div <= 0) div = 1.0;

                        // ZONE 효과: 비용을 (1.2 + 0.1 * 증폭)으로 추가로 나눔
                        double zoneMult = 1.0;
                        MobEffect zone = JujutsucraftModMobEffects.ZONE.get();
                        if (zone != null && p.m_21023_(zone)) {
                            int amp = 0;
                            try {
                                MobEffectInstance zi = p.m_21124_(zone);
                                if (zi != null) amp = zi.m_19564_();
                            } catch (Throwable ignored) {}
                            // ZONE amplifier 0 divides by 1.2 and amplifier 2 by 1.4. A missing
                            // instance or a read failure keeps amplifier 0.
                            zoneMult = 1.2 + 0.1 * amp;
                        }

                        // Example: raw 300 with div 1.5 and ZONE amplifier 1 gives 300 / 1.5 / 1.3
                        // ≈ 153.8, rounded to 154. A failure in this block leaves realCost at the
                        // raw cost.
                        realCost = Math.round(realCost / div / zoneMult);
                    }
                } catch (Throwable ignored) {}
                double curPower = vars.PlayerCursePower;
                // Only a positive cost can block. Needing 154 with 150 curse power cancels the
                // start, while exactly 154 passes.
                if (realCost > 0 && curPower < realCost) {
                    if (!isClient && p instanceof ServerPlayer sp) {
                        try {
                            sp.m_5661_(net.minecraft.network.chat.Component.m_237115_("jujutsu.message.dont_use"), true);
                        } catch (Throwable ignored) {}
                    }
                    CURRENT_ENTITY.remove();
                    ci.cancel();
                    return;
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Replaces the host logic for specific technique and skill pairs. Gojo teleport and
     * purple-with-emitter are checked first; the remaining pairs run on the server only, and only
     * after HostPredicates allows a passive start. Each match runs its service and cancels, and
     * unmatched pairs fall through to the host.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jjaddon$handleAddonPassiveTechniques(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (!(entity instanceof Player player)) return;
        boolean isClient = player.m_9236_().m_5776_();

        JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(null);
        if (vars == null) return;

        double technique = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
        double skill = vars.PlayerSelectCurseTechnique;
        String selectedName = vars.PlayerSelectCurseTechniqueName;

        // Gojo technique 2: skill 12 or the "jja.ct.gojo_teleport" name is re-routed to the teleport charge.
        boolean isGojoTeleportByName = matchesTechniqueName(selectedName, "jja.ct.gojo_teleport");
        boolean isPurpleByName = matchesTechniqueName(selectedName, "jujutsu.technique.purple");
        boolean isGojoTeleportBySkill = Double.compare(skill, 12.0) == 0;

        // Skill 12 only counts as "Gojo teleport" when the selected technique name is NOT Purple.
        boolean isGojoTeleportCall = isGojoTeleportByName || (isGojoTeleportBySkill && !isPurpleByName);

        // On the client the teleport call is cancelled without starting the charge, so only the
        // server runs GojoTeleportTechniqueService. Technique 2 with skill 12 and a non-purple
        // name reroutes here; skill 12 named purple does not.
        if (Double.compare(technique, 2.0) == 0 && isGojoTeleportCall) {
            if (!isClient && player instanceof ServerPlayer sp) {
                GojoTeleportTechniqueService.startCharge(sp);
            }
            CURRENT_ENTITY.remove();
            ci.cancel();
            return;
        }

        // Purple for Gojo while the owner has a hollow purple emitter: set up the skill directly and cancel vanilla.
        if (Double.compare(technique, 2.0) == 0 && isPurpleByName && !isClient && player instanceof ServerPlayer sp) {
            // Applies only while HollowPurpleSeedService has an emitter for this player; otherwise
            // purple continues to the host unchanged.
            if (HollowPurpleSeedService.instance().hasEmitterForOwner(sp)) {

                // Block when LogicStartPassiveProcedure disallows the start.
                try {
                    // A false result cancels with the dont_use message. An exception here is
                    // swallowed and setup continues.
                    boolean passiveStart = LogicStartPassiveProcedure.execute(sp);
                    if (!passiveStart) {
                        sp.m_5661_(net.minecraft.network.chat.Component.m_237115_("jujutsu.message.dont_use"), true);
                        CURRENT_ENTITY.remove();
                        ci.cancel();
                        return;
                    }
                } catch (Throwable ignored) {}

                try {
                    MobEffect cursedTechnique = JujutsucraftModMobEffects.CURSED_TECHNIQUE.get();
                    // Applies CURSED_TECHNIQUE with Integer.MAX_VALUE duration and amplifier 0,
                    // passing both boolean flags as false.
                    sp.m_7292_(new MobEffectInstance(cursedTechnique, Integer.MAX_VALUE, 0, false, false));
                } catch (Throwable ignored) {}

                // The value is 200 plus the selection, e.g. selection 15 writes 215 under "skill".
                // ResetCounterProcedure then runs before the host is cancelled.
                double skillValue = 200.0 + vars.PlayerSelectCurseTechnique;
                sp.getPersistentData().m_128347_("skill", skillValue);

                ResetCounterProcedure.execute(sp);
                CURRENT_ENTITY.remove();
                ci.cancel();
                return;
            }
        }

        // The remaining techniques are handled on the server only
        if (isClient) return;
        // isPassiveAllowed answers false on any exception, so a failing predicate lets the host
        // handle every pair below.
        if (!(player instanceof ServerPlayer sp)) return;

        // Passive start permission is decided by HostPredicates.isPassiveStartAllowed.
        if (!isPassiveAllowed(sp)) return;

        // NOBARA: nail refill (34) & skill 5
        if (Double.compare(technique, 34.0) == 0 && Double.compare(skill, 5.0) == 0) {
            NobaraNailRefillTechniqueService.grantNails(sp);
            CURRENT_ENTITY.remove();
            ci.cancel();
            return;
        }

        // KASHIMO: recall nyoi staffs (7) & skill 11
        if (Double.compare(technique, 7.0) == 0 && Double.compare(skill, 11.0) == 0) {
            KashimoNyoiRecallTechniqueService.recallNyoiStaffs(sp);
            CURRENT_ENTITY.remove();
            ci.cancel();
            return;
        }

        // YOROZU: bullet (39) & skill 10
        if (Double.compare(technique, 39.0) == 0 && Double.compare(skill, 10.0) == 0) {
            YorozuBulletTechniqueService.tryGrantBullet(sp);
            CURRENT_ENTITY.remove();
            ci.cancel();
            return;
        }

        // MAHITO: human collecting (15) & skill 11
        if (Double.compare(technique, 15.0) == 0 && Double.compare(skill, 11.0) == 0) {
            MahitoCollectionTechniqueService.collectNearby(sp);
            CURRENT_ENTITY.remove();
            ci.cancel();
            return;
        }

        // Technique 18 & skill 14: vanilla execution is cancelled
        if (Double.compare(technique, 18.0) == 0 && Double.compare(skill, 14.0) == 0) {
            // No addon service is called for this pair; the host's handling is simply suppressed.
            CURRENT_ENTITY.remove();
            ci.cancel();
            return;
        }

        // YAGA: doll (33) & skill 5
        if (Double.compare(technique, 33.0) == 0 && Double.compare(skill, 5.0) == 0) {
            YagaDollTechniqueService.trigger(sp);
            CURRENT_ENTITY.remove();
            ci.cancel();
            return;
        }

        // MIGUEL: 백스텝 (30) & skill 7
        if (Double.compare(technique, 30.0) == 0 && Double.compare(skill, 7.0) == 0) {
            // This is the last branch, so no return follows the cancel; any other pair reaches the
            // end and the host runs.
            MiguelBackstepTechniqueService.performBackstep(sp);
            CURRENT_ENTITY.remove();
            ci.cancel(); // cancel vanilla
        }
    }

    // ==========================================
    // Helpers
    // ==========================================

    private static boolean isPassiveAllowed(ServerPlayer sp) {
        // Each private helper here delegates to the nested hook service, which holds the logic and
        // its exception handling.
        return StartCursedTechniqueProcedureHookService.isPassiveAllowed(sp);
    }

    private static boolean matchesTechniqueName(String selectedName, String key) {
        return StartCursedTechniqueProcedureHookService.matchesTechniqueName(selectedName, key);
    }

    private static boolean isNoSixEyesGojoInfinity(double technique, String selectedName) {
        return StartCursedTechniqueProcedureHookService.isNoSixEyesGojoInfinity(technique, selectedName);
    }

    private static boolean hasBrainDamageAmplifierAtLeast(Player player, int minAmplifier) {
        return StartCursedTechniqueProcedureHookService.hasBrainDamageAmplifierAtLeast(player, minAmplifier);
    }

    // Redirect any PlayerAdvancements award call inside StartCursedTechniqueProcedure.execute
    @Redirect(
        method = "execute",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/server/PlayerAdvancements;m_135988_(Lnet/minecraft/advancements/Advancement;Ljava/lang/String;)Z"),
        remap = false
    )
    private static boolean redirectAwardInStartCursedTechnique(PlayerAdvancements playerAdvancements, net.minecraft.advancements.Advancement adv, String data){
        // Screens each advancement award the procedure makes. It may grant the hollow wicker
        // basket advancement and may refuse simple-domain or domain awards; otherwise it performs
        // the award itself by reflection.
        return StartCursedTechniqueProcedureHookService.redirectAwardInStartCursedTechnique(playerAdvancements, adv, data);
    }

    // Utility: try to find the ServerPlayer instance from a PlayerAdvancements instance via reflection.
    private static ServerPlayer findServerPlayerFromPlayerAdvancements(PlayerAdvancements pa) {
        return StartCursedTechniqueProcedureHookService.findServerPlayerFromPlayerAdvancements(pa);
    }

    /**
     * Wraps every effect application inside the procedure. Only a COOLDOWN_TIME instance on an
     * entity under ZONE is shortened; all other instances pass through unchanged. Example: 200
     * ticks at ZONE amplifier 2 gives 200 / 1.4 ≈ 142.9, rounded to 143, with a floor of 1.
     */
    @Redirect(method = "execute", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;m_7292_(Lnet/minecraft/world/effect/MobEffectInstance;)Z"), remap = false)
    private static boolean jjaddon$adjustCooldownOnAddEffect(LivingEntity entity, MobEffectInstance inst) {
        // A null instance is never applied and is reported back as not added.
        if (inst == null) return false;
        try {
            MobEffect zone = JujutsucraftModMobEffects.ZONE.get();
            if (zone != null && entity.m_21023_(zone)) {
                int lvl = 0;
                try {
                    MobEffectInstance zi = entity.m_21124_(zone);
                    if (zi != null) lvl = zi.m_19564_();
                } catch (Throwable ignored) {}
                double multiplier = 1.2 + 0.1 * lvl;

                MobEffect cooldown = JujutsucraftModMobEffects.COOLDOWN_TIME.get();
                if (inst.m_19544_() == cooldown) {
                    int dur = inst.m_19557_();
                    int newDur = (int) Math.round(dur / multiplier);
                    if (newDur < 1) newDur = 1;
                    // The rebuilt instance keeps the effect, amplifier and both flags read from
                    // the original; only the duration changes.
                    inst = new MobEffectInstance(inst.m_19544_(), newDur, inst.m_19564_(), inst.m_19571_(), inst.m_19572_());
                }
            }
        } catch (Throwable ignored) {}

        // The call always goes through with the possibly rebuilt instance, so a failure while
        // adjusting loses only the shortening, not the effect.
        return entity.m_7292_(inst);
    }

    @Inject(method = "execute", at = @At("TAIL"), remap = false)
    private static void trackDomainUsage(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
    }
    @Inject(method = "execute", at = @At("TAIL"), remap = false)
    private static void jjaddon$forceCreativeCursePowerMax(LevelAccessor world, double x, double y, double z,
                                                          Entity entity, CallbackInfo ci) {
    }



    private static boolean isMaki(Player p) {
        return StartCursedTechniqueProcedureHookService.isMaki(p);
    }

    private static boolean isCeEfficiencyCheckEnabled(Player p) {
        return StartCursedTechniqueProcedureHookService.isCeEfficiencyCheckEnabled(p);
    }

    // PlayerCursePower 대입 리다이렉트: 현재는 값을 그대로 기록한다 (대상이 없어도 로드되도록 require = 0)
    @org.spongepowered.asm.mixin.injection.Redirect(
            method = "execute",
            at = @org.spongepowered.asm.mixin.injection.At(value = "FIELD",
                    target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$PlayerVariables;PlayerCursePower:D",
                    opcode = org.objectweb.asm.Opcodes.PUTFIELD),
            remap = false,
            require = 0
    )
    private static void jja$skipDeductForDomainExpansion(
            net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables vars, double value) {
        vars.PlayerCursePower = value;
    }

    /**
     * Same pass-through for the write inside lambda$execute$0. require = 0 lets loading succeed
     * where that lambda has no such write.
     */
    @org.spongepowered.asm.mixin.injection.Redirect(
            method = "lambda$execute$0",
            at = @org.spongepowered.asm.mixin.injection.At(value = "FIELD",
                    target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$PlayerVariables;PlayerCursePower:D",
                    opcode = org.objectweb.asm.Opcodes.PUTFIELD),
            remap = false,
            require = 0
    )
    private static void jja$skipDeductForDomainExpansionLambda(
            net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables vars, double value) {
        vars.PlayerCursePower = value;
    }

    /**
     * Same pass-through for lambda$execute$1, also optional through require = 0.
     */
    @org.spongepowered.asm.mixin.injection.Redirect(
            method = "lambda$execute$1",
            at = @org.spongepowered.asm.mixin.injection.At(value = "FIELD",
                    target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$PlayerVariables;PlayerCursePower:D",
                    opcode = org.objectweb.asm.Opcodes.PUTFIELD),
            remap = false,
            require = 0
    )
    private static void jja$skipDeductForDomainExpansionLambda2(
            net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables vars, double value) {
        vars.PlayerCursePower = value;
    }

    /**
     * Each helper that can fail catches its own exceptions and falls back to false, null, or a
     * plain key comparison instead of propagating.
     */
    private static final class StartCursedTechniqueProcedureHookService {
        public static boolean isPassiveAllowed(ServerPlayer sp) {
            try {
                return HostPredicates.isPassiveStartAllowed(sp);
            } catch (Throwable ignored) {
                return false;
            }
        }

        public static boolean matchesTechniqueName(String selectedName, String key) {
            if (selectedName == null || key == null) {
                return false;
            }
            try {
                // Matches either the raw key or the text the key's component resolves to, so a
                // name stored as display text also matches. If resolving throws, only the raw key
                // is compared.
                String translated = net.minecraft.network.chat.Component.m_237115_(key).getString();
                return key.equals(selectedName) || translated.equals(selectedName);
            } catch (Throwable ignored) {
                return key.equals(selectedName);
            }
        }

        public static boolean isNoSixEyesGojoInfinity(double technique, String selectedName) {
            if (Double.compare(technique, 2.0) != 0) {
                return false;
            }
            // Infinity is recognised only for technique exactly 2.
            return matchesTechniqueName(selectedName, "jujutsu.technique.infinity");
        }

        public static boolean hasBrainDamageAmplifierAtLeast(Player player, int minAmplifier) {
            if (player == null) {
                return false;
            }
            try {
                MobEffect brainDamage = JujutsucraftModMobEffects.BRAIN_DAMAGE.get();
                if (brainDamage == null) {
                    return false;
                }
                MobEffectInstance effect = player.m_21124_(brainDamage); // getEffect
                // A missing effect counts as below the threshold.
                return effect != null && effect.m_19564_() >= minAmplifier;
            } catch (Throwable ignored) {
                return false;
            }
        }

        public static boolean redirectAwardInStartCursedTechnique(PlayerAdvancements playerAdvancements, net.minecraft.advancements.Advancement adv, String data){
            try {
                // The player is found by reflection. If none is found, all screening is skipped
                // and the award goes ahead.
                ServerPlayer sp = findServerPlayerFromPlayerAdvancements(playerAdvancements);
                if (sp != null) {
                    try {
                        boolean talent = false;
                        try {
                            // The INNATE_BARRIER_TALENT rule gates only the domain check further
                            // down; a read failure counts as off.
                            talent = sp.m_9236_().m_46469_().m_46207_(DordaLinGameRules.INNATE_BARRIER_TALENT); // getBoolean
                        } catch (Throwable g) { talent = false; }

                        boolean isSimpleDomain = false;
                        try {
                            if (adv != null) {
                                net.minecraft.resources.ResourceLocation rl = adv.m_138327_(); // getId
                                isSimpleDomain = rl != null && "jujutsucraft".equals(rl.m_135827_()) && ("mastery_simple_domain".equals(rl.m_135815_()));
                            }
                        } catch (Throwable ignored) {}

                        // The hollow wicker basket award is attempted whenever
                        // mastery_simple_domain comes through, before mastery mode is asked. It is
                        // therefore tried even when the simple-domain award is then refused.
                        if (isSimpleDomain) {
                            tryAwardHollowWickerBasketAdvancement(sp);
                        }

                        // Mastery mode may block the mastery_simple_domain award.
                        if (TechniqueMasteryModeService.shouldBlockSimpleDomainAward(sp, adv, data)) {
                            // A true answer from mastery mode refuses only mastery_simple_domain;
                            // any other advancement continues to the checks below.
                            if (isSimpleDomain) {
                                if (DordaLinConstants.LOGGER.isDebugEnabled()) {
                                    DordaLinConstants.LOGGER.debug("Blocking mastery_simple_domain award via technique number for player {}", sp);
                                }
                                return false;
                            }
                        }

                        // With the rule on, jujutsucraft domain_expansion and
                        // mastery_domain_expansion are refused unless PlayerPersistentData reports
                        // the talent. Returning false tells the host nothing was awarded.
                        if (talent && adv != null) {
                            net.minecraft.resources.ResourceLocation rl = adv.m_138327_();
                            if (rl != null && "jujutsucraft".equals(rl.m_135827_())) {
                                boolean isDomain = "mastery_domain_expansion".equals(rl.m_135815_()) || "domain_expansion".equals(rl.m_135815_());
                                if (isDomain) {
                                    boolean hasTalent = PlayerPersistentData.hasInnateBarrierTalent(sp);
                                    if (!hasTalent) {
                                        if (DordaLinConstants.LOGGER.isDebugEnabled()) {
                                            DordaLinConstants.LOGGER.debug("Blocking domain_expansion award via technique number (no innate barrier talent) for player {}", sp);
                                        }
                                        return false;
                                    }
                                }
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
            } catch (Throwable ignored) {}
            try {
                // Performs the real award by looking the method up by name on the runtime class;
                // the fallback lookup by the name "award" follows.
                java.lang.reflect.Method m = playerAdvancements.getClass().getMethod("m_135988_", net.minecraft.advancements.Advancement.class, String.class);
                m.setAccessible(true);
                return (Boolean) m.invoke(playerAdvancements, adv, data);
            } catch (Exception e) {
                try {
                    // The fallback by the name "award" returns what it awarded; if both lookups
                    // fail, nothing is awarded and false is returned.
                    java.lang.reflect.Method m2 = playerAdvancements.getClass().getMethod("award", net.minecraft.advancements.Advancement.class, String.class);
                    m2.setAccessible(true);
                    return (Boolean) m2.invoke(playerAdvancements, adv, data);
                } catch (Exception ex) {
                    return false;
                }
            }
        }

        public static ServerPlayer findServerPlayerFromPlayerAdvancements(PlayerAdvancements pa) {
            try {
                // Scans only fields declared on the runtime class, not inherited ones, and returns
                // the first whose value is a ServerPlayer.
                for (java.lang.reflect.Field f : pa.getClass().getDeclaredFields()) {
                    if (net.minecraft.server.level.ServerPlayer.class.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        Object val = f.get(pa);
                        if (val instanceof net.minecraft.server.level.ServerPlayer) return (ServerPlayer) val;
                    }
                }
            } catch (Throwable ignored) {}
            return null;
        }

        public static void tryAwardHollowWickerBasketAdvancement(ServerPlayer sp) {
            if (sp == null) return;
            try {
                // Awards dordalin:mastery_hollow_wicker_basket through AdvancementService; any
                // failure is swallowed.
                net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dordalin", "mastery_hollow_wicker_basket");
                com.dordalin.entity.advancement.AdvancementService.awardAdvancement(sp, id);
            } catch (Throwable ignored) {}
        }

        public static boolean isMaki(Player p) {
            try {
                JujutsucraftModVariables.PlayerVariables vars = p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
                // Technique -1 in the primary slot, or in the second slot when SecondTechnique is
                // set, counts as Maki; a null capability counts as not Maki.
                return (vars != null) && (Double.compare(vars.PlayerCurseTechnique, -1.0) == 0 || (vars.SecondTechnique && Double.compare(vars.PlayerCurseTechnique2, -1.0) == 0));
            } catch (Throwable ignored) {}
            return false;
        }

        public static boolean isCeEfficiencyCheckEnabled(Player p) {
            if (p == null) return false;
            try {
                // A null rule key or a read failure returns false, and the caller then skips CE
                // cost blocking entirely.
                net.minecraft.world.level.GameRules.Key<net.minecraft.world.level.GameRules.BooleanValue> rule = DordaLinGameRules.INNATE_CE_EFFICIENCY_TALENT;
                if (rule == null) return false;
                return p.m_9236_().m_46469_().m_46207_(rule);
            } catch (Throwable ignored) {
            }
            return false;
        }
    }
}
