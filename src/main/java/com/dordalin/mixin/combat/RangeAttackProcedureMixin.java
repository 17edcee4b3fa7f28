/*
 * Reworks how the procedure's execute decides Black Flash and applies ZONE. HEAD and RETURN
 * injections keep the calling entity and world in thread-locals, so that the redirects and
 * constant modifiers can read them even though their own signatures don't receive them. The
 * Math.round redirect turns the rolled value into 0 for blocked weapons, or lowers it through the
 * talent, barrage and weapon rules. The 0.998 threshold becomes a per-player rate taken from
 * PlayerPersistentData, and ZONE effect additions are counted as landed Black Flashes and
 * reapplied as a stack of levels. Other constants inside the sliced regions are pinned to fixed
 * values.
 */
package com.dordalin.mixin.combat;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.init.DordaLinGameRules;
import com.dordalin.logic.effect.ComboBlackFlashContext;
import com.dordalin.util.GameRuleBridge;
import com.dordalin.util.PlayerPersistentData;

import java.lang.reflect.Method;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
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
     * Entity of the execute call now running on this thread. It is set at HEAD and removed at
     * RETURN, and it is read by the round redirect and the threshold modifier.
     */
    private static final ThreadLocal<Entity> CURRENT_ENTITY = new ThreadLocal<>();
    /**
     * World of the current execute call, used only by the cnt6 redirect to confirm that a Level is
     * present.
     */
    private static final ThreadLocal<LevelAccessor> CURRENT_WORLD = new ThreadLocal<>();

    @ModifyConstant(
            method = "execute",
            constant = @Constant(doubleValue = 2.0),
            slice = @Slice(
                    from = @At(value = "FIELD", target = "Lnet/mcreator/jujutsucraft/init/JujutsucraftModMobEffects;ZONE:Lnet/minecraftforge/registries/RegistryObject;"),
                    to = @At(value = "FIELD", target = "Lnet/mcreator/jujutsucraft/init/JujutsucraftModMobEffects;DEEP_CONCENTRATION:Lnet/minecraftforge/registries/RegistryObject;")
            ),
            remap = false,
            require = 0
    )
    private static double jja$fixZoneBlackFlashChance(double constant) {
        // Every 2.0 double constant between the ZONE and DEEP_CONCENTRATION field reads becomes
        // 1.0. With require = 0 the mixin still loads if nothing matches.
        return 1.0;
    }

    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/effect/MobEffectInstance;m_19564_()I"
            ),
            slice = @Slice(
                    from = @At(value = "FIELD", target = "Lnet/mcreator/jujutsucraft/init/JujutsucraftModMobEffects;ZONE:Lnet/minecraftforge/registries/RegistryObject;"),
                    to = @At(value = "FIELD", target = "Lnet/mcreator/jujutsucraft/init/JujutsucraftModMobEffects;DEEP_CONCENTRATION:Lnet/minecraftforge/registries/RegistryObject;")
            ),
            remap = false,
            require = 0
    )
    private static int jja$ignoreZoneAmplifierForBlackFlash(MobEffectInstance instance) {
        // Every int-returning MobEffectInstance call inside that same slice yields 0, whichever
        // instance it is called on.
        return 0;
    }

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void storeEntity(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Runs before any redirect in execute, so the redirects below can see the entity.
        CURRENT_ENTITY.set(entity);
        CURRENT_WORLD.set(world);
    }

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void cleanupEntity(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // remove drops this thread's entry entirely, so later code outside execute reads null.
        CURRENT_ENTITY.remove();
        CURRENT_WORLD.remove();
    }

    // Force a negative cnt6 to 0 while cnt5 is between 0 and 100
    @Redirect(
            method = "execute",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/nbt/CompoundTag;m_128459_(Ljava/lang/String;)D"),
            remap = false,
            require = 0
    )
    private static double jja$redirectComboCnt6ForBlackFlash(CompoundTag tag, String key) {
        // This redirect catches every CompoundTag double read in execute, not only cnt6. Any other
        // key gets its stored value back unchanged.
        double v;
        try {
            v = tag.m_128459_(key);
        } catch (Throwable t) {
            // A read that throws is treated as 0.0.
            v = 0.0;
        }

        try {
            if (!"cnt6".equals(key)) return v;
            // Only a negative cnt6 goes on to be rewritten; zero and positive values pass through.
            if (v >= 0.0) return v;

            LevelAccessor w = CURRENT_WORLD.get();
            // Without a Level world the stored value is kept.
            if (!(w instanceof Level lvl)) return v;

            if (!DordaLinConfigs.BLACK_FLASH_ALLOW_ALL_COMBO_STAGES.get()) return v;

            double cnt5 = 0.0;
            try { cnt5 = tag.m_128459_("cnt5"); } catch (Throwable ignored) {}
            // The window is exclusive at both ends. Example: cnt6 = -3 with cnt5 = 40 returns 0.0,
            // while cnt5 = 0 or cnt5 = 100 keeps -3.
            if (cnt5 > 0.0 && cnt5 < 100.0) return 0.0;
        } catch (Throwable ignored) {
        }

        // An exception in any of the checks also falls back to the value that was read.
        return v;
    }

    // Black Flash roll value: slashing weapons get 0, other held items may be reduced
    @Redirect(
            method = "execute",
            at = @At(value = "INVOKE", target = "Ljava/lang/Math;round(D)J"),
            remap = false
    )
    private static long redirectMathRoundForBlackFlash(double value) {
        // Null when no HEAD injection ran on this thread. Every branch below guards against it
        // through instanceof or a null check.
        Entity entity = CURRENT_ENTITY.get();
        // START: slash restriction (prevents any BF roll attempts for slash weapons)
        boolean slash = false;
        try {
            // Only server players are checked here; other living entities are handled by the
            // weapon-restriction block below.
            if (entity instanceof ServerPlayer sp) slash = isSlashWeapon(sp);
        } catch (Throwable ignored) {}

        // This happens before the config is read, so slash weapons are blocked even when weapon
        // restriction is off.
        if (slash) {
            return 0L; // makes the gate fail
        }
        // END: slash restriction
        double base = value;

        // Innate BF talent: lowers the value by 3 for Itadori players
        try {
            if (entity instanceof ServerPlayer sp && sp.m_9236_().m_46469_().m_46207_(DordaLinGameRules.INNATE_BF_TALENT) && isItadoriPlayer(sp)) {
                // Example: a value of 10.0 becomes 7.0, and 2.0 clamps to 0.0.
                base = Math.max(0.0, base - 3.0);
            }
        } catch (Throwable ignored) {}

        // With weapon restriction off, skip the weapon checks and the weapon halving below.
        double toRound = base;
        // Stays true if reading the config throws.
        boolean restrictWeapons = true;
        try {
            restrictWeapons = DordaLinConfigs.BLACK_FLASH_RESTRICT_WEAPON_TYPES.get();
        } catch (Throwable ignored) {}

        if (restrictWeapons && entity != null && entity instanceof LivingEntity living) {
            ItemStack mainhand = living.m_21205_();
            // An empty main hand skips every weapon check in this block.
            if (!mainhand.m_41619_()) {
                // GARUDA
                try {
                    ResourceLocation key = ForgeRegistries.ITEMS.getKey(mainhand.m_41720_());
                    // Only the path is compared, in any namespace. Returning here skips both
                    // halvings below.
                    if (key != null && key.m_135815_().equals("garuda_item")) {
                        // Garuda: NO block
                        return Math.round(toRound);
                    }
                } catch (Throwable ignored) {}

                // Swords that are not pickaxes -> block
                if (mainhand.m_204117_(ItemTags.create(ResourceLocation.fromNamespaceAndPath("minecraft", "swords")))
                        && !mainhand.m_204117_(ItemTags.create(ResourceLocation.fromNamespaceAndPath("minecraft", "pickaxes")))) {
                    // For server players this repeats the slash check; it also blocks other living
                    // entities that hold such items.
                    return 0L;
                }

                // Spears -> block
                if (mainhand.m_204117_(ItemTags.create(ResourceLocation.fromNamespaceAndPath("forge", "spear")))) {
                    return 0L;
                }
            }

        }
        try {
            // Barrage halving applies only when the config allows all combo stages and
            // ComboBlackFlashContext reports a barrage attack.
            if (DordaLinConfigs.BLACK_FLASH_ALLOW_ALL_COMBO_STAGES.get()
                    && ComboBlackFlashContext.isInBarrageAttack() && entity != null) {

                double cnt5 = 0.0;
                try {
                    cnt5 = entity.getPersistentData().m_128459_("cnt5");
                } catch (Throwable ignored) { cnt5 = 0.0; }

                // Uses the same exclusive 0 to 100 cnt5 window as the cnt6 redirect, but reads it
                // from the entity's persistent data.
                if (cnt5 > 0.0 && cnt5 < 100.0) {
                    toRound = Math.max(0.0, toRound * 0.5);
                }
            }
        } catch (Throwable ignored) {}
        // This halving stacks with the barrage halving. Example: 8.0 in a barrage with a non-arm
        // item gives 4.0, then 2.0, and rounds to 2.
        try {
            if (restrictWeapons && entity instanceof LivingEntity living1) {
                ItemStack mainhand = living1.m_21205_();
                boolean empty = mainhand.m_41619_();

                if (!empty) {
                    boolean isItadoriArm = false;

                    try {
                        ResourceLocation key = ForgeRegistries.ITEMS.getKey(mainhand.m_41720_());
                        // Both the namespace and the path must match.
                        if (key != null && "jujutsucraft".equals(key.m_135827_()) && "itadori_arm".equals(key.m_135815_())) {
                            isItadoriArm = true;
                        }
                    } catch (Throwable ignored) {}

                    if (!isItadoriArm) {
                        // Any non-Itadori-Arm weapon halves BF chance
                        toRound = Math.max(0.0, toRound * 0.5);
                    }
                }
            }
        } catch (Throwable ignored) {}

        // Finally apply the (possibly reduced) chance
        return Math.round(toRound);

    }

    // BF RATE: replace the 0.998 threshold for players with a rolled BF talent rate
    @ModifyConstant(
            method = "execute",
            constant = @Constant(doubleValue = 0.998),
            remap = false
    )
    private static double modifyBlackFlashThreshold(double constant) {
        // No slice is set, so every 0.998 in execute is replaced.
        Entity entity = CURRENT_ENTITY.get();
        // For a null entity or a non-player the original constant is kept.
        if (!(entity instanceof ServerPlayer sp)) return constant;

        // Maki players keep the default threshold.
        if (isMakiPlayer(sp)) return constant;

        // Only applies while the innate BF talent gamerule is on.
        try {
            if (!sp.m_9236_().m_46469_().m_46207_(DordaLinGameRules.INNATE_BF_TALENT)) return constant;
        } catch (Throwable ignored) {
            return constant;
        }

        // Ensure BF talent stats are rolled for the current technique even if the technique changed.
        try {
            // Single-element arrays let the lambda pass values out, since captured locals must be
            // effectively final. Both stay 0.0 if the capability is absent.
            double[] out = new double[] { 0.0 };
            double[] out2 = new double[] { 0.0 };
            sp.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .ifPresent(cap -> {
                        JujutsucraftModVariables.PlayerVariables v = (JujutsucraftModVariables.PlayerVariables) cap;
                        out[0] = v.PlayerCurseTechnique;
                        out2[0] = v.PlayerCurseTechnique2;
                    });
            // Runs before getBfRate so that the read below sees any new roll.
            PlayerPersistentData.rollTalentStatsIfTechniqueChanged(sp, out[0], out2[0], sp.m_217043_());
        } catch (Throwable ignored) {}

        int bfRate = PlayerPersistentData.getBfRate(sp);
        // If BF talent was not rolled for this player on this technique, do not touch BF.
        if (bfRate < 992 || bfRate > 999) return constant;
        // This count grows by one each time ZONE is applied to a player on the server, in the
        // addEffect redirect below.
        int bfLanded = PlayerPersistentData.getBfLanded(sp);

        // Read difficulty safely
        double difficulty = 0.0;
        try {
            difficulty = GameRuleBridge.getJujutsuUpgradeDifficulty(sp.m_9236_());
            // Negative difficulty is clamped to 0, so the divisor never drops below 1.
            difficulty = Math.max(0.0, difficulty);
        } catch (Throwable ignored) {
            difficulty = 0.0;
        }
        // divisor: diff=0 -> 1.0, diff=10 -> 2.0, diff=100 -> 11.0
        double denom = 1.0 + (difficulty / 10.0);

        // Rate on a 0..1000 scale: bfRate lowered by landed Black Flashes, clamped to 992..999
        double computed = (double) bfRate - ((double) bfLanded / denom);
        // Example: bfRate 998, bfLanded 30 and difficulty 20 give a divisor of 3 and 998 - 10 =
        // 988, which clamps to 992 and returns 0.992. With bfLanded 0 the result stays 0.998.
        double rate = Math.min(999.0, Math.max(992.0, computed));
        return rate / 1000.0;
    }

    // BRAIN DAMAGE: replace the 2000 constant after the BRAIN_DAMAGE reference with 0
    @ModifyConstant(
            method = "execute",
            constant = @Constant(intValue = 2000),
            slice = @Slice(
                    from = @At(value = "FIELD", target = "Lnet/mcreator/jujutsucraft/init/JujutsucraftModMobEffects;BRAIN_DAMAGE:Lnet/minecraftforge/registries/RegistryObject;")
            ),
            remap = false,
            require = 0  // Tolerant: skip rather than crash if not found
    )
    private static int jja$disableBrainDamageReductionOnBlackFlash(int constant) {
        // The slice has no end, so every 2000 int constant from the BRAIN_DAMAGE field read to the
        // end of execute becomes 0.
        return 0;
    }

    /**
     * Returns true for the spear tag, and for the sword tag unless the item is also tagged as a
     * pickaxe. It returns false for an empty hand or on any exception.
     */
    private static boolean isSlashWeapon(ServerPlayer player) {
        try {
            ItemStack mainhand = player.m_21205_();
            if (mainhand.m_41619_()) return false;

            // Spears count as slash weapons
            if (mainhand.m_204117_(ItemTags.create(ResourceLocation.fromNamespaceAndPath("forge", "spear")))) {
                return true;
            }

            // Swords count too, unless also tagged as pickaxes
            return mainhand.m_204117_(ItemTags.create(ResourceLocation.fromNamespaceAndPath("minecraft", "swords")))
                    && !mainhand.m_204117_(ItemTags.create(ResourceLocation.fromNamespaceAndPath("minecraft", "pickaxes")));
        } catch (Throwable t) {
            return false;
        }
    }
    /**
     * True when the primary technique is exactly -1.0, or when SecondTechnique is set and the
     * second technique is -1.0. It returns false if the capability is absent.
     */
    private static boolean isMakiPlayer(ServerPlayer player) {
        try {
            return player.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .map(vars -> Double.compare(vars.PlayerCurseTechnique, -1.0) == 0
                            || (vars.SecondTechnique && Double.compare(vars.PlayerCurseTechnique2, -1.0) == 0))
                    .orElse(false);
        } catch (Throwable t) {
            return false;
        }
    }
    private static boolean isItadoriPlayer(ServerPlayer player) {
        try {
            // The Maki check wins, so a player whose primary technique is -1.0 and second is 21.0
            // gets false.
            if (isMakiPlayer(player)) return false;
            return player.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .map(vars -> Double.compare(vars.PlayerCurseTechnique, 21.0) == 0
                            || (vars.SecondTechnique && Double.compare(vars.PlayerCurseTechnique2, 21.0) == 0))
                    .orElse(false);
        } catch (Throwable t) {
            return false;
        }
    }

    // ZONE: count a landed Black Flash and reapply every ZONE level up to current+1,
    // halving the duration per level.
    @Redirect(
            method = "execute",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;m_7292_(Lnet/minecraft/world/effect/MobEffectInstance;)Z"),
            remap = false
    )
    private static boolean redirectAddEffectAndAddBlackFlash(LivingEntity living, MobEffectInstance instance) {
        // Compared by identity against the registered ZONE effect; any other effect takes the
        // default path.
        if (instance.m_19544_() == JujutsucraftModMobEffects.ZONE.get()) {
            try {
                // Counts only on the server side and only for players.
                if (!living.m_9236_().m_5776_() && living instanceof Player player) {
                    PlayerPersistentData.addBfLanded(player, 1);
                }
            } catch (Throwable ignored) {}

            int targetAmp;
            int currentAmp = -1;

            if (living.m_21023_(instance.m_19544_())) {
                // currentAmp stays -1 when ZONE is absent, so the target is 0 and only one
                // application is made.
                currentAmp = living.m_21124_(instance.m_19544_()).m_19564_();
            }
            targetAmp = currentAmp + 1;

            boolean result = false;
            for (int i = 0; i <= targetAmp; i++) {
                // Example: with an existing level 1 the target is 2, giving level 0 for 6000
                // ticks, level 1 for 3000 and level 2 for 1500. The incoming duration and level
                // are ignored; the other three arguments are copied from the incoming instance.
                int duration = (int) (6000.0 / Math.pow(2.0, i));
                int amp = i;

                MobEffectInstance newInst = new MobEffectInstance(
                        instance.m_19544_(),
                        duration,
                        amp,
                        instance.m_19571_(),
                        instance.m_19572_(),
                        instance.m_19575_()
                );

                // Call the appropriate addEffect method based on MCP/Official mappings
                try {
                    Method m = LivingEntity.class.getMethod("addEffect", MobEffectInstance.class);
                    m.setAccessible(true);
                    // Looks up "addEffect" by name and falls back to the direct call if the lookup
                    // or the call fails.
                    result = (boolean) m.invoke(living, newInst);
                } catch (Exception e) {
                    result = living.m_7292_(newInst);
                }
            }

            // Only the result of the last, highest-level addition is returned.
            return result;
        }

        // Default path: use native addEffect
        try {
            Method m = LivingEntity.class.getMethod("addEffect", MobEffectInstance.class);
            m.setAccessible(true);
            // Non-ZONE effects go through the same reflective-then-direct path unchanged.
            return (boolean) m.invoke(living, instance);
        } catch (Exception e) {
            return living.m_7292_(instance);
        }
    }

}
