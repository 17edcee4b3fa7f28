/*
 * Hooks Horizon of the Captivating Skandha's execute so that its radius reads use the configured
 * domain radius, and at the end of each call it may add a mini sea serpent. The head and return
 * injections keep the current entity in a thread-local for the duration of the call. The tail
 * injection spawns one serpent on even elapsed domain ticks. It does so only when the caster is a
 * living entity holding the domain expansion effect and whose persistent Failed flag is not set.
 * The serpent is placed at a random angle just inside the radius around the stored domain center.
 * It gets health from the caster's strength amplifier and a random launch direction with its
 * movement data written into persistent tags.
 */
package com.dordalin.mixin.world.de;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;
import com.jujutsutweaks.world.domain.DomainEffectTickService;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.HorizonOfTheCaptivatingSkandhaActiveProcedure;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Horizon of the Captivating Skandha: follow config radius and spawn a mini
 * sea serpent near the radius edge every 2 domain ticks.
 */
@Mixin(value = HorizonOfTheCaptivatingSkandhaActiveProcedure.class, priority = 900)
public class HorizonOfTheCaptivatingSkandhaActiveProcedureMixin {

    /**
     * Entity of the execute call running on this thread; set at the head and removed at return.
     */
    private static final ThreadLocal<Entity> CURRENT_ENTITY = new ThreadLocal<>();

    
    @Inject(
            method = "execute",
            at = @At("HEAD"),
            remap = false
    )
    private static void jja$head(LevelAccessor world, Entity entity, CallbackInfo ci) {
        CURRENT_ENTITY.set(entity);
    }

    @Inject(
            method = "execute",
            at = @At("RETURN"),
            remap = false
    )
    private static void jja$return(LevelAccessor world, Entity entity, CallbackInfo ci) {
        CURRENT_ENTITY.remove();
    }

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
        // Every read of DomainExpansionRadius in execute is answered with the config value; vars
        // is ignored.
        return DordaLinConfigs.getDomainExpansionRadius();
    }

    @Inject(
            method = "execute",
            at = @At("TAIL"),
            remap = false
    )
    private static void jja$autoSmallFishShikigami(LevelAccessor world, Entity entity, CallbackInfo ci) {
        // Serpents are only created on the server side.
        if (entity == null) return;
        if (!(world instanceof ServerLevel level)) return;
        try {
            // If reading the Failed flag throws, the error is logged and spawning goes on as if
            // the flag were not set.
            if (entity.getPersistentData().m_128471_("Failed")) return;
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("autoSmallFishShikigami: Failed check error", t);
        }
        if (!(entity instanceof LivingEntity living)) return;

        MobEffect domain = JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
        if (domain == null || !living.m_21023_(domain)) return;

        // A failed read leaves elapsedTicks at 0, which counts as even and so still spawns.
        int elapsedTicks = 0;
        try {
            elapsedTicks = DomainEffectTickService.getDomainElapsedTicks(living);
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("autoSmallFishShikigami: elapsed tick read failed", t);
            elapsedTicks = 0;
        }
        // Spawns on even ticks only. Example: 4 spawns, 5 is skipped, and a negative odd value
        // such as -1 also gives a nonzero remainder and is skipped.
        if ((elapsedTicks % 2) != 0) return;

        // Spawn mini sea serpents directly from this procedure, using the config radius.
        double baseRadius = DordaLinConfigs.getDomainExpansionRadius();
        // range is the diameter. The spawn offset below, range / 2 - 4, reduces to the radius
        // minus 4.
        double range = baseRadius * 2.0;

        // If reading the center throws, the remaining coordinates stay 0.0.
        double centerX = 0.0D;
        double centerY = 0.0D;
        double centerZ = 0.0D;
        try {
            centerX = entity.getPersistentData().m_128459_("x_pos_doma");
            centerY = entity.getPersistentData().m_128459_("y_pos_doma");
            centerZ = entity.getPersistentData().m_128459_("z_pos_doma");
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("autoSmallFishShikigami: center pos read failed", t);
        }

        int strengthAmp = 0;
        try {
            if (living.m_21023_(MobEffects.f_19600_)) {
                strengthAmp = living.m_21124_(MobEffects.f_19600_).m_19564_();
            }
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("autoSmallFishShikigami: strengthAmp read failed", t);
            strengthAmp = 0;
        }
        // Example: strength amplifier 2 gives 10 + 4 = 14 health, and no effect gives 10.
        double hp = 10.0D + (strengthAmp * 2.0D);

        double angle = Math.toRadians(Math.random() * 360.0D);
        // Example: radius 22 gives range 44, so the serpent is placed 22 - 4 = 18 blocks from the
        // center horizontally, at the center's y.
        double xPos = centerX + Math.sin(angle) * ((range / 2.0D) - 4.0D);
        double yPos = centerY;
        double zPos = centerZ + Math.cos(angle) * ((range / 2.0D) - 4.0D);

        EntityType<?> type = JujutsucraftModEntities.SEA_SERPENT_MINI.get();
        Entity entityinstance = type.m_20615_(level);
        if (entityinstance != null) {
            float initialYaw = level.m_213780_().m_188501_() * 360.0F;
            entityinstance.m_7678_(xPos, yPos, zPos, initialYaw, 0.0F);
            // Ammo setup runs after positioning and before health, so the health values below are
            // applied last.
            SetRangedAmmoProcedure.execute(entity, entityinstance);
            if (entityinstance instanceof LivingEntity ammoLiving) {
                if (ammoLiving.m_21051_(Attributes.f_22276_) != null) {
                    ammoLiving.m_21051_(Attributes.f_22276_).m_22100_(hp);
                }
                ammoLiving.m_21153_((float) hp);
            }

            float yaw = (float) (Math.random() * 360.0D);
            // pitch is between -67.5 and 0 degrees.
            float pitch = (float) (0.0D - (Math.random() * 67.5D));
            entityinstance.m_146922_(yaw);
            entityinstance.m_146926_(pitch);
            // The direction vector from pitch and yaw is scaled by 3 to give the launch power
            // stored in the tags and used as the initial motion.
            Vec3 dir = Vec3.m_82498_(pitch, yaw);
            double xPower = dir.f_82479_ * 3.0D;
            double yPower = dir.f_82480_ * 3.0D;
            double zPower = dir.f_82481_ * 3.0D;
            try {
                entityinstance.getPersistentData().m_128347_("movement", 1.0D);
                entityinstance.getPersistentData().m_128347_("x_power", xPower);
                entityinstance.getPersistentData().m_128347_("y_power", yPower);
                entityinstance.getPersistentData().m_128347_("z_power", zPower);
                // cnt1 is a whole number from -30 to 0.
                entityinstance.getPersistentData().m_128347_("cnt1", Math.round(Math.random() * -30.0D));
                entityinstance.getPersistentData().m_128347_("speed", 1.0D);
                // A failed tag write is logged, and the serpent still gets its motion and is added
                // below.
                entityinstance.getPersistentData().m_128379_("DomainAttack", true);
            } catch (Throwable t) {
                DordaLinConstants.LOGGER.debug("autoSmallFishShikigami: entity data write failed", t);
            }
            // Motion is set just before the entity is handed to the level.
            entityinstance.m_20256_(new Vec3(xPower, yPower, zPower));
            level.m_7967_(entityinstance);
        }
    }
}
