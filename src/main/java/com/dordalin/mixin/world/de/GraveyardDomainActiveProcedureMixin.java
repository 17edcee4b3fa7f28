/*
 * Hooks Graveyard Domain's execute so that its radius reads use the configured domain radius and
 * its summon commands are moved relative to the caster's stored domain center. The head injection
 * records the entity in a thread-local, and the return injection clears it. While execute runs,
 * the command redirect uses that entity to read x_pos_doma, y_pos_doma and z_pos_doma. It then
 * rewrites each parsable summon position as the center plus the offset times a radius ratio.
 */
package com.dordalin.mixin.world.de;

import com.dordalin.system.config.DordaLinConfigs;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.GraveyardDomainActiveProcedure;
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
 * Scale Graveyard spawned summons around the domain center.
 * Coordinates around "x_pos_doma / y_pos_doma / z_pos_doma" are scaled by the radius ratio.
 */
@Mixin(value = GraveyardDomainActiveProcedure.class, priority = 900)
public class GraveyardDomainActiveProcedureMixin {

    /**
     * Entity passed to the execute call running on this thread, or null when no call is in
     * progress.
     */
    private static final ThreadLocal<Entity> CURRENT_ENTITY = new ThreadLocal<>();

    @Inject(
            method = "execute",
            at = @At("HEAD"),
            remap = false
    )
    private static void jja$head(LevelAccessor world, Entity entity, CallbackInfo ci) {
        // Set before the procedure body runs, so every summon issued in this call can see the
        // caster.
        CURRENT_ENTITY.set(entity);
    }

    @Inject(
            method = "execute",
            at = @At("RETURN"),
            remap = false
    )
    private static void jja$return(LevelAccessor world, Entity entity, CallbackInfo ci) {
        // Removed on return so a stale caster is not used by commands run later on the same
        // thread.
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
        // The config value replaces each read of the shared DomainExpansionRadius field within
        // execute.
        return DordaLinConfigs.getDomainExpansionRadius();
    }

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
        // A missing source or command gives 0 without running anything.
        if (source == null || command == null) return 0;
        Entity caster = CURRENT_ENTITY.get();
        // With no caster recorded, no domain center is known, so the command runs unchanged.
        if (caster == null) return instance.m_230957_(source, command);
        if (!command.startsWith("summon ")) return instance.m_230957_(source, command);

        try {
            String[] parts = command.split("\\s+");
            // At least five tokens are needed: summon, the entity id, and x, y and z.
            if (parts.length >= 5) {
                double sx;
                double sy;
                double sz;
                try {
                    // If any coordinate fails to parse, all three become NaN and the command is
                    // not rewritten.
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
                    // ratio is actual over base, or 1 when base is zero or negative.
                    double ratio = (base <= 0.0) ? 1.0 : (actual / base);

                    // Example: with the center at (0, 70, 0), a summon at (6, 70, -8) and ratio r,
                    // the new position is (6r, 70, -8r). A ratio within 1e-9 of 1 leaves the text
                    // untouched.
                    if (Math.abs(ratio - 1.0) > 1.0e-9) {
                        sx = cx + (sx - cx) * ratio;
                        sy = cy + (sy - cy) * ratio;
                        sz = cz + (sz - cz) * ratio;

                        StringBuilder rebuilt = new StringBuilder();
                        rebuilt.append(parts[0]).append(' ').append(parts[1]).append(' ');
                        rebuilt.append(sx).append(' ').append(sy).append(' ').append(sz);
                        // Tokens from index 5 on are appended back with single spaces.
                        for (int i = 5; i < parts.length; i++) rebuilt.append(' ').append(parts[i]);
                        command = rebuilt.toString();
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // If anything in the try block threw, command still holds the original text here.
        return instance.m_230957_(source, command);
    }
}
