package com.dordalin.mixin.procedures;

import com.dordalin.logic.ct.GojoSixEyesService;
import com.dordalin.logic.revive.ReviveService;
import com.dordalin.util.PlayerLevelRecomputeService;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.CompletedAdvancementProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.entity.player.AdvancementEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * CompletedAdvancementProcedure: Two combined concerns
 *
 * [A] onAdvancement(AdvancementEvent) (HEAD):
 * o sorcerer_grade → restoreReviveRemainingToMaxIfRankIncreased
 * o skill_high_speed → speed boost for completely physically gifted players
 *
 * [C] execute(LevelAccessor, x, y, z, Entity) (TAIL):
 * If the player has a JJA special grade advancement, force PlayerLevel to a fixed value,
 * then sync + recompute.
 */
@Mixin(value = CompletedAdvancementProcedure.class, remap = false)
public class CompletedAdvancementProcedureMixin {

    // -------------------------------------------------------------------------
    // Original [A]: onAdvancement
    // -------------------------------------------------------------------------

    @Inject(method = "onAdvancement", at = @At("HEAD"), remap = false)
    private static void jja$onAdvancement(AdvancementEvent event, CallbackInfo ci) {
        // The prefix and equality checks below expect this string in "namespace:path" form.
        String id = event.getAdvancement().m_138327_().toString();

        // ---- Sorcerer grade advanced → replenish revive count ----
        if ((id.startsWith("jujutsucraft:sorcerer_grade_")
                || id.startsWith("dordalin:sorcerer_grade_special_"))
                && event.getEntity() instanceof ServerPlayer player) {
            // Rank 0 means the id was unparseable or unmapped, and nothing is restored.
            int rank = parseReviveRestoreRank(id);
            if (rank > 0) {
                ReviveService.restoreReviveRemainingToMaxIfRankIncreased(player, rank);
            }
        }

        // ---- High speed → boost initial speed ----
        if ("jujutsucraft:skill_high_speed".equals(id)
                && event.getEntity() instanceof ServerPlayer player) {
            // This return ends the whole hook. It is safe only because this block is the last one.
            if (GojoSixEyesService.isGojoWithoutSixEyes(player)) return;
            // Completely physically gifted: Initial Speed Level + 1
            if (hasAdvancement(player, "jujutsucraft:completely_physically_gifted")) {
                boostHighSpeedInitialSpeed(player);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Original [C]: execute tail
    // -------------------------------------------------------------------------
    /**
     * Role:
     * - If Player has SpecialGrade 1~5 → Enforces PlayerLevel to Fixed Value (22/24/26/28/30).
     * - If the level changed, run syncPlayerVariables + recomputeAfterPlayerLevelChange.
     */

    @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            at = @At("TAIL"), remap = false)
    private static void jja$executeTail(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (!(entity instanceof ServerPlayer player)) return;

        try {
            JujutsucraftModVariables.PlayerVariables vars =
                    player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
            if (vars == null) return;

            double original = vars.PlayerLevel;
            double newLv = original;

            // Checked in ascending order so the highest special grade held wins, e.g. grades 1 and
            // 3 give 26.
            if (hasAdvancement(player, "dordalin:sorcerer_grade_special_1")) newLv = 22d;
            if (hasAdvancement(player, "dordalin:sorcerer_grade_special_2")) newLv = 24d;
            if (hasAdvancement(player, "dordalin:sorcerer_grade_special_3")) newLv = 26d;
            if (hasAdvancement(player, "dordalin:sorcerer_grade_special_4")) newLv = 28d;
            if (hasAdvancement(player, "dordalin:sorcerer_grade_special_5")) newLv = 30d;

            // Without a special grade newLv equals the original, so the sync and recompute run
            // only on an actual change.
            if (Double.compare(newLv, original) != 0) {
                vars.PlayerLevel = newLv;
                vars.syncPlayerVariables(player);
                PlayerLevelRecomputeService.recomputeAfterPlayerLevelChange(player);
            }
        } catch (Throwable ignored) {
            // If Capability or classes are not ready → Ignore, No Crash.
        }
    }

    // -------------------------------------------------------------------------
    // Private Helpers
    // -------------------------------------------------------------------------

    private static boolean hasAdvancement(ServerPlayer player, String advId) {
        try {
            Advancement adv = player.m_20194_().m_129889_()
                    .m_136041_(ResourceLocation.m_135820_(advId));
            // An unknown advancement id counts as not held, and so does any exception.
            if (adv == null) return false;
            return player.m_8960_().m_135996_(adv).m_8193_();
        } catch (Throwable t) { return false; }
    }

    /**
     * Completely physically gifted→ Increase Initial Speed Level + 1 (Cap 255).
     * amplifier in Minecraft = level - 1.
     */
    private static void boostHighSpeedInitialSpeed(ServerPlayer player) {
        try {
            MobEffectInstance current = player.m_21124_(MobEffects.f_19596_);
            // Only an effect that is already active is raised. Without one, nothing is applied.
            if (current == null) return;

            int curAmp     = current.m_19564_();
            // One level higher, capped at 255, e.g. 1 becomes 2 and 255 stays 255.
            int nextAmpCap = Math.min(curAmp + 1, 255);

            // Both constructors copy the current duration and flags, so only the amplifier
            // changes.
            try {
                // Constructor with showIcon
                player.m_7292_(new MobEffectInstance(
                        MobEffects.f_19596_,
                        current.m_19557_(),
                        nextAmpCap,
                        current.m_19571_(),
                        current.m_19572_(),
                        current.m_19575_()));
            } catch (NoSuchMethodError e) {
                // Fallback constructor without showIcon
                player.m_7292_(new MobEffectInstance(
                        MobEffects.f_19596_,
                        current.m_19557_(),
                        nextAmpCap,
                        current.m_19571_(),
                        current.m_19572_()));
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Returns 0 for null, for unknown prefixes and for suffixes that are not numbers. For example
     * "jujutsucraft:sorcerer_grade_3" gives 3, and "dordalin:sorcerer_grade_special_2" gives
     * 24.
     */
    private static int parseReviveRestoreRank(String id) {
        if (id == null) return 0;
        // Vanilla：jujutsucraft:sorcerer_grade_N
        if (id.startsWith("jujutsucraft:sorcerer_grade_")) {
            String tail = id.substring("jujutsucraft:sorcerer_grade_".length());
            // A negative suffix parses, but the caller's rank > 0 check drops it.
            try { return Integer.parseInt(tail); } catch (NumberFormatException ignored) { return 0; }
        }
        // JJA Enhanced：dordalin:sorcerer_grade_special_N → 22/24/26/28/30
        if (id.startsWith("dordalin:sorcerer_grade_special_")) {
            String tail = id.substring("dordalin:sorcerer_grade_special_".length());
            try {
                int n = Integer.parseInt(tail);
                // These match the PlayerLevel values forced in jja$executeTail. Any N outside 1 to
                // 5 gives 0.
                return switch (n) { case 1->22; case 2->24; case 3->26; case 4->28; case 5->30; default->0; };
            } catch (NumberFormatException ignored) { return 0; }
        }
        return 0;
    }
}
