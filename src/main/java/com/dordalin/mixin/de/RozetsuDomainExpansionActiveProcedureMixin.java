package com.dordalin.mixin.de;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.util.OpenBarrierDomainAutoAttackRange;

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
 * Radius:
 * MapVariables.DomainExpansionRadius reads are replaced by the configured radius;
 * summon positions are scaled around the domain center when the perk-aware
 * radius differs from it.
 */
@Mixin(value = RozetsuDomainExpansionActiveProcedure.class, priority = 900)
public class RozetsuDomainExpansionActiveProcedureMixin {

    /**
     * Holds the caster while execute runs, because the redirects below only receive the field
     * owner or call arguments. It is kept per thread, so separate threads never share a caster.
     */
    private static final ThreadLocal<Entity> CURRENT_ENTITY = new ThreadLocal<>();

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$head(LevelAccessor world, Entity entity, CallbackInfo ci) {
        CURRENT_ENTITY.set(entity);
    }

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jja$return(LevelAccessor world, Entity entity, CallbackInfo ci) {
        // Cleared on return so this thread does not keep the entity referenced after execute ends.
        CURRENT_ENTITY.remove();
    }

    /**
     * Returns the configured radius without perk expansion. Here the perk's effect comes only from
     * moving summon positions.
     */
    @Redirect(method = "execute", at = @At(value = "FIELD", target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$MapVariables;DomainExpansionRadius:D"), remap = false)
    private static double jja$domainRadius(JujutsucraftModVariables.MapVariables vars) {
        return DordaLinConfigs.getDomainExpansionRadius();
    }

    /**
     * Scales the coordinates of "summon" commands around the domain center
     * (x_pos_doma / y_pos_doma / z_pos_doma) using
     * pos = center + (pos - center) * (perkRadius / configRadius).
     *
     * `require = 0` lets the mixin skip this injector if no matching call exists.
     */
    @Redirect(method = "execute", at = @At(value = "INVOKE", target = "Lnet/minecraft/commands/Commands;m_230957_(Lnet/minecraft/commands/CommandSourceStack;Ljava/lang/String;)I"), remap = false, require = 0)
    private static int jja$scaleDomainSummon(Commands instance, CommandSourceStack source, String command) {
        // Nothing to run without a source or command.
        if (source == null || command == null)
            return 0;

        Entity caster = CURRENT_ENTITY.get();
        // No caster means the call happened outside an execute body, so the command runs
        // unchanged.
        if (caster == null)
            return instance.m_230957_(source, command);

        // Only rewrite "summon" commands
        if (!command.startsWith("summon "))
            return instance.m_230957_(source, command);

        try {
            // Relative coordinates such as "~" fail to parse below, so those commands run
            // unchanged.
            String[] parts = command.split("\\s+");
            // Format: summon <entity> <x> <y> <z> ...
            if (parts.length < 5)
                return instance.m_230957_(source, command);

            double sx;
            double sy;
            double sz;
            try {
                sx = Double.parseDouble(parts[2]);
                sy = Double.parseDouble(parts[3]);
                sz = Double.parseDouble(parts[4]);
            } catch (NumberFormatException nfe) {
                return instance.m_230957_(source, command);
            }

            double cx = caster.getPersistentData().m_128459_("x_pos_doma");
            double cy = caster.getPersistentData().m_128459_("y_pos_doma");
            double cz = caster.getPersistentData().m_128459_("z_pos_doma");

            // Scale ratio from the configured radius to the perk-aware radius.
            double R_new = DordaLinConfigs.getDomainExpansionRadius();
            double R_new_scaled = OpenBarrierDomainAutoAttackRange.expandRadiusIfOpenBarrier(R_new, caster);
            // A zero or negative configured radius gives ratio 1, which avoids dividing by it and
            // leaves the command untouched. With a configured radius of 22 and a perk radius of
            // 33, the ratio is 1.5.
            double ratio = R_new <= 0 ? 1.0D : (R_new_scaled / R_new);

            // Leave the command untouched when no scaling applies.
            if (Math.abs(ratio - 1.0D) <= 1e-9D)
                return instance.m_230957_(source, command);

            // With ratio 1.5, a summon 10 blocks east of the center moves to 15 blocks east.
            double nx = cx + (sx - cx) * ratio;
            double ny = cy + (sy - cy) * ratio;
            double nz = cz + (sz - cz) * ratio;

            StringBuilder rebuilt = new StringBuilder();
            rebuilt.append(parts[0]).append(' ').append(parts[1]).append(' ');
            rebuilt.append(nx).append(' ').append(ny).append(' ').append(nz);
            // Tokens after the coordinates, such as NBT, are re-appended in order and joined by
            // single spaces.
            for (int i = 5; i < parts.length; i++)
                rebuilt.append(' ').append(parts[i]);
            // Assigned only after the whole rebuild, so a failure anywhere above leaves the
            // original command for the final call.
            command = rebuilt.toString();
        } catch (Throwable ignored) {
            // On any error, run the original command.
        }

        return instance.m_230957_(source, command);
    }
}
