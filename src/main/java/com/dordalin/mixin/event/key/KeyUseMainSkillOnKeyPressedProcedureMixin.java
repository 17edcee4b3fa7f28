/*
 * Rewrites the select value stored in the main-skill key procedure, using the addon's technique
 * slots and a few special mappings. A nested helper does the work. If no slot key press is active
 * and select is 10 for an Okkotsu player whose Rika entity exists, it returns 19. Otherwise, for
 * an active slot press, it derives select from the stored technique ID, returning 19 when Rika is
 * present and 21 under the domain expansion effect. Missing data or an exception returns select
 * unchanged.
 */
package com.dordalin.mixin.event.key;

import com.dordalin.event.key.TechniqueSlotStorage;
import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.system.util.PlayerPersistentData;

import java.util.UUID;

import net.mcreator.jujutsucraft.entity.Rika2Entity;
import net.mcreator.jujutsucraft.entity.RikaEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyUseMainSkillOnKeyPressedProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = KeyUseMainSkillOnKeyPressedProcedure.class, remap = false)
public abstract class KeyUseMainSkillOnKeyPressedProcedureMixin {

    // Rewrites the "select" local when it is stored
    @ModifyVariable(
        method = "execute",
        at = @At("STORE"),
        name = "select",
        require = 0
    )
    private static double modifySelect(double select, LevelAccessor world, double x, double y, double z, Entity entity) {
        // Because require = 0, the mixin still applies when no local named select is found, and in
        // that case this hook never runs.
        return KeyUseMainSkillOnKeyPressedProcedureHookService.modifySelect(select, world, x, y, z, entity);
    }

        private static final class KeyUseMainSkillOnKeyPressedProcedureHookService {
            public static double modifySelect(double select, LevelAccessor world, double x, double y, double z, Entity entity) {
                // The outer catch makes every failure fall back to the original select.
                try {
                    if (!(entity instanceof Player player)) return select;

                    // slotPressed only decides whether the Rika check for a plain select of 10
                    // runs. It becomes true when a non-negative slot is stored and that slot's
                    // PRESS_SLOT_n flag is set.
                    boolean slotPressed = false;
                    // Check if slot key was pressed for main skill
                    try {
                        CompoundTag addon = player.getPersistentData().m_128469_("dordalin");
                        if (addon.m_128441_("slot_key_pressed_slot")) {
                            int pressedSlot = addon.m_128451_("slot_key_pressed_slot");
                            if (pressedSlot >= 0) {
                                String pressKey = "PRESS_SLOT_" + pressedSlot;
                                boolean isPressed = PlayerPersistentData.getBoolean(player, pressKey);
                                if (isPressed) {
                                    slotPressed = true;
                                }
                            }
                        }
                    } catch (Throwable ignored) {}

                    // Okkotsu with Rika present: map select 10 to 19
                    try {
                        // Double.compare against 10.0F widens the float to exactly 10.0, so only a
                        // select of 10 matches.
                        if (!slotPressed && Double.compare(select, 10.0F) == 0) {
                        var hostVars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                                .orElse(new JujutsucraftModVariables.PlayerVariables());
                        // Technique 5 in either the first or the second technique slot qualifies.
                        boolean isOkkotsu = Double.compare(hostVars.PlayerCurseTechnique, 5.0D) == 0
                                || Double.compare(hostVars.PlayerCurseTechnique2, 5.0D) == 0;
                        if (isOkkotsu) {
                            try {
                                String rikaUuid = player.getPersistentData().m_128461_("RIKA_UUID");
                                // A stored string that is not a valid UUID makes UUID.fromString
                                // throw; the catch absorbs it and execution continues to the slot
                                // path.
                                if (rikaUuid != null && !rikaUuid.isEmpty() && world instanceof ServerLevel _s) {
                                    UUID uid = UUID.fromString(rikaUuid);
                                    Entity r = _s.m_8791_(uid);
                                    // The UUID must resolve through _s.m_8791_ to a RikaEntity or
                                    // a Rika2Entity. A null result or any other entity gives no
                                    // mapping.
                                    if (r instanceof RikaEntity || r instanceof Rika2Entity) {
                                        if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                                            DordaLinConstants.LOGGER.debug("KeyUseMainSkillOnKeyPressed: Rika present — mapping select 10->19 (player={},uuid={})", player.m_5446_().getString(), rikaUuid);
                                        }
                                        return 19.0;
                                    }
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                        }
                    } catch (Throwable ignored) {}

                    // Check if player is pressing a slot key for main skill
                    CompoundTag addon = player.getPersistentData().m_128469_("dordalin");
                    // The slot data is read again here. No stored slot, a negative slot or an
                    // unset press flag leaves select as it was.
                    if (!addon.m_128441_("slot_key_pressed_slot")) return select;

                    int pressedSlot = addon.m_128451_("slot_key_pressed_slot");
                    if (pressedSlot < 0) return select;

                    // Check if slot was pressed NOW (not just stored)
                    String pressKey = "PRESS_SLOT_" + pressedSlot;
                    boolean isPressed = PlayerPersistentData.getBoolean(player, pressKey);
                    if (!isPressed) return select;

                    int techniqueId = TechniqueSlotStorage.getStoredTechnique(player, pressedSlot);
                    // A stored ID of 0 is treated as no technique in that slot, so select is kept.
                    if (techniqueId == 0) return select;

                    // Select number is the last two digits of the stored technique ID
                    int newSelect = techniqueId % 100;
                    
                    // Technique 510 or select 10 with Rika present: map to 19
                    try {
                        // newSelect is the ID's last two digits: for example, 510 gives 10 and
                        // 1520 gives 20. ID 510, or any ID ending in 10, maps to 19 when the same
                        // UUID lookup as above finds Rika.
                        if (techniqueId == 510 || newSelect == 10) {
                            try {
                                String rikaUuid = player.getPersistentData().m_128461_("RIKA_UUID");
                                if (rikaUuid != null && !rikaUuid.isEmpty() && world instanceof ServerLevel _s) {
                                    UUID uid = UUID.fromString(rikaUuid);
                                    Entity r = _s.m_8791_(uid);
                                    if (r instanceof RikaEntity || r instanceof Rika2Entity) {
                                        if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                                            DordaLinConstants.LOGGER.debug("KeyUseMainSkillOnKeyPressed: slot-tech Rika present — mapping select 10->19 (slot={},tech={})", pressedSlot, techniqueId);
                                        }
                                        return 19.0;
                                    }
                                }
                            } catch (Throwable ignored) {}
                        }
                    } catch (Throwable ignored) {}

                    // With the domain expansion effect active, map select 20 to 21
                    try {
                        // This check runs after the Rika one and applies only to slot-derived
                        // values. For example, ID 1520 under DOMAIN_EXPANSION returns 21 instead
                        // of 20.
                        MobEffect domain = JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
                        if (domain != null && player.m_21023_(domain) && newSelect == 20) {
                            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                                DordaLinConstants.LOGGER.debug("KeyUseMainSkillOnKeyPressed: domain_expansion present — mapping 20->21 (slot={},tech={})", pressedSlot, techniqueId);
                            }
                            return 21.0;
                        }
                    } catch (Throwable ignored) {}

                    if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                        DordaLinConstants.LOGGER.debug("KeyUseMainSkillOnKeyPressed: replacing select {} -> {} (slot={},tech={})", select, newSelect, pressedSlot, techniqueId);
                    }

                    // With no special case, the slot-derived number replaces select; for example,
                    // ID 1507 gives 7.
                    return (double) newSelect;
                } catch (Throwable t) {
                    // Any exception not caught by the inner blocks, such as one from reading
                    // persistent data, returns the original select.
                    return select;
                }
            }
        }
}
