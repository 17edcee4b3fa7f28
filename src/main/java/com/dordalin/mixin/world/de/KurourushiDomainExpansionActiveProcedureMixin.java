/*
 * Replaces the domain radius that KurourushiDomainExpansionActiveProcedure.execute reads from the
 * shared map variables with the configured value. It also intercepts every command execute runs,
 * so a "summon" command can have its numeric coordinates moved about the caster's stored domain
 * center. The HEAD hook puts the caster in a per-thread slot and the RETURN hook clears it. That
 * lets the command redirect, which only receives the source and the command text, reach the
 * caster's data. Commands that are not summons, or whose coordinates are relative, missing or
 * unparsable, run unchanged.
 */
package com.dordalin.mixin.world.de;

import com.dordalin.system.config.DordaLinConfigs;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KurourushiDomainExpansionActiveProcedure;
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
 * Kurourushi Domain Expansion - Active boundary behavior mixin
 *
 * Adjustments:
 * - Use dynamic radius config via DomainExpansionRadius
 * - Scale embedded summon coordinates by (actual/base)
 */
@Mixin(value = KurourushiDomainExpansionActiveProcedure.class, priority = 900)
public class KurourushiDomainExpansionActiveProcedureMixin {

    /**
     * Caster of the execute call now running on this thread, or null outside one; with null, the
     * summon redirect passes every command straight through.
     */
    private static final ThreadLocal<Entity> CURRENT_ENTITY = new ThreadLocal<>();

    /**
     * Has to run before any command in the body, so that the summon redirect sees this call's
     * caster rather than none.
     */
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$head(LevelAccessor world, Entity entity, CallbackInfo ci) {
        CURRENT_ENTITY.set(entity);
    }

    /**
     * Empties the slot, so a command run later on this thread outside execute is not tied to this
     * caster.
     */
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jja$return(LevelAccessor world, Entity entity, CallbackInfo ci) {
        CURRENT_ENTITY.remove();
    }

    /**
     * Read domain expansion radius dynamically from config.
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
        // Stands in for the DomainExpansionRadius field read and ignores the MapVariables it is
        // handed, so every such read in execute gets the config value whatever the map holds.
        return DordaLinConfigs.getDomainExpansionRadius();
    }

    /**
     * Scale embedded "summon" command coordinates by (actual/base),
     * relative to the domain center.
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
        // A null source or command is never run; the call reports 0.
        if (source == null || command == null) {
            return 0;
        }
        Entity caster = CURRENT_ENTITY.get();
        if (caster == null) {
            return instance.m_230957_(source, command);
        }

        // Only touch "summon ..." commands
        if (!command.startsWith("summon ")) {
            return instance.m_230957_(source, command);
        }

        // Any failure from here through the rebuild falls back to running the command text exactly
        // as received.
        try {
            // Expected: summon <entity> <x> <y> <z> ...
            String[] parts = command.split("\\s+");
            // The tokens "summon", the entity id and three coordinates make five; fewer means
            // there is no coordinate triple to work on.
            if (parts.length < 5) {
                return instance.m_230957_(source, command);
            }

            // coords may be numeric or relative like ~ ~1 ~ etc. We only scale numeric; otherwise skip.
            double sx = Double.NaN, sy = Double.NaN, sz = Double.NaN;
            // A relative token such as "~1" throws here; any axis parsed before the throw keeps
            // its value, and the rest stay NaN.
            try {
                sx = Double.parseDouble(parts[2]);
                sy = Double.parseDouble(parts[3]);
                sz = Double.parseDouble(parts[4]);
            } catch (NumberFormatException ignored) {
                // coordinates not numeric -> keep original
            }

            // All three axes must be numeric: "summon x 10 ~ 5" leaves sy as NaN, so that command
            // runs unchanged.
            if (Double.isNaN(sx) || Double.isNaN(sy) || Double.isNaN(sz)) {
                return instance.m_230957_(source, command);
            }

            // Center: domain center
            double cx = caster.getPersistentData().m_128459_("x_pos_doma");
            double cy = caster.getPersistentData().m_128459_("y_pos_doma");
            double cz = caster.getPersistentData().m_128459_("z_pos_doma");

            // scale = actual / base
            final double base = com.dordalin.system.config.DordaLinConfigs.getDomainExpansionRadius();
            final double actual = base;
            final double scale = (base <= 0.0) ? 1.0 : (actual / base);

            // Avoid changing vanilla-size behavior if scale is basically 1.0
            if (Math.abs(scale - 1.0) > 1e-9) {
                // Each axis moves along the line through the center; with center x 100, summon x
                // 110 and scale 2, nx is 100 + 10 * 2 = 120.
                double nx = cx + (sx - cx) * scale;
                double ny = cy + (sy - cy) * scale;
                double nz = cz + (sz - cz) * scale;

                // The first two tokens are kept as written, and the new coordinates use Java's
                // double formatting, so 120 is written as "120.0".
                StringBuilder rebuilt = new StringBuilder();
                rebuilt.append(parts[0]).append(' ').append(parts[1]).append(' ');
                rebuilt.append(nx).append(' ').append(ny).append(' ').append(nz);
                // Tokens after the coordinates, such as an NBT tag, are added back in order with
                // single spaces, so runs of whitespace from the original collapse to one.
                for (int i = 5; i < parts.length; i++) {
                    rebuilt.append(' ').append(parts[i]);
                }
                command = rebuilt.toString();
            }
        } catch (Throwable ignored) {
            // If anything goes wrong, keep original command.
        }

        // Runs the rebuilt text if a rescale happened, otherwise the original command.
        return instance.m_230957_(source, command);
    }
}
