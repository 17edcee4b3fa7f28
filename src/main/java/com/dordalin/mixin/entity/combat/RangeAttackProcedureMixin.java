/*
 * Changes how the black flash roll in RangeAttackProcedure.execute behaves by rewriting constants
 * and calls inside that method. A HEAD injection stores the attacking entity in a thread-local and
 * a RETURN injection clears it. This lets the Math.round redirect and the 0.998 threshold
 * modifier, which only receive the original value, look up who is attacking. The blunt-only tweak
 * can force the rounded roll to zero, players matching isItadoriPlayer have it lowered by 3 under
 * the INNATE_BF_TALENT rule, and the threshold is derived from per-player rate and landed counts.
 * Each ZONE effect applied through addEffect in execute is replaced by a stack of levels and
 * counted as a landed hit.
 */
package com.dordalin.mixin.entity.combat;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.init.DordaLinGameRules;
import com.dordalin.system.util.JujutsuUpgradeDifficultyGameRuleAccessor;
import com.dordalin.system.util.PlayerPersistentData;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.Slice;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RangeAttackProcedure.class, priority = 1000)
public class RangeAttackProcedureMixin {

    /**
     * Holds the entity passed to the execute call currently running on this thread; get returns
     * null when nothing is stored, and the handlers below treat null as no attacker.
     */
    private static final ThreadLocal<Entity> CURRENT_ENTITY = new ThreadLocal<>();

    // ==========================================
    // ZONE FIXES
    // ==========================================
    @ModifyConstant(
            method = "execute",
            constant = @Constant(doubleValue = 2.0),
            slice = @Slice(
                    from = @At(value = "FIELD",
                            target = "Lnet/mcreator/jujutsucraft/init/JujutsucraftModMobEffects;ZONE:Lnet/minecraftforge/registries/RegistryObject;"),
                    to = @At(value = "FIELD",
                            target = "Lnet/mcreator/jujutsucraft/init/JujutsucraftModMobEffects;DEEP_CONCENTRATION:Lnet/minecraftforge/registries/RegistryObject;")
            ),
            remap = false,
            require = 0
    )
    private static double jja$fixZoneBlackFlashChance(double constant) {
        // Each 2.0 double literal between the ZONE and DEEP_CONCENTRATION field reads becomes 1.0.
        // require = 0 lets loading go on even when no such literal matches.
        return 1.0;
    }

    @Redirect(
            method = "execute",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/effect/MobEffectInstance;m_19564_()I"),
            slice = @Slice(
                    from = @At(value = "FIELD",
                            target = "Lnet/mcreator/jujutsucraft/init/JujutsucraftModMobEffects;ZONE:Lnet/minecraftforge/registries/RegistryObject;"),
                    to = @At(value = "FIELD",
                            target = "Lnet/mcreator/jujutsucraft/init/JujutsucraftModMobEffects;DEEP_CONCENTRATION:Lnet/minecraftforge/registries/RegistryObject;")
            ),
            remap = false,
            require = 0
    )
    private static int jja$ignoreZoneAmplifierForBlackFlash(MobEffectInstance instance) {
        // Each call of this MobEffectInstance int getter in the same ZONE-to-DEEP_CONCENTRATION
        // slice yields 0 instead of the instance's own value.
        return 0;
    }

    // ==========================================
    // ENTITY STORE/CLEANUP
    // ==========================================
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void storeEntity(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Stored at HEAD so every redirect and constant modifier later in the same call sees this
        // entity.
        CURRENT_ENTITY.set(entity);
    }

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void cleanupEntity(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Removing the entry rather than setting null drops it from the thread, so the entity is
        // not kept alive between calls.
        CURRENT_ENTITY.remove();
    }

    // ==========================================
    // BLACK FLASH LOGIC
    // ==========================================
    @Redirect(
            method = "execute",
            at = @At(value = "INVOKE", target = "Ljava/lang/Math;round(D)J"),
            remap = false
    )
    private static long redirectMathRoundForBlackFlash(double value) {
        // Every Math.round call in execute passes through here, and the entity decides whether the
        // value is zeroed, reduced by 3 or rounded as is.
        Entity entity = CURRENT_ENTITY.get();
        double base = value;

        // Any throwable from the config or item checks is swallowed, so the roll falls through to
        // the normal rounding below.
        try {
            // Block black flash entirely when the blunt-only tweak applies
            if (shouldSuppressBlackFlashFromTweaksConfig(entity)) {
                return 0L;
            }
        } catch (Throwable ignored) {}

        try {
            if (entity instanceof ServerPlayer sp) {
                // Applies only to players, only when the INNATE_BF_TALENT game rule reads true,
                // and only when isItadoriPlayer matches.
                if (sp.m_9236_().m_46469_().m_46207_(DordaLinGameRules.INNATE_BF_TALENT)) {
                    if (isItadoriPlayer(sp)) {
                        // Example: a value of 5.4 becomes 2.4 and rounds to 2, while 2.6 is
                        // floored at 0.0 and rounds to 0.
                        base = Math.max(0.0, base - 3.0);
                    }
                }
            }
        } catch (Throwable ignored) {}

        double toRound = base;

        if (entity != null && entity instanceof LivingEntity living) {
            ItemStack mainhand = living.m_21205_();
            if (!mainhand.m_41619_()) {
            }
        }

        // Math.round of a double returns a long, which matches the type of the replaced call.
        return Math.round(toRound);
    }

    @ModifyConstant(method = "execute", constant = @Constant(doubleValue = 0.998), remap = false)
    private static double modifyBlackFlashThreshold(double constant) {
        Entity entity = CURRENT_ENTITY.get();
        // Absent or non-player entities keep the original 0.998.
        if (!(entity instanceof ServerPlayer sp)) return constant;

        if (isMakiPlayer(sp)) return constant;

        try {
            if (!sp.m_9236_().m_46469_().m_46207_(DordaLinGameRules.INNATE_BF_TALENT)) {
                return constant;
            }
        } catch (Throwable t) {
            return constant;
        }

        int bfRate = com.dordalin.system.util.PlayerPersistentData.getBfRate(sp);
        // Stored rates outside 992 to 999 leave the threshold unchanged rather than being clamped.
        if (bfRate < 992 || bfRate > 999) return constant;

        int bfLanded = com.dordalin.system.util.PlayerPersistentData.getBfLanded(sp);

        double difficulty = 0.0;
        try {
            // A negative difficulty or a failed read counts as 0, so denom is never below 1.
            difficulty = Math.max(0, JujutsuUpgradeDifficultyGameRuleAccessor.getJujutsuUpgradeDifficulty(sp.m_9236_()));
        } catch (Throwable t) {
            difficulty = 0.0;
        }

        // Difficulty scales how much each landed hit lowers the rate: at 0 each hit subtracts 1,
        // and at 10 each subtracts 0.5.
        double denom = 1.0 + (difficulty / 10.0);
        double computed = bfRate - (bfLanded / denom);
        // Example: rate 998, 6 landed and difficulty 10 give denom 2.0, computed 995 and a
        // threshold of 0.995. With 100 landed, computed is 948 and the clamp lifts it to 992,
        // giving 0.992.
        double rate = Math.min(999.0, Math.max(992.0, computed));

        return (rate / 1000.0);
    }

    @ModifyConstant(
            method = "execute",
            constant = @Constant(intValue = 2000),
            slice = @Slice(
                    from = @At(value = "FIELD",
                            target = "Lnet/mcreator/jujutsucraft/init/JujutsucraftModMobEffects;BRAIN_DAMAGE:Lnet/minecraftforge/registries/RegistryObject;")
            ),
            remap = false,
            require = 0
    )
    private static int jja$disableBrainDamageReductionOnBlackFlash(int constant) {
        // The slice starts at the BRAIN_DAMAGE field read and has no end, so every int 2000
        // literal from there to the end of execute becomes 0.
        return 0;
    }

    // ----------------------------
    // HELPERS
    // ----------------------------
    private static boolean isMakiPlayer(ServerPlayer player) {
        try {
            // True when the capability is present and the first technique value equals -1.0, or
            // when SecondTechnique is set and the second value equals -1.0. A missing capability
            // gives false.
            return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).map(vars ->
                    (Double.compare(vars.PlayerCurseTechnique, -1.0D) == 0)
                            || (vars.SecondTechnique && Double.compare(vars.PlayerCurseTechnique2, -1.0D) == 0)
            ).orElse(false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isItadoriPlayer(ServerPlayer player) {
        try {
            // Checked first, so a player that passes isMakiPlayer is never reported here even when
            // another checked slot equals 21.0.
            if (isMakiPlayer(player)) return false;
            return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).map(vars ->
                    (Double.compare(vars.PlayerCurseTechnique, 21.0D) == 0)
                            || (vars.SecondTechnique && Double.compare(vars.PlayerCurseTechnique2, 21.0D) == 0)
            ).orElse(false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    // ==========================================
    // TWEAKS CONFIG GATE
    // ==========================================
    private static boolean shouldSuppressBlackFlashFromTweaksConfig(Entity entity) {
        // With the blunt-only tweak off, nothing is suppressed.
        if (!DordaLinConfigs.getTweaksBlackFlashBluntOnly()) return false;

        if (entity instanceof LivingEntity living) {
            ItemStack mainhand = living.m_21205_();
            // An empty main hand never suppresses.
            if (mainhand.m_41619_()) return false;

            // Garuda is always allowed
            try {
                ResourceLocation key = ForgeRegistries.ITEMS.getKey(mainhand.m_41720_());
                // Only the path is compared, so an item with the path garuda_item under any
                // namespace passes.
                if (key != null && key.m_135815_().equals("garuda_item")) return false;
            } catch (Throwable ignored) {}

            // Slashing weapons cannot trigger black flash when blunt-only is enabled
            return isSlashWeapon(mainhand);
        }

        // Entities that are not a LivingEntity are never suppressed.
        return false;
    }

    private static boolean isSlashWeapon(ItemStack stack) {
        try {
            // Anything tagged forge:spear counts as slashing, and a minecraft:swords item counts
            // unless it also carries minecraft:pickaxes. A failed tag check counts as not
            // slashing.
            if (stack.m_204117_(ItemTags.create(ResourceLocation.fromNamespaceAndPath("forge", "spear")))) return true;
            return stack.m_204117_(ItemTags.create(ResourceLocation.fromNamespaceAndPath("minecraft", "swords")))
                    && !stack.m_204117_(ItemTags.create(ResourceLocation.fromNamespaceAndPath("minecraft", "pickaxes")));
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Redirect(
            method = "execute",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;m_7292_(Lnet/minecraft/world/effect/MobEffectInstance;)Z"),
            remap = false
    )
    private static boolean redirectAddEffectAndAddBlackFlash(LivingEntity living, MobEffectInstance instance) {
        // Only ZONE applications are rebuilt; every other effect takes the else branch unchanged.
        if (instance.m_19544_() == JujutsucraftModMobEffects.ZONE.get()) {
            try {
                if (!living.m_9236_().m_5776_()) {
                    if (living instanceof Player p) {
                        // Each ZONE application on a player adds one to the landed count that
                        // modifyBlackFlashThreshold subtracts from the rate. The level check
                        // limits this to one side.
                        com.dordalin.system.util.PlayerPersistentData.addBfLanded(p, 1);
                    }
                }
            } catch (Throwable ignored) {}

            // -1 marks no active ZONE, so targetAmp becomes 0 and a single level 0 instance of
            // 6000 ticks is applied.
            int currentAmp = -1;
            if (living.m_21023_(instance.m_19544_())) {
                currentAmp = living.m_21124_(instance.m_19544_()).m_19564_();
            }

            // Apply every level from 0 up to one above the current, halving the duration per level
            int targetAmp = currentAmp + 1;
            boolean result = false;
            // Example: an active level of 1 gives targetAmp 2 and three applications at levels 0,
            // 1 and 2 with durations 6000, 3000 and 1500. The returned result is that of the last
            // one.
            for (int i = 0; i <= targetAmp; i++) {
                int duration = (int) (6000 / Math.pow(2, i));
                int amp = i;

                // The three remaining flags are copied from the original instance, so only
                // duration and level differ.
                MobEffectInstance newInst = new MobEffectInstance(
                        instance.m_19544_(),
                        duration,
                        amp,
                        instance.m_19571_(),
                        instance.m_19572_(),
                        instance.m_19575_()
                );

                try {
                    // The direct call used as the fallback is not redirected, because the redirect
                    // only rewrites the call site in execute. Any exception from the lookup or the
                    // invocation falls back to it.
                    var m = LivingEntity.class.getMethod("addEffect", MobEffectInstance.class);
                    m.setAccessible(true);
                    result = (boolean) m.invoke(living, newInst);
                } catch (Exception e) {
                    result = living.m_7292_(newInst);
                }
            }
            return result;
        }  else {
            boolean result;
            // Non-ZONE effects go through the same reflective call with the same direct-call
            // fallback.
            try {
                var m = LivingEntity.class.getMethod("addEffect", MobEffectInstance.class);
                m.setAccessible(true);
                result = (boolean) m.invoke(living, instance);
            } catch (Exception e) {
                result = living.m_7292_(instance);
            }
            return result;
        }
    }
}
