/*
 * Hooks two PlayerAdvancements methods: the award call that takes an advancement and a criterion
 * name, and the progress lookup. The award hook denies three technique advancements to an active
 * Gojo without Six Eyes, and to any player that hasSixEyes rejects. For cursed-spirit players it
 * swaps dordalin sorcerer_grade_special_* advancements for cursed_spirit_special_* ones by calling
 * award again, with a thread-local flag so that the nested call passes through. The progress hook
 * returns empty progress for a null advancement or a blocked one. Both hooks find the owning
 * player through a reflected field that is cached in a static volatile.
 */
package com.dordalin.mixin.system.advancement;

import com.dordalin.entity.ct.GojoSixEyesService;
import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.system.util.PlayerPersistentData;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// 저주령이면 특급 기법전수를 저주령 전용 전수로 대체
// 고조시 6안 미각성 시 일부 진행도 차단

@Mixin(PlayerAdvancements.class)
public class PlayerAdvancementsMixin {

    /**
     * Set only around the nested award of a replacement, so the hook lets that inner call through
     * instead of swapping again. It is per thread so that awards on other threads never see it.
     */
    private static final ThreadLocal<Boolean> dordalin$awardBypass = ThreadLocal.withInitial(() -> false);

    // Cached reflection handle for PlayerAdvancements' owning player
    private static volatile java.lang.reflect.Field dordalin$playerField;

    /**
     * If no method matches this descriptor, require = 0 lets the mixin apply without this hook.
     */
    @Inject(method = "m_135988_(Lnet/minecraft/advancements/Advancement;Ljava/lang/String;)Z", at = @At("HEAD"), cancellable = true, require = 0)
    private void dordalin$maybeSwapAward(Advancement advancement, String criterion,
                                             CallbackInfoReturnable<Boolean> cir) {
        dordalin$maybeSwapAwardCommon((PlayerAdvancements) (Object) this, advancement, criterion, cir);
    }

    private void dordalin$maybeSwapAwardCommon(PlayerAdvancements self, Advancement advancement, String criterion,
                                                   CallbackInfoReturnable<Boolean> cir) {
        try {
            // A set flag marks the nested call from the swap below. Clearing it here means any
            // award made during that call is checked normally again, and returning leaves the
            // replacement to the normal award.
            if (dordalin$awardBypass.get()) {
                dordalin$awardBypass.remove();
                return;
            }

            ServerPlayer player = dordalin$getPlayer(self);
            // Without an advancement or a player there is nothing to judge, so the original award
            // runs.
            if (advancement == null || player == null) return;

            ResourceLocation id;
            try {
                id = advancement.m_138327_();
            } catch (Throwable t) {
                // An unreadable id lets the award proceed unchanged rather than blocking it.
                DordaLinConstants.LOGGER.debug("maybeSwapAward: getId failed", t);
                return;
            }

            // Gojo without Six Eyes: block high-speed / strike / purple tech awards.
            if (id != null && GojoSixEyesService.isActiveGojoWithoutSixEyes(player)) {
                // Returning false cancels the call, so the criterion is never recorded for the
                // original advancement.
                if (isBlockedGojoAdvancement(id)) {
                    cir.setReturnValue(false);
                    return;
                }
            }

            // Covers the same three ids for any player that hasSixEyes rejects, not only an active
            // Gojo.
            if (id != null && isSixEyesRequiredAdvancement(id) && !GojoSixEyesService.hasSixEyes(player)) {
                cir.setReturnValue(false);
                return;
            }

            // Only cursed-spirit players get the id swap; everyone else keeps the normal award.
            boolean cursedSpirit = PlayerPersistentData.isCursedSpirit(player);
            if (!cursedSpirit) {
                return;
            }

            if (id == null) {
                return;
            }

            ResourceLocation replacementId = null;

            // Map sorcerer_grade_special_* to cursed_spirit_special_*.
            if (replacementId == null
                    && "dordalin".equals(id.m_135827_())
                    && id.m_135815_() != null
                    && id.m_135815_().startsWith("sorcerer_grade_special_")) {

                // For example, dordalin:sorcerer_grade_special_x gives suffix x and the
                // replacement dordalin:cursed_spirit_special_x. Ids in other namespaces or with
                // other paths leave replacementId null and are awarded normally.
                String suffix = id.m_135815_().substring("sorcerer_grade_special_".length());
                replacementId = ResourceLocation.fromNamespaceAndPath(
                        "dordalin",
                        "cursed_spirit_special_" + suffix
                );
            }

            if (replacementId == null) {
                return;
            }

            try {
                // The replacement must be registered on the server; if the lookup returns null,
                // the original award proceeds.
                Advancement replacement = player.m_20194_().m_129889_().m_136041_(replacementId);
                if (replacement == null) {
                    return;
                }

                dordalin$awardBypass.set(true);
                boolean result;
                try {
                    // Calls award again on the same object with the same criterion name. The flag
                    // makes the hook pass this call through, and finally clears the flag even if
                    // the call throws.
                    result = self.m_135988_(replacement, criterion);
                } finally {
                    dordalin$awardBypass.remove();
                }

                // Setting the return value cancels the original award, so the player gets the
                // replacement and the caller sees its result.
                cir.setReturnValue(result);
            } catch (Throwable t) {
                // If the lookup or the nested award throws, the error is only logged and the
                // original advancement is awarded as if no swap had been tried.
                DordaLinConstants.LOGGER.debug("maybeSwapAward: replacement award failed", t);
            }

        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("maybeSwapAward: unexpected error", t);
        }
    }

    // ---------------------------------------------------------------------
    // Returns empty progress for a null advancement, and for blocked
    // advancements of a Gojo without Six Eyes.
    // ---------------------------------------------------------------------
    @Inject(method = "m_135996_(Lnet/minecraft/advancements/Advancement;)Lnet/minecraft/advancements/AdvancementProgress;", at = @At("HEAD"), cancellable = true, require = 0)
    private void dordalin$guardNullAdvancementMapped(
            net.minecraft.advancements.Advancement advancement,
            CallbackInfoReturnable<net.minecraft.advancements.AdvancementProgress> cir
    ) {
        dordalin$guardNullAdvancementCommon((PlayerAdvancements) (Object) this, advancement, cir);
    }

    private void dordalin$guardNullAdvancementCommon(
            PlayerAdvancements self,
            net.minecraft.advancements.Advancement advancement,
            CallbackInfoReturnable<net.minecraft.advancements.AdvancementProgress> cir
    ) {
        // A null advancement gets a fresh, empty progress instead of reaching the normal lookup.
        if (advancement == null) {
            cir.setReturnValue(new net.minecraft.advancements.AdvancementProgress());
            return;
        }

        try {
            ServerPlayer player = dordalin$getPlayer(self);
            if (player == null) return;

            ResourceLocation id;
            try {
                id = advancement.m_138327_();
            } catch (Throwable t) {
                return;
            }
            // A missing player, an unreadable id or a null id leaves the normal progress lookup in
            // place.
            if (id == null) return;

            if (GojoSixEyesService.isActiveGojoWithoutSixEyes(player) && isBlockedGojoAdvancement(id)) {
                // Empty progress makes the three blocked technique advancements look unstarted for
                // this player.
                cir.setReturnValue(new net.minecraft.advancements.AdvancementProgress());
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Matches only the jujutsucraft namespace with one of three exact paths; a null id matches
     * nothing.
     */
    private static boolean isBlockedGojoAdvancement(ResourceLocation id) {
        if (id == null) {
            return false;
        }
        return "jujutsucraft".equals(id.m_135827_())
                && ("skill_high_speed".equals(id.m_135815_())
                || "skill_strike_strengthening".equals(id.m_135815_())
                || "skill_hollow_technique_purple".equals(id.m_135815_()));
    }

    private static boolean isSixEyesRequiredAdvancement(ResourceLocation id) {
        if (id == null) {
            return false;
        }

        if (!"jujutsucraft".equals(id.m_135827_())) {
            return false;
        }

        String path = id.m_135815_();
        return "skill_high_speed".equals(path)
                || "skill_strike_strengthening".equals(path)
                || "skill_hollow_technique_purple".equals(path);
    }

    // ---------------------------------------------------------------------
    // Internals
    // ---------------------------------------------------------------------

    private static ServerPlayer dordalin$getPlayer(PlayerAdvancements self) {
        if (self == null) return null;
        try {
            // Resolved once and cached; the field name differs between environments
            java.lang.reflect.Field f = dordalin$playerField;
            // A null cache triggers resolution. A failed resolution stays null and is tried again
            // on the next call.
            if (f == null) {
                f = dordalin$resolvePlayerField();
                dordalin$playerField = f;
            }
            if (f == null) return null;
            Object v = f.get(self);
            // A field value that is not a ServerPlayer throws on the cast, and the catch reports
            // it as null.
            return (ServerPlayer) v;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static java.lang.reflect.Field dordalin$resolvePlayerField() {
        try {
            // Tries the field by name, then by the alternative name, then falls back to the first
            // declared field whose type is exactly ServerPlayer. Returns null if all three fail.
            java.lang.reflect.Field f = PlayerAdvancements.class.getDeclaredField("player");
            f.setAccessible(true);
            return f;
        } catch (Throwable ignored) {
        }
        try {
            java.lang.reflect.Field f = PlayerAdvancements.class.getDeclaredField("f_135968_");
            f.setAccessible(true);
            return f;
        } catch (Throwable ignored) {
        }
        try {
            for (java.lang.reflect.Field f : PlayerAdvancements.class.getDeclaredFields()) {
                if (f.getType() == ServerPlayer.class) {
                    f.setAccessible(true);
                    return f;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
}
