/*
 * Adds projectile removal to the per-tick effect procedure and rewrites the commands it issues. A
 * living entity qualifies when it is sneaking and either has SUKUNA_EFFECT or, as a ServerPlayer,
 * has finished the GRADE_SPECIAL advancement. For a qualifying entity, each Projectile within 5
 * blocks of its bounding box is killed and marked with a slash particle. The HEAD injection never
 * cancels, so the original procedure still runs afterwards.
 */
package com.dordalin.mixin.entity.ct;

import com.dordalin.entity.advancement.AdvancementService;
import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.system.util.SorcererSpecialDoubleJumpCommandService;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.procedures.SukunaEffectOnEffectActiveTickProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SukunaEffectOnEffectActiveTickProcedure.class, remap = false)
public abstract class SukunaEffectOnEffectActiveTickProcedureMixin {

    /**
     * Every command string the procedure executes first passes through
     * SorcererSpecialDoubleJumpCommandService together with the affected entity. The result of
     * running the rewritten command is returned in place of the original's.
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
    private static int jja$rewriteDoubleJumpGrantForFallbackOnly(
            net.minecraft.commands.Commands commands,
            net.minecraft.commands.CommandSourceStack source,
            String command,
            Entity entity) {
        return commands.m_230957_(source, SorcererSpecialDoubleJumpCommandService.rewriteDoubleJumpGrantCommand(command, entity));
    }

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void execute(Entity entity, CallbackInfo ci) {
        // Only sneaking living entities are checked; others skip the advancement lookup and the
        // search entirely.
        if (entity instanceof LivingEntity livingEntity && livingEntity.m_6144_()) {
            boolean hasSukunaEffect = livingEntity.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());

            boolean hasSpecialGrade = false;
            if (entity instanceof ServerPlayer player) {
                // An exception from the advancement lookup leaves hasSpecialGrade false.
                try {
                    hasSpecialGrade = AdvancementService.isAdvancementDone(player, DordaLinConstants.GRADE_SPECIAL);
                } catch (Exception e) {
                }
            }

            if (hasSukunaEffect || hasSpecialGrade) {
                LevelAccessor world = entity.m_9236_();
                // The bounding box grows by 5 on every side. For example, an entity 0.6 wide is
                // searched over a box 10.6 wide.
                AABB searchArea = entity.m_20191_().m_82400_(5.0);
                List<Entity> nearbyEntities = world.m_45976_(Entity.class, searchArea);

                for (Entity target : nearbyEntities) {
                    if (target instanceof Projectile) {
                        // Only projectiles are removed; other entities in range, including the
                        // caster, are untouched.
                        target.m_6074_();

                        if (world instanceof ServerLevel serverLevel) {
                            // One slash particle marks each removed projectile, and only when the
                            // level is a ServerLevel.
                            serverLevel.m_8767_(JujutsucraftModParticleTypes.PARTICLE_SLASH.get(),
                                    target.m_20185_(), target.m_20186_(), target.m_20189_(),
                                    1, 0.1, 0.1, 0.1, 0.1);
                        }
                    }
                }
            }
        }
    }
}
