/*
 * Replaces the domain radius that MeimeiDomainActiveProcedure.execute reads from the shared map
 * variables with the configured value. It also intercepts each command that execute runs, so a
 * "summon" with numeric coordinates can have them moved about the caster's stored domain center. A
 * per-thread slot, filled at HEAD and emptied at RETURN, carries the caster to the command
 * redirect, which otherwise sees only the source and the text. Non-summon commands, and summons
 * with relative, missing or unparsable coordinates, run untouched.
 */
package com.dordalin.mixin.world.de;

import com.dordalin.system.config.DordaLinConfigs;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.MeimeiDomainActiveProcedure;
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
 * Meimei Domain - Active boundary behavior mixin
 *
 * Adjustments:
 * - Use dynamic radius config via DomainExpansionRadius
 * - Scale embedded summon coordinates by (actual/base)
 */
@Mixin(value = MeimeiDomainActiveProcedure.class, priority = 900)
public class MeimeiDomainActiveProcedureMixin {

    /**
     * Caster of the execute call now in progress on this thread; when null, the summon redirect
     * runs commands without change.
     */
    private static final ThreadLocal<Entity> CURRENT_ENTITY = new ThreadLocal<>();

    /**
     * Has to fill the slot before the body issues any command, or the redirect would see no
     * caster.
     */
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$head(LevelAccessor world, Entity entity, CallbackInfo ci) {
        CURRENT_ENTITY.set(entity);
    }

    /**
     * Empties the slot so later commands on this thread are not linked to this caster.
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
        // Ignores the passed MapVariables, so every DomainExpansionRadius read inside execute
        // yields the config value, not what the map holds.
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
        // A null source or command is not run at all and reports 0.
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

        // Any failure between here and the rebuild falls back to the command text as received.
        try {
            // Expected: summon <entity> <x> <y> <z> ...
            String[] parts = command.split("\\s+");
            // Five tokens are needed: "summon", the entity id and x, y, z; a shorter command has
            // nothing to rescale.
            if (parts.length < 5) {
                return instance.m_230957_(source, command);
            }

            // coords may be numeric or relative like ~ ~1 ~ etc. We only scale numeric; otherwise skip.
            double sx = Double.NaN, sy = Double.NaN, sz = Double.NaN;
            // Relative tokens like "~" or "~1" throw here; axes parsed before the throw keep their
            // values, and the others remain NaN.
            try {
                sx = Double.parseDouble(parts[2]);
                sy = Double.parseDouble(parts[3]);
                sz = Double.parseDouble(parts[4]);
            } catch (NumberFormatException ignored) {
                // coordinates not numeric -> keep original
            }

            // Every axis must be numeric; "summon x 10 ~ 5" leaves sy as NaN, so that command runs
            // as written.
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
                // Each axis is moved along its offset from the center; with center z 50, summon z
                // 44 and scale 0.5, nz is 50 + (-6) * 0.5 = 47.
                double nx = cx + (sx - cx) * scale;
                double ny = cy + (sy - cy) * scale;
                double nz = cz + (sz - cz) * scale;

                // The command word and entity id are kept verbatim, and the coordinates are
                // written in Java double form, so 47 is written as "47.0".
                StringBuilder rebuilt = new StringBuilder();
                rebuilt.append(parts[0]).append(' ').append(parts[1]).append(' ');
                rebuilt.append(nx).append(' ').append(ny).append(' ').append(nz);
                // Remaining tokens such as NBT data follow in order, joined by single spaces, so
                // extra whitespace from the original is collapsed.
                for (int i = 5; i < parts.length; i++) {
                    rebuilt.append(' ').append(parts[i]);
                }
                command = rebuilt.toString();
            }
        } catch (Throwable ignored) {
            // If anything goes wrong, keep original command.
        }

        // Runs the rebuilt command when a rescale applied, otherwise the text as received.
        return instance.m_230957_(source, command);
    }
}
