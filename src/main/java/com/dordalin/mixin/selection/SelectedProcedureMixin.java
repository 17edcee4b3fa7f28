/*
 * Just before the base selection procedure calls WhenRespawnProcedure, gives a server player a
 * random profession when the forceRandomCursedTechnique config is on. The player's active
 * technique id decides whether cursed spirit is allowed, and RandomSelectionUtils.applyProfession
 * receives the resulting two flags.
 */
package com.dordalin.mixin.selection;

import com.dordalin.util.RandomSelectionUtils;

import java.util.HashMap;

import net.mcreator.jujutsucraft.JujutsucraftConfig;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.SelectedProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SelectedProcedure.class)
public abstract class SelectedProcedureMixin {
    
    @Inject(
        method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;Ljava/util/HashMap;)V",
        at = @At(value = "INVOKE", 
                 target = "Lnet/mcreator/jujutsucraft/procedures/WhenRespawnProcedure;execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
                 shift = At.Shift.BEFORE),
        remap = false
    )
    private static void dordalin$applyRoleBeforeRespawn(LevelAccessor world, double x, double y, double z, 
                                                             Entity entity, HashMap guistate, CallbackInfo ci) {
        if (!(entity instanceof ServerPlayer sp)) return;
        
        sp.m_9236_();
        
        boolean forceRandom = false;
        try {
            // A failed config read counts as off, so nothing is changed.
            forceRandom = Boolean.TRUE.equals(JujutsucraftConfig.forceRandomCursedTechnique.get());
        } catch (Throwable ignored) {}
        
        if (!forceRandom) return;
        
        double techniqueId = 0.0D;
        try {
            // Uses the second technique slot when SecondTechnique is set, else the first; a
            // missing capability or any failure gives 0.
            techniqueId = sp.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).map(tc -> tc.SecondTechnique ? tc.PlayerCurseTechnique2 : tc.PlayerCurseTechnique).orElse(0.0D);
        } catch (Throwable ignored) {}
        
        // Exact comparisons: only ids -1 and 29 rule out cursed spirit.
        boolean allowCursedSpirit = Double.compare(techniqueId, -1.0D) != 0 && Double.compare(techniqueId, 29.0D) != 0;
        
        boolean cursedSpirit = false;
        boolean curseUser = false;
        
        // One coin flip picks spirit or curse user, never both; for technique 5 a true flip gives
        // spirit true and curse user false.
        if (allowCursedSpirit) {
            boolean pickSpirit = sp.m_217043_().m_188499_();
            cursedSpirit = pickSpirit;
            curseUser = !pickSpirit;
        } else {
            cursedSpirit = false;
            curseUser = sp.m_217043_().m_188499_();
        }
        
        RandomSelectionUtils.applyProfession(sp, curseUser, cursedSpirit);
    }
}
