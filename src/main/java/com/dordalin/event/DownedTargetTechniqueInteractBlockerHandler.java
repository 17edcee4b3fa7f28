/*
 * Cancels a server-side player-on-player entity interaction when the target is downed and the
 * interacting player holds one specific jujutsucraft technique id in either technique slot. Revive
 * must be enabled for the interacting player. Non-player targets, standing targets and players
 * without that id pass through.
 */
package com.dordalin.event;

import com.dordalin.entity.revive.ReviveService;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Prevents players with Uraume's technique from interacting with downed players.
 */
@Mod.EventBusSubscriber(modid = "dordalin", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DownedTargetTechniqueInteractBlockerHandler {
    /**
     * Technique id matched with Double.compare against both PlayerCurseTechnique and
     * PlayerCurseTechnique2.
     */
    private static final double CT_URAUME_ICE = 24.0;

    private DownedTargetTechniqueInteractBlockerHandler() {
    }

    /**
     * HIGHEST priority lets this cancel before normal-priority listeners run; later listeners only
     * see the event if they accept cancelled events.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (event == null || event.getLevel().m_5776_())
            return;

        if (!(event.getEntity() instanceof ServerPlayer rescuer))
            return;
        if (!(event.getTarget() instanceof ServerPlayer target))
            return;

        if (!ReviveService.isEnabled(rescuer))
            return;
        // Block only if the passive target is down.
        if (!ReviveService.isDowned(target))
            return;

        JujutsucraftModVariables.PlayerVariables vars = rescuer
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(null);
        // Without the capability, the interaction is allowed.
        if (vars == null)
            return;

        boolean isUraume = hasTechnique(vars, CT_URAUME_ICE);
        if (!isUraume)
            return;

        // Cancel the interaction at the source
        event.setCanceled(true);
        // FAIL is reported as the outcome of the cancelled interaction.
        event.setCancellationResult(InteractionResult.FAIL);
    }

    private static boolean hasTechnique(JujutsucraftModVariables.PlayerVariables vars, double techniqueId) {
        if (vars == null)
            return false;
        return Double.compare(vars.PlayerCurseTechnique, techniqueId) == 0
                || Double.compare(vars.PlayerCurseTechnique2, techniqueId) == 0;
    }
}
