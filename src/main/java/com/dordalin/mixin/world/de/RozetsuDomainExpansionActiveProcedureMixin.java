/*
 * Adjusts RozetsuDomainExpansionActiveProcedure.execute. A HEAD injection stores the caster in a
 * thread-local and a RETURN injection clears it. Domain radius reads are replaced with the
 * configured radius. Each command that execute runs passes through jja$scaleDomainSummon. When a
 * command is a summon with three absolute numeric coordinates, it can be rewritten to move the
 * point along the line from the caster's stored domain centre, scaled by a ratio. Any other
 * command runs unchanged.
 */
package com.dordalin.mixin.world.de;

import com.dordalin.system.config.DordaLinConfigs;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.RozetsuDomainExpansionActiveProcedure;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Priority 900 is below the default 1000, so this mixin is applied before default-priority mixins
 * on the same class.
 */
@Mixin(value = RozetsuDomainExpansionActiveProcedure.class, priority = 900)
public class RozetsuDomainExpansionActiveProcedureMixin {
    /**
     * Holds the caster for the duration of execute on this thread. The command redirect needs it
     * to find the domain centre and returns the command untouched when it is null.
     */
    private static final ThreadLocal<Entity> CURRENT_ENTITY = new ThreadLocal<>();
    
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$head(LevelAccessor world, Entity entity, CallbackInfo ci) {
        CURRENT_ENTITY.set(entity);
    }
    
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jja$return(LevelAccessor world, Entity entity, CallbackInfo ci) {
        CURRENT_ENTITY.remove();
    }
    
    /**
     * Substitutes the configured radius for the MapVariables field, and the vars argument is
     * unused; require = 0 means a missing field read does not stop loading.
     */
    @Redirect(method = "execute", at = @At(value = "FIELD", target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$MapVariables;DomainExpansionRadius:D"), remap = false, require = 0)
    private static double jja$domainRadius(JujutsucraftModVariables.MapVariables vars) {
        return DordaLinConfigs.getDomainExpansionRadius();
    }

    // Rescale summon coordinates around the stored domain center.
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
        // Nothing is executed here: a null source or command yields 0 as the command result.
        if (source == null || command == null) return 0;
        Entity caster = CURRENT_ENTITY.get();
        // Without a caster there is no domain centre to scale around, so the command runs as
        // given.
        if (caster == null) return instance.m_230957_(source, command);

        // The match is case-sensitive and needs exactly one space after the word, so only literal
        // "summon " prefixes are candidates.
        if (!command.startsWith("summon ")) {
            return instance.m_230957_(source, command);
        }

        try {
            // Tokens are expected as summon, entity id, x, y, z, then any extra tokens. Relative
            // coordinates such as "~" or "~2" fail to parse. They leave at least one value NaN, so
            // the command is not rewritten.
            String[] parts = command.split("\\s+");
            if (parts.length >= 5) {
                double sx = Double.NaN, sy = Double.NaN, sz = Double.NaN;
                try {
                    sx = Double.parseDouble(parts[2]);
                    sy = Double.parseDouble(parts[3]);
                    sz = Double.parseDouble(parts[4]);
                } catch (NumberFormatException ignored) {}
                if (!Double.isNaN(sx) && !Double.isNaN(sy) && !Double.isNaN(sz)) {
                    // Centre coordinates come from the caster's persistent data, and a key that is
                    // not present reads as 0.
                    double centerX = caster.getPersistentData().m_128459_("x_pos_doma");
                    double centerY = caster.getPersistentData().m_128459_("y_pos_doma");
                    double centerZ = caster.getPersistentData().m_128459_("z_pos_doma");
                    double base = DordaLinConfigs.getDomainExpansionRadius();
                    double actual = base;
                    // A base of zero or less forces ratio 1 and so avoids dividing by zero.
                    // Because actual is set equal to base, a positive base also yields 1.
                    double ratio = (base <= 0) ? 1.0 : (actual / base);
                    // The tolerance leaves the command text untouched whenever the ratio is
                    // effectively 1, avoiding a reformat of the numbers.
                    if (Math.abs(ratio - 1.0) > 1e-9) {
                        // Each axis moves along the line from the centre. For example, centre x
                        // 100, summon x 110 and ratio r give 100 + 10·r.
                        double nx = centerX + (sx - centerX) * ratio;
                        double ny = centerY + (sy - centerY) * ratio;
                        double nz = centerZ + (sz - centerZ) * ratio;
                        // The new coordinates are written with Double's string form, for example
                        // 115.0. Later tokens are rejoined with single spaces, so runs of
                        // whitespace in the original collapse.
                        StringBuilder rebuilt = new StringBuilder();
                        rebuilt.append(parts[0]).append(' ').append(parts[1]).append(' ');
                        rebuilt.append(nx).append(' ').append(ny).append(' ').append(nz);
                        for (int i = 5; i < parts.length; i++) rebuilt.append(' ').append(parts[i]);
                        command = rebuilt.toString();
                    }
                }
            }
        } catch (Throwable ignored) {}
        // The original command dispatcher runs the command, whether or not it was rewritten, and
        // its integer result is returned to execute.
        return instance.m_230957_(source, command);
    }
}
