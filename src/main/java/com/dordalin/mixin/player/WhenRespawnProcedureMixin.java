/*
 * Extends the host respawn procedure on the server. Once the procedure finishes, the
 * completed-advancement procedure runs again at the respawn coordinates and, for server players,
 * the player-level recompute service is called. Both steps are skipped when the entity's
 * persistent data carries the suppression flag.
 */
package com.dordalin.mixin.player;

import com.dordalin.constant.DordaLinConstants;
import com.dordalin.util.PlayerLevelRecomputeService;

import net.mcreator.jujutsucraft.procedures.CompletedAdvancementProcedure;
import net.mcreator.jujutsucraft.procedures.WhenRespawnProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = WhenRespawnProcedure.class, remap = false)
public class WhenRespawnProcedureMixin {

    @Inject(
            method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            at = @At("TAIL"),
            remap = false
    )
    private static void jjaddon$recomputeOnRespawn(LevelAccessor world,
                                                   double x,
                                                   double y,
                                                   double z,
                                                   Entity entity,
                                                   CallbackInfo ci) {
        // Null entities and levels whose m_5776_ is true are skipped before any data is read.
        if (entity == null || entity.m_9236_().m_5776_()) return;

        try {
            // If reading the flag throws, the error is logged and the hook carries on as if the
            // flag were absent, so suppression happens only on a successful true read.
            if (entity.getPersistentData().m_128471_("JJA_SUPPRESS_COMPLETED_ADVANCEMENT_ON_RESPAWN")) {
                return;
            }
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.error("Error checking persistent data in recomputeOnRespawn", t);
        }

        // Re-run the completed-advancement procedure at the respawn position.
        CompletedAdvancementProcedure.execute(world, x, y, z, entity);

        // The recompute runs after the advancement procedure and only for a ServerPlayer; its
        // failures are logged and swallowed.
        try {
            if (entity instanceof ServerPlayer sp) {
                PlayerLevelRecomputeService.recomputeAfterPlayerLevelChange(sp);
            }
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.error("Error invoking recomputeAfterPlayerLevelChange", t);
        }
    }

    /**
     * Looks up the advancement by its parsed id and returns its progress's m_8193_; an id the
     * server does not know gives false.
     */
    private static boolean hasAdvancement(ServerPlayer player, String advancementId) {
        Advancement adv = player.m_20194_()
                .m_129889_()
                .m_136041_(ResourceLocation.parse(advancementId));
        if (adv == null) return false;
        AdvancementProgress progress = player.m_8960_().m_135996_(adv);
        return progress.m_8193_();
    }
}
