/*
 * Changes JinichiDomainProcedure.execute in three places: the domain radius comes from
 * DordaLinConfigs, summon commands may be rewritten with coordinates rescaled about the caster's
 * stored domain centre, and each m_128459_ tag read is replaced by the result from
 * DomainBuildSpeedService. The HEAD inject records the caster in a thread-local for the command
 * and tag redirects, and the RETURN inject removes it. If no caster is recorded, summon commands
 * run as given.
 */
package com.dordalin.mixin.world.de;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.world.domain.DomainBuildSpeedService;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.JinichiDomainProcedure;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = JinichiDomainProcedure.class, remap = false)
public class JinichiDomainProcedureMixin {

    /**
     * Caster for the execute call in progress on this thread, between the HEAD and RETURN injects.
     */
    private static final ThreadLocal<Entity> CURRENT_ENTITY = new ThreadLocal<>();

    /**
     * CNT1 acceleration trigger key.
     *
     * Threshold target for Jinichi is 34 CNT1.
     */
    private static final String CNT1_TRIGGER_STATE_KEY =
            "jja_jinichi_domain_entity_spawn_accel";

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$head(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        CURRENT_ENTITY.set(entity);
    }

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jja$return(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        CURRENT_ENTITY.remove();
    }

    @Redirect(method = "execute",
            at = @At(value = "FIELD",
                    target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$MapVariables;DomainExpansionRadius:D"),
            remap = false, require = 0)
    private static double jja$domainRadius(JujutsucraftModVariables.MapVariables vars) {
        // Every DomainExpansionRadius read in execute yields the configured value; the
        // MapVariables argument is not consulted.
        return DordaLinConfigs.getDomainExpansionRadius();
    }

    @Redirect(method = "execute",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/commands/Commands;m_230957_(Lnet/minecraft/commands/CommandSourceStack;Ljava/lang/String;)I"),
            remap = false, require = 0)
    private static int jja$scaleDomainSummon(Commands instance, CommandSourceStack source, String command) {
        // A null source or command skips the original call and hands 0 back to execute.
        if (source == null || command == null) return 0;

        Entity caster = CURRENT_ENTITY.get();
        if (caster == null) return instance.m_230957_(source, command);

        // Only commands starting with "summon " are parsed; anything else is passed to the
        // original call as given.
        if (!command.startsWith("summon ")) return instance.m_230957_(source, command);

        try {
            String[] parts = command.split("\\s+");
            if (parts.length >= 5) { // "summon minecraft:... x y z"
                double sx, sy, sz;
                try {
                    sx = Double.parseDouble(parts[2]);
                    sy = Double.parseDouble(parts[3]);
                    sz = Double.parseDouble(parts[4]);
                } catch (NumberFormatException nfe) {
                    // All three coordinates become NaN if any one fails to parse, for example a
                    // relative "~1", so the command stays as written.
                    sx = sy = sz = Double.NaN;
                }

                if (!Double.isNaN(sx) && !Double.isNaN(sy) && !Double.isNaN(sz)) {
                    // The centre comes from the caster's persistent data under the x_pos_doma,
                    // y_pos_doma and z_pos_doma keys.
                    double centerX = caster.getPersistentData().m_128459_("x_pos_doma");
                    double centerY = caster.getPersistentData().m_128459_("y_pos_doma");
                    double centerZ = caster.getPersistentData().m_128459_("z_pos_doma");

                    double base = com.dordalin.system.config.DordaLinConfigs.getDomainExpansionRadius();
                    double actual = base;
                    // A radius of zero or below gives ratio 1 instead of a division by zero.
                    double ratio = base <= 0 ? 1.0 : actual / base;

                    // Outside the 1e-9 tolerance, each coordinate is scaled about the centre:
                    // centre y 64, summon y 70 and ratio 2 give 64 + 6 × 2 = 76.0.
                    if (Math.abs(ratio - 1.0) > 1e-9) {
                        double nx = centerX + (sx - centerX) * ratio;
                        double ny = centerY + (sy - centerY) * ratio;
                        double nz = centerZ + (sz - centerZ) * ratio;

                        StringBuilder rebuilt = new StringBuilder();
                        rebuilt.append(parts[0]).append(' ').append(parts[1]).append(' ');
                        rebuilt.append(nx).append(' ').append(ny).append(' ').append(nz);
                        // Tokens after z are rejoined with single spaces, so extra whitespace
                        // inside trailing NBT is collapsed.
                        for (int i = 5; i < parts.length; i++) rebuilt.append(' ').append(parts[i]);
                        command = rebuilt.toString();
                    }
                }
            }
        } catch (Throwable ignored) {}

        // If any step above threw, the command reaches this call unchanged, because the command is
        // reassigned only after the rebuild completes.
        return instance.m_230957_(source, command);
    }

    @Redirect(method = "execute",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/nbt/CompoundTag;m_128459_(Ljava/lang/String;)D"),
            remap = false, require = 0)
    private static double jja$accelerateEntityPlacementCnt1(CompoundTag tag, String key) {
        // The raw tag value is read first, then the service's result for the caster, key, 34 and
        // the Jinichi state key is returned in its place.
        double raw = tag.m_128459_(key);

        return DomainBuildSpeedService.remapCnt1ForThresholdTrigger(
                CURRENT_ENTITY.get(),
                key,
                raw,
                34D,
                CNT1_TRIGGER_STATE_KEY
        );
    }
}
