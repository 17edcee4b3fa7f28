/*
 * Hooks Deadly Sentencing's execute so that its radius reads come from the config, its summon
 * commands are re-centered on the domain, and its target check is widened. The head hook stores
 * the casting entity in a thread-local and the return hook clears it. This lets the command
 * redirect, which only receives the command arguments, find the caster's stored domain center
 * while execute runs. Summon coordinates are then scaled around that center by a radius ratio. A
 * target refused by the original domain check can still be hit if its entity type has the
 * no_curse_power tag, unless it holds a strong Physical Gifted Effect.
 */
package com.dordalin.mixin.world.de;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.DeadlySentencingActiveProcedure;
import net.mcreator.jujutsucraft.procedures.LogicAttackDomainProcedure;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Deadly Sentencing: follow config radius and scale summon positions around the domain center.
 */
@Mixin(value = DeadlySentencingActiveProcedure.class, priority = 900)
public class DeadlySentencingActiveProcedureMixin {

    /**
     * Holds the caster of the execute call now running on this thread. It is null outside execute,
     * and then the summon redirect runs commands untouched.
     */
    private static final ThreadLocal<Entity> CURRENT_ENTITY = new ThreadLocal<>();
    /**
     * Entity-type tag key for forge:no_curse_power, built once and reused by every target check.
     */
    private static final TagKey<EntityType<?>> FORGE_NO_CURSE_POWER_TAG =
            TagKey.m_203882_(
                    Registries.f_256939_,
                    ResourceLocation.fromNamespaceAndPath("forge", "no_curse_power")
            );


    @Inject(
            method = "execute",
            at = @At("HEAD"),
            remap = false
    )
    private static void jja$head(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Must be set before any redirected command call inside execute, because the summon
        // redirect reads it to find the domain center.
        CURRENT_ENTITY.set(entity);
    }

    @Inject(
            method = "execute",
            at = @At("RETURN"),
            remap = false
    )
    private static void jja$return(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Clearing on return stops a finished call's caster from being used by a later, unrelated
        // command run on this thread.
        CURRENT_ENTITY.remove();
    }

    /**
     * Replace DomainExpansionRadius read with the configured radius.
     */
    @Redirect(
            method = "execute",
            at = @At(
                    value = "FIELD",
                    target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$MapVariables;DomainExpansionRadius:D"
            ),
            remap = false,
            require = 0
    )
    private static double jja$domainRadius(JujutsucraftModVariables.MapVariables vars) {
        // Every read of the map variable's DomainExpansionRadius inside execute gets the config
        // value instead. The vars instance is ignored.
        return DordaLinConfigs.getDomainExpansionRadius();
    }

    /**
     * Scale the summon coordinates around the domain center by the radius ratio.
     */
    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/commands/Commands;m_230957_(Lnet/minecraft/commands/CommandSourceStack;Ljava/lang/String;)I"
            ),
            remap = false,
            require = 0
    )
    private static int jja$scaleDomainSummon(Commands instance, CommandSourceStack source, String command) {
        // A null source or command skips running the command entirely and reports 0.
        if (source == null || command == null) return 0;
        Entity caster = CURRENT_ENTITY.get();
        if (caster == null) return instance.m_230957_(source, command);
        // Only text starting with "summon " followed by a single space is rewritten; any other
        // command runs as given.
        if (!command.startsWith("summon ")) return instance.m_230957_(source, command);

        try {
            // Splitting on runs of whitespace means repeated spaces in the trailing arguments
            // become single spaces if the command is rebuilt.
            String[] parts = command.split("\\s+");
            // Expected: summon <entity> <x> <y> <z> ...
            if (parts.length >= 5) {
                double sx;
                double sy;
                double sz;
                // Relative or local coordinates such as ~ or ^5 fail to parse, become NaN, and so
                // leave the command as written.
                try {
                    sx = Double.parseDouble(parts[2]);
                    sy = Double.parseDouble(parts[3]);
                    sz = Double.parseDouble(parts[4]);
                } catch (NumberFormatException nfe) {
                    sx = Double.NaN;
                    sy = Double.NaN;
                    sz = Double.NaN;
                }

                if (!Double.isNaN(sx) && !Double.isNaN(sy) && !Double.isNaN(sz)) {
                    double cx = caster.getPersistentData().m_128459_("x_pos_doma");
                    double cy = caster.getPersistentData().m_128459_("y_pos_doma");
                    double cz = caster.getPersistentData().m_128459_("z_pos_doma");

                    double base = DordaLinConfigs.getDomainExpansionRadius();
                    double actual = base;
                    // A non-positive base gives a ratio of 1, so the division never runs on zero
                    // and never flips the sign.
                    double ratio = (base <= 0.0) ? 1.0 : (actual / base);
                    // Example: with the center at (100, 64, 100), a summon at (110, 64, 100) and
                    // ratio r, x becomes 100 + 10 * r, while y and z keep their values because
                    // their offsets are 0. A ratio within 1e-9 of 1 keeps the original text.
                    if (Math.abs(ratio - 1.0) > 1.0e-9) {
                        sx = cx + (sx - cx) * ratio;
                        sy = cy + (sy - cy) * ratio;
                        sz = cz + (sz - cz) * ratio;

                        StringBuilder rebuilt = new StringBuilder();
                        rebuilt.append(parts[0]).append(' ').append(parts[1]).append(' ');
                        // Coordinates are written in Java's default double form, so an input of
                        // 110 comes back as 110.0.
                        rebuilt.append(sx).append(' ').append(sy).append(' ').append(sz);
                        // Everything after the three coordinates, such as NBT, is added back in
                        // its original order.
                        for (int i = 5; i < parts.length; i++) {
                            rebuilt.append(' ').append(parts[i]);
                        }
                        command = rebuilt.toString();
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // command is reassigned only after it has been fully rebuilt, so any exception above runs
        // the original text.
        return instance.m_230957_(source, command);
    }

    /**
     * Let Deadly Sentencing also affect targets tagged forge:no_curse_power.
     *
     * - Deadly Sentencing must NOT affect entities with "Physical Gifted Effect"
     *   at amplifier 4 or higher.
     */
    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/mcreator/jujutsucraft/procedures/LogicAttackDomainProcedure;execute(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity;)Z"
            ),
            remap = false,
            require = 0
    )
    private static boolean jja$deadlySentencingAffectsNoCursePowerTargets(
            LevelAccessor world,
            Entity domainOwner,
            Entity target
    ) {
        // The original domain check runs first. If it throws, it counts as not accepting the
        // target.
        boolean result;
        try {
            result = LogicAttackDomainProcedure.execute(world, domainOwner, target);
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("deadlySentencingAffectsNoCursePowerTargets: execute failed", t);
            result = false;
        }

        // A target accepted by the original check is returned as true before the gifted and tag
        // checks, so those checks only limit the added tag path.
        if (result) return true;
        if (!(target instanceof LivingEntity livingTarget)) return false;

        // Deadly Sentencing must NOT affect entities with "Physical Gifted Effect".
        if (isCompletelyPhysicallyGifted(livingTarget)) return false;

        // Reaching this point means the original check refused a living target that is not
        // excluded. It is let in only if its entity type has the forge:no_curse_power tag.
        try {
            return target.m_6095_() != null
                    && target.m_6095_().m_204039_(FORGE_NO_CURSE_POWER_TAG);
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("deadlySentencingAffectsNoCursePowerTargets: tag check failed", t);
            return false;
        }
    }

    private static boolean isCompletelyPhysicallyGifted(LivingEntity entity) {
        return DeadlySentencingActiveProcedureHookService.isCompletelyPhysicallyGifted(entity);
    }

    private static final class DeadlySentencingActiveProcedureHookService {
        /**
         * Looks up the mod's Physical Gifted Effect and returns true only when the entity has it
         * with amplifier 4 or more. For example, amplifier 3 gives false. A null entity, a missing
         * effect or any thrown error also gives false.
         */
        public static boolean isCompletelyPhysicallyGifted(LivingEntity entity) {
            if (entity == null) return false;
            try {
                MobEffect effect = JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get();
                if (effect == null) return false;
                if (!entity.m_21023_(effect)) return false;
                MobEffectInstance inst = entity.m_21124_(effect);
                return inst != null && inst.m_19564_() >= 4;
            } catch (Throwable t) {
                DordaLinConstants.LOGGER.debug("isCompletelyPhysicallyGifted: check failed", t);
                return false;
            }
        }
    }
}
