/*
 * Wraps the technique-selection button handler on the server. The HEAD hook stores the player's
 * PlayerCurseTechnique in a thread-local. For button 0 it merges the text state into the menu's
 * guistate, reads the two checkboxes, runs BalancedRandomCharacterSelectionService.runReplacement
 * and cancels the original handler. For other buttons the original runs, and the TAIL hook
 * compares the stored value with the current one. Both paths call
 * CharacterSelectionRandomizationService.onCharacterSelected only when the value changed and the
 * player is a ServerPlayer, and both clear the thread-local.
 */
package com.dordalin.mixin.network.key;

import com.dordalin.event.selection.CharacterSelectionRandomizationService;
import com.jujutsutweaks.event.selection.BalancedRandomCharacterSelectionService;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.network.SelectTechniqueButtonMessage;
import net.mcreator.jujutsucraft.world.inventory.SelectTechniqueMenu;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.util.LazyOptional;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * CONSOLIDATED mixin for SelectTechniqueButtonMessage.
 * - handleButtonAction: Intercept to perform randomization
 * - BEFORE: Notify CharacterSelectionRandomizationService when technique changes
 */
@Mixin(SelectTechniqueButtonMessage.class)
public class SelectTechniqueButtonMessageMixin {

    /** Use ThreadLocal to store technique before selection */
    private static final ThreadLocal<Double> jja$beforeTechnique = new ThreadLocal<>();

    /**
     * This hook is cancellable because button 0 is handled entirely here, and a cancelled call
     * never reaches the TAIL hook.
     */
    @Inject(method = "handleButtonAction", at = @At("HEAD"), cancellable = true, remap = false)
    private static void beforeHandleButtonAction(
            Player entity,
            int buttonID,
            int x, int y, int z,
            HashMap<String, Object> textstate,
            CallbackInfo ci) {

        // Guard: entity must not be null, server side only
        if (entity == null) return;
        if (entity.m_9236_().m_5776_()) return;

        // === Part 1: Capture technique before (for change detection) ===
        try {
            // jja$getTechnique catches its own errors and returns 0, so a value is always stored;
            // a player without the capability is recorded as 0.0.
            jja$beforeTechnique.set(jja$getTechnique(entity));
        } catch (Throwable ignored) {
        }

        // === Part 2: Intercept button 0 ===
        if (buttonID == 0) {
            try {
                // Update guistate with new text values
                HashMap<String, Object> guistate = SelectTechniqueMenu.guistate;
                if (textstate != null) {
                    for (Map.Entry<String, Object> entry : textstate.entrySet()) {
                        guistate.put(entry.getKey(), entry.getValue());
                    }
                }

                // Extract checkbox values from textstate
                boolean ct = false;
                boolean cs = false;
                if (textstate != null) {
                    Object ctValue = textstate.get("checkboxin:curse_user");
                    // Only String values are parsed, and parseBoolean ignores case; a missing key
                    // or a non-String value leaves the flag false.
                    if (ctValue instanceof String) {
                        // Client sends checkbox as String
                        ct = Boolean.parseBoolean((String) ctValue);
                    }

                    Object csValue = textstate.get("checkboxin:cursed_spirit");
                    if (csValue instanceof String) {
                        cs = Boolean.parseBoolean((String) csValue);
                    }
                }

                // The value stays 0.0 if runReplacement throws.
                double afterTech = 0.0;

                // Try to randomize the technique with the given checkboxes
                try {
                    BalancedRandomCharacterSelectionService.runReplacement(
                            entity.m_9236_(), x, y, z, entity, guistate, ct, cs);
                    afterTech = jja$getTechnique(entity);
                } catch (Throwable ex) {
                    // Ignore randomization failure
                }

                // Check if technique changed
                try {
                    // Example: before 3.0 and after 3.0 sends no notification; before 3.0 with a
                    // failed runReplacement leaves after at 0.0 and counts as a change.
                    double beforeTech = jja$beforeTechnique.get() != null ? jja$beforeTechnique.get() : 0.0;

                    if (entity instanceof ServerPlayer sp) {
                        if (Double.compare(beforeTech, afterTech) != 0) {
                            // Technique changed, record selection
                            CharacterSelectionRandomizationService.onCharacterSelected(sp);
                        }
                    }
                } catch (Throwable ignored) {
                }

                // Cleanup thread-local
                jja$beforeTechnique.remove();

                // Cancel original handler since we've handled it
                ci.cancel();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * This hook runs for buttons other than 0, and for button 0 only if the HEAD path threw before
     * cancelling.
     */
    @Inject(method = "handleButtonAction", at = @At("TAIL"), remap = false)
    private static void afterHandleButtonAction(
            Player entity,
            int buttonID,
            int x, int y, int z,
            HashMap<String, Object> textstate,
            CallbackInfo ci) {

        // Guard: entity must not be null, server side only
        if (entity == null) return;
        if (entity.m_9236_().m_5776_()) return;

        double beforeTech = 0.0;
        try {
            beforeTech = jja$beforeTechnique.get() != null ? jja$beforeTechnique.get() : 0.0;
        } catch (Throwable ignored) {
        } finally {
            // The finally clears the thread-local even if reading it fails, so no stale value is
            // left for a later call on the same thread.
            jja$beforeTechnique.remove();
        }

        double afterTech;
        try {
            afterTech = jja$getTechnique(entity);
        } catch (Throwable t) {
            return;
        }

        // Skip if no change
        if (Double.compare(beforeTech, afterTech) == 0) return;

        // Players that are not ServerPlayer are not recorded, even when the value changed.
        if (entity instanceof ServerPlayer sp) {
            CharacterSelectionRandomizationService.onCharacterSelected(sp);
        }
    }

    // ========== Helper Methods ==========

    /**
     * Get player technique from capability.
     */
    @Unique
    private static double jja$getTechnique(Player entity) {
        try {
            LazyOptional<JujutsucraftModVariables.PlayerVariables> capOpt =
                    entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null);
            // An absent capability reads as 0, the same result as a failed read, so change
            // detection cannot tell the two apart.
            if (!capOpt.isPresent()) return 0;
            JujutsucraftModVariables.PlayerVariables vars =
                    capOpt.orElse(new JujutsucraftModVariables.PlayerVariables());
            return vars.PlayerCurseTechnique;
        } catch (Throwable t) {
            return 0;
        }
    }
}
