/*
 * Scales player health and armor from the player's jujutsucraft level, curse technique and head
 * item by supplying replacement results for Math.min and Math.round calls made elsewhere, plus a
 * rewritten health_boost command string. onExecuteHead stores the entity in a thread-local held by
 * MixinCallerContext and onExecuteReturn removes it. Both redirect methods read that thread-local,
 * so they see the entity only when called between those two calls on the same thread. With no
 * entity set, they fall back to plain Math.min or Math.round. Level and technique lookups read the
 * player's capability variables and use defaults when the capability is absent.
 */
package com.dordalin.entity.physical;

import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.system.util.MixinCallerContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Player Physical Ability Service - Business logic for enhancing player physical
 * capabilities based on skills and equipment (e.g. health scaling, armor extension).
 */
public final class PlayerPhysicalAbilityService {
    private PlayerPhysicalAbilityService() {
    }

    /**
     * Returns the command unchanged unless it mentions minecraft:health_boost. Otherwise every
     * number right after "minecraft:health_boost infinite " becomes the larger of the first such
     * number and the level amplifier. Example: level 30 gives 30/2-1 = 14, so "infinite 20" stays
     * 20 and "infinite 5" becomes 14. Any outer failure is logged and the input is returned
     * untouched.
     */
    public static String modifyHealthBoostCommand(CommandSourceStack src, String originalCmd) {
        try {
            if (originalCmd == null || !originalCmd.contains("minecraft:health_boost")) {
                return originalCmd; // only operate on health boost commands
            }
            Entity ent = src.m_81373_();
            // Sources that are not server players get level 1.0, which yields round(1/3) = 0.
            double level = getPlayerLevel(ent);
            double levelHealth;
            // Piecewise curve: below 19 the amplifier grows by a third per level and caps at 4,
            // reached at level 12. From 19 upward it is half the level minus one, so level 19
            // gives 8.5, which Math.round turns into 9.
            if (level >= 19.0) {
                levelHealth = level / 2.0 - 1.0;
            } else {
                levelHealth = Math.min(level / 3.0, 4.0);
            }
            int amp = (int) Math.round(levelHealth);
            try {
                Pattern pat = Pattern.compile("(?<=minecraft:health_boost infinite )\\d+");
                Matcher m = pat.matcher(originalCmd);
                // MIN_VALUE marks "no usable number", for example when the digits overflow int and
                // parsing fails, so the computed amp is used alone.
                int origAmp = Integer.MIN_VALUE;
                if (m.find()) {
                    try {
                        origAmp = Integer.parseInt(m.group());
                    } catch (NumberFormatException nfe) {
                        origAmp = Integer.MIN_VALUE;
                    }
                }
                int finalAmp = amp;
                if (origAmp != Integer.MIN_VALUE) {
                    finalAmp = Math.max(origAmp, amp);
                }
                // apply replacement with computed final amplifier
                return originalCmd.replaceAll("(?<=minecraft:health_boost infinite )\\d+",
                        String.valueOf(finalAmp));
            } catch (Throwable t) {
                // This fallback ignores the command's own number and writes only the level
                // amplifier.
                DordaLinConstants.LOGGER.error("Error parsing health boost command", t);
                // fallback: replace with computed amp
                return originalCmd.replaceAll("(?<=minecraft:health_boost infinite )\\d+", String.valueOf(amp));
            }
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.error("Error in modifyHealthBoostCommand", t);
            return originalCmd;
        }
    }

    /**
     * Must be paired with onExecuteReturn on the same thread; otherwise later redirect calls on
     * that thread would read a stale entity.
     */
    public static void onExecuteHead(Entity entity) {
        MixinCallerContext.PLAYER_PHYSICAL_CURRENT.set(entity);
    }

    public static void onExecuteReturn() {
        MixinCallerContext.PLAYER_PHYSICAL_CURRENT.remove();
    }

    // Replacement for the redirected Math.min(...) of the armor clamp
    public static double redirectMinForArmorClamp(double value, double limit) {
        // Only the 30.0 and 20.0 clamps are handled; any other limit falls back to vanilla min.
        if (Double.compare(limit, 30.0) == 0 || Double.compare(limit, 20.0) == 0) {
            // Only a living entity wearing HANAMI_EYE_HELMET on its head, with technique 14 and
            // without 21, gets the raised value; every other case returns the normal min.
            try {
                Entity e = MixinCallerContext.PLAYER_PHYSICAL_CURRENT.get();
                if (!(e instanceof LivingEntity))
                    return Math.min(value, limit);
                LivingEntity liv = (LivingEntity) e;
                ItemStack head = liv.m_6844_(EquipmentSlot.HEAD);
                if (head == null || head.m_41720_() != JujutsucraftModItems.HANAMI_EYE_HELMET.get())
                    return Math.min(value, limit);
                // eligible only with curse technique 14 and without curse technique 21
                boolean isHanami = hasCurseTechnique(e, 14.0D);
                // hasCurseTechnique is false for anything but a server player, so only server
                // players can qualify.
                boolean isItadori = hasCurseTechnique(e, 21.0D);
                if (!isHanami || isItadori) {
                    // not eligible: vanilla clamp applies
                    return Math.min(value, limit);
                }
                // eligible: raise the value instead of clamping
                if (Double.compare(limit, 30.0) == 0) {
                    // Example: value 35 against limit 30 returns 39 instead of 30, so the limit no
                    // longer caps the result.
                    return value + 4.0;
                } else if (Double.compare(limit, 20.0) == 0) {
                    // Example: value 25 against limit 20 returns 25.5.
                    return value + 0.5;
                } else {
                    return value;
                }
            } catch (Throwable t) {
                DordaLinConstants.LOGGER.error("Error in redirectMinForArmorClamp", t);
                // On failure the value comes back unclamped, not the min.
                return value;
            }
        }
        return Math.min(value, limit);
    }

    // Replace Math.round(...) when computing health -> use level-based formula for
    // server players
    public static long redirectRoundForHealth(double value) {
        // For a server player in context the incoming value is ignored and the same level curve as
        // modifyHealthBoostCommand is used. Example: level 10 gives round(3.33) = 3.
        try {
            Entity e = MixinCallerContext.PLAYER_PHYSICAL_CURRENT.get();
            if (e instanceof ServerPlayer player) {
                double level = getPlayerLevel(player);
                double computed;
                if (level >= 19.0) {
                    computed = level / 2.0 - 1.0;
                } else {
                    computed = Math.min(level / 3.0, 4.0);
                }
                return Math.round(computed);
            }
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.error("Error in redirectRoundForHealth", t);
        }
        // default fallback
        return Math.round(value);
    }

    /**
     * Reads PlayerLevel from the capability, or from a fresh PlayerVariables when the capability
     * is absent; non-server players and errors yield 1.0.
     */
    private static double getPlayerLevel(Entity ent) {
        if (ent instanceof ServerPlayer player) {
            try {
                JujutsucraftModVariables.PlayerVariables hostVars = player
                        .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftModVariables.PlayerVariables());
                return hostVars.PlayerLevel;
            } catch (Throwable t) {
                DordaLinConstants.LOGGER.error("Error in getPlayerLevel", t);
                return 1.0D;
            }
        }
        return 1.0D;
    }

    /**
     * True when either the first or the second curse technique slot equals ct exactly.
     */
    private static boolean hasCurseTechnique(Entity entity, double ct) {
        try {
            if (!(entity instanceof ServerPlayer player))
                return false;
            JujutsucraftModVariables.PlayerVariables hostVars = player
                    .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());
            return Double.compare(hostVars.PlayerCurseTechnique, ct) == 0
                    || Double.compare(hostVars.PlayerCurseTechnique2, ct) == 0;
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.error("Error in hasCurseTechnique", t);
            return false;
        }
    }
}
