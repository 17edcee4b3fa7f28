/*
 * Changes how MalevolentShrineActiveProcedure.execute destroys terrain. Each of its calls to
 * BlockDestroyAllDirectionProcedure.execute is redirected so the Y it passes is capped below the
 * ground surface of that column. Right after each such call, a server-side hook makes further
 * destruction calls at random solid positions near the domain center stored on the caster, and
 * each goes through the same Y cap. Before those calls it writes destruction settings into the
 * caster's persistent data, passes the caster along, and afterwards adds to the caster's
 * dust_amount.
 */
package com.dordalin.mixin.world.de;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.BlockDestroyAllDirectionProcedure;
import net.mcreator.jujutsucraft.procedures.MalevolentShrineActiveProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Malevolent Shrine - Active boundary terrain destruction tweaks
 *
 * - Clamps the Y used by BlockDestroyAllDirectionProcedure to just below the terrain surface.
 * - On the server, adds extra terrain-destruction attempts around the domain center.
 */
@Mixin(value = MalevolentShrineActiveProcedure.class, priority = 1000)
public class MalevolentShrineActiveProcedureMixin {

    /**
     * Replaces the original destroy call; x, z and the entity pass through as given, and only Y is
     * changed.
     */
    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/mcreator/jujutsucraft/procedures/BlockDestroyAllDirectionProcedure;execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V"
            ),
            remap = false,
            require = 0
    )
    private static void jja$fixTerrainDestructionYInHost(
            LevelAccessor world,
            double x,
            double y,
            double z,
            Entity entity
    ) {
        double fixedY = jja$computeTerrainDestructionY(world, x, y, z);
        BlockDestroyAllDirectionProcedure.execute(world, x, fixedY, z, entity);
    }

    /**
     * Returns the given Y capped to one block below the surface at (x, z),
     * or the unchanged Y if the world is not a Level or anything fails.
     */
    private static double jja$computeTerrainDestructionY(LevelAccessor world, double x, double y, double z) {
        try {
            if (!(world instanceof Level level)) return y;

            // Block column of the point, using the floor of x and z, so -0.5 maps to column -1.
            int bx = Mth.m_14107_(x);
            int bz = Mth.m_14107_(z);

            // Use motion-blocking no leaves to approximate "surface" (ignores leaves/foliage).
            int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz) - 1;
            int minY = level.m_141937_();
            int maxY = level.m_151558_() - 1;
            // Both heights are clamped into the build range. With a heightmap value of 70,
            // surfaceY is 69 and targetY 68, so a requested Y of 75 becomes 68 while a Y of 60
            // stays 60.
            surfaceY = Mth.m_14045_(surfaceY, minY, maxY);
            int targetY = Mth.m_14045_(surfaceY - 1, minY, maxY);

            // Cap to just below the surface.
            return Math.min(y, (double) targetY);
        } catch (Throwable t) {
            // On failure it logs at debug level and returns the uncapped Y, so the destruction
            // still goes ahead.
            DordaLinConstants.LOGGER.debug("computeTerrainDestructionY: error", t);
            return y;
        }
    }

    /**
     * After each vanilla terrain-destruction call, runs extra destruction attempts at random
     * non-air positions around the domain center.
     *
     * - Server side only, and only while the domain expansion amplifier is positive.
     * - Attempts = round((strength amplifier + 1) * configured multiplier), clamped to 1..1024,
     *   minus the vanilla call itself.
     * - Each destroyed spot adds to dust_amount (capped at 200).
     */
    @org.spongepowered.asm.mixin.injection.Inject(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/mcreator/jujutsucraft/procedures/BlockDestroyAllDirectionProcedure;execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
                    shift = At.Shift.AFTER
            ),
            remap = false,
            require = 0
    )
    private static void jja$densifyOpenBarrierTerrainDestruction(
            LevelAccessor world,
            Entity entity,
            org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci
    ) {
        if (entity == null) return;
        // Extra destruction happens only outside a client-side level.
        if (world instanceof Level lvl && lvl.m_5776_()) return;

        // Only runs while the domain expansion amplifier is positive.
        int amp = 0;
        try {
            if (entity instanceof LivingEntity living) {
                MobEffect de = JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
                if (de != null && living.m_21023_(de) && living.m_21124_(de) != null) {
                    amp = living.m_21124_(de).m_19564_();
                }
            }
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("densifyOpenBarrierTerrainDestruction: amplifier error", t);
            return;
        }
        // A non-living caster, a missing effect or an amplifier of 0 all leave amp at 0, and no
        // extra work is done.
        if (amp <= 0) return;

        final double radius;
        try {
            // Spread below scales with this value. A config radius of 1.0 gives 18, so offsets
            // reach up to 9 blocks sideways and 0 to 3.6 blocks up.
            radius = DordaLinConfigs.getDomainExpansionRadius() * 18.0;
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("densifyOpenBarrierTerrainDestruction: radius read failed", t);
            return;
        }
        final double xCenter;
        final double yCenter;
        final double zCenter;
        int strengthAmp = 0;
        try {
            // The domain center saved on the caster; the random positions are scattered around it.
            xCenter = entity.getPersistentData().m_128459_("x_pos_doma");
            yCenter = entity.getPersistentData().m_128459_("y_pos_doma");
            zCenter = entity.getPersistentData().m_128459_("z_pos_doma");
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("densifyOpenBarrierTerrainDestruction: center pos read failed", t);
            return;
        }
        try {
            if (entity instanceof LivingEntity le) {
                // The amplifier of this effect drives the attempt count; without the effect it
                // stays 0.
                MobEffectInstance inst = le.m_21124_(MobEffects.f_19600_);
                if (inst != null) {
                    strengthAmp = Math.max(0, inst.m_19564_());
                }
            }
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("densifyOpenBarrierTerrainDestruction: strengthAmp read failed", t);
            strengthAmp = 0;
        }

        double multiplier = 1.0;
        try {
            // Config values below 0.1 are raised to 0.1 before the attempt count is worked out.
            multiplier = Math.max(0.1, DordaLinConfigs.MALEVOLENT_SHRINE_TERRAIN_DESTRUCTION_MULTIPLIER.get());
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("densifyOpenBarrierTerrainDestruction: multiplier read failed", t);
            multiplier = 1.0;
        }

        int totalAttempts;
        try {
            double product = (strengthAmp + 1) * multiplier;
            long rounded = Math.round(product);
            // Strength amplifier 2 with multiplier 1.5 gives 4.5, which rounds to 5 attempts;
            // amplifier 0 with multiplier 0.1 rounds to 0 and is lifted to 1; nothing goes past
            // 1024.
            totalAttempts = (int) Math.min(Math.max(rounded, 1L), 1024L);
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("densifyOpenBarrierTerrainDestruction: attempts calc failed", t);
            totalAttempts = Math.max(1, strengthAmp + 1);
        }
        // One attempt stands for the original call that just ran. So 5 attempts mean 4 extra
        // calls, and a total of 1 means none.
        int hostExtraAttempts = Math.max(0, totalAttempts - 1);

        // Destruction parameters for the extra BlockDestroyAllDirectionProcedure calls.
        try {
            // Written before the loop whether or not any extra call follows, and left on the
            // caster when this method returns, so any later reader of these keys on the caster
            // sees them too.
            entity.getPersistentData().m_128379_("noParticle", true);
            entity.getPersistentData().m_128379_("ExtinctionBlock", true);
            entity.getPersistentData().m_128347_("BlockRange", 16.0);
            entity.getPersistentData().m_128347_("BlockDamage", 99.0);
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("densifyOpenBarrierTerrainDestruction: host params failed", t);
        }

        RandomSource rand;
        try {
            // Uses the level's own random source when the world is a Level, and a newly created
            // one otherwise.
            rand = (world instanceof Level lvl1) ? lvl1.m_213780_() : RandomSource.m_216327_();
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("densifyOpenBarrierTerrainDestruction: random init failed", t);
            rand = RandomSource.m_216327_();
        }
        int dustAdds = 0;

        BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();

        for (int i = 0; i < hostExtraAttempts; i++) {
            double angle = rand.m_188500_() * (Math.PI * 2.0);
            // dist spans -0.5 to +0.5 times the radius, so with the random angle the point lands
            // in a disc of half the radius around the center; a negative value mirrors the point
            // across the center.
            double dist = radius * 0.5 * (rand.m_188500_() * 2.0 - 1.0);

            double x = xCenter + Math.sin(angle) * dist;
            // Height only ever goes from the center up to a fifth of the radius above it, before
            // the cap pulls it below the surface.
            double y = yCenter + rand.m_188500_() * radius * 0.2;
            double z = zCenter + Math.cos(angle) * dist;
            try {
                mut.m_122178_(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
                // Air positions are skipped and add no dust; if the check itself throws, the
                // position is treated as solid and destroyed anyway.
                if (world.m_46859_(mut)) continue;
            } catch (Throwable t) {
                DordaLinConstants.LOGGER.debug("densifyOpenBarrierTerrainDestruction: block check failed", t);
            }

            // Counted before the destroy call, so a destroy that fails still adds dust.
            dustAdds++;
            try {
                double fixedY = jja$computeTerrainDestructionY(world, x, y, z);
                BlockDestroyAllDirectionProcedure.execute(world, x, fixedY, z, entity);
            } catch (Throwable t) {
                DordaLinConstants.LOGGER.debug("densifyOpenBarrierTerrainDestruction: block destroy failed", t);
            }
        }

        if (dustAdds > 0) {
            try {
                double dust = entity.getPersistentData().m_128459_("dust_amount");
                // The total is capped at 200: with 198 stored and 4 additions it becomes 200.
                entity.getPersistentData().m_128347_("dust_amount", Math.min(dust + dustAdds, 200.0));
            } catch (Throwable t) {
                DordaLinConstants.LOGGER.debug("densifyOpenBarrierTerrainDestruction: dust update failed", t);
            }
        }
    }

}
