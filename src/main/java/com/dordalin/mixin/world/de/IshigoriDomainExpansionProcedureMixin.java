/*
 * Changes IshigoriDomainExpansionProcedure.execute in three places: radius reads come from
 * DordaLinConfigs, summon commands may have their coordinates rescaled about the caster's stored
 * domain centre, and each m_128459_ tag read is passed through DomainBuildSpeedService. The HEAD
 * inject puts the caster in a thread-local that the command and tag redirects read, and the RETURN
 * inject removes it afterwards. Without the caster, commands run unchanged, and the service
 * receives null.
 */
package com.dordalin.mixin.world.de;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.world.domain.DomainBuildSpeedService;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.IshigoriDomainExpansionProcedure;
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

@Mixin(value = IshigoriDomainExpansionProcedure.class, remap = false)
public class IshigoriDomainExpansionProcedureMixin {

    /**
     * Caster of the execute call now running on this thread; it is set at HEAD and removed at
     * RETURN.
     */
    private static final ThreadLocal<Entity> CURRENT_ENTITY = new ThreadLocal<>();
    private static final String CNT1_TRIGGER_STATE_KEY =
            "jja_ishigori_domain_expansion_entity_spawn_accel";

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
            remap = false,
            require = 0)
    private static double jja$domainRadius(JujutsucraftModVariables.MapVariables vars) {
        // The MapVariables argument is unused; every radius read in execute gets the configured
        // value.
        return DordaLinConfigs.getDomainExpansionRadius();
    }

    @Redirect(method = "execute",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/commands/Commands;m_230957_(Lnet/minecraft/commands/CommandSourceStack;Ljava/lang/String;)I"),
            remap = false,
            require = 0)
    private static int jja$scaleDomainSummon(Commands instance, CommandSourceStack source, String command) {
        // A null source or command skips the original call and reports 0 to execute.
        if (source == null || command == null) {
            return 0;
        }

        // The caster supplies the centre keys below, so without one the command runs as given.
        Entity caster = CURRENT_ENTITY.get();
        if (caster == null) {
            return instance.m_230957_(source, command);
        }
        // Only summon commands carry coordinates to rescale; anything else passes straight
        // through.
        if (!command.startsWith("summon ")) {
            return instance.m_230957_(source, command);
        }

        try {
            // Splitting on runs of whitespace gives "summon", the entity id, then x y z at indexes
            // 2 to 4; fewer than five tokens leaves the command alone.
            String[] parts = command.split("\\s+");
            if (parts.length >= 5) {
                double sx;
                double sy;
                double sz;
                try {
                    sx = Double.parseDouble(parts[2]);
                    sy = Double.parseDouble(parts[3]);
                    sz = Double.parseDouble(parts[4]);
                } catch (NumberFormatException nfe) {
                    // Relative or local coordinates such as "~" or "^2" fail to parse, so the NaN
                    // marker leaves the command unchanged.
                    sx = sy = sz = Double.NaN;
                }

                if (!Double.isNaN(sx) && !Double.isNaN(sy) && !Double.isNaN(sz)) {
                    double centerX = caster.getPersistentData().m_128459_("x_pos_doma");
                    double centerY = caster.getPersistentData().m_128459_("y_pos_doma");
                    double centerZ = caster.getPersistentData().m_128459_("z_pos_doma");

                    double base = DordaLinConfigs.getDomainExpansionRadius();
                    double actual = base;
                    // The ratio falls back to 1 when the configured radius is zero or negative,
                    // which avoids dividing by it.
                    double ratio = (base <= 0D) ? 1D : (actual / base);

                    // Each coordinate moves along its offset from the centre by the ratio: with
                    // centre x 100, summon x 110 and ratio 1.5, x becomes 100 + 10 × 1.5 = 115.0.
                    if (Math.abs(ratio - 1.0D) > 1.0e-9D) {
                        double nx = centerX + (sx - centerX) * ratio;
                        double ny = centerY + (sy - centerY) * ratio;
                        double nz = centerZ + (sz - centerZ) * ratio;

                        // The command is rebuilt with single spaces, and tokens after z are
                        // appended in order, so runs of whitespace in any trailing NBT collapse to
                        // one space.
                        StringBuilder rebuilt = new StringBuilder();
                        rebuilt.append(parts[0]).append(' ').append(parts[1]).append(' ');
                        rebuilt.append(nx).append(' ').append(ny).append(' ').append(nz);
                        for (int i = 5; i < parts.length; i++) {
                            rebuilt.append(' ').append(parts[i]);
                        }

                        command = rebuilt.toString();
                    }
                }
            }
        } catch (Throwable ignored) {}

        // Any exception above lands here with the command as it was, because the command is
        // reassigned only after a full rebuild.
        return instance.m_230957_(source, command);
    }

    @Redirect(method = "execute",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/nbt/CompoundTag;m_128459_(Ljava/lang/String;)D"),
            remap = false,
            require = 0)
    private static double jja$accelerateEntityPlacementCnt1(CompoundTag tag, String key) {
        // The stored value is read first, then replaced by the service's result for the caster,
        // key, 34 and this class's state key.
        double raw = tag.m_128459_(key);
        return DomainBuildSpeedService.remapCnt1ForThresholdTrigger(
                CURRENT_ENTITY.get(),
                key,
                raw,
                34D,
                CNT1_TRIGGER_STATE_KEY);
    }
}
