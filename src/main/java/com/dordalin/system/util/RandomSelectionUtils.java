package com.dordalin.system.util;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;

/**
 * Shared helpers for the Team Changer feature: the profession write and the
 * cooldown NBT key.
 */
public final class RandomSelectionUtils {

    /** NBT key for the random-selection cooldown. */
    public static final String COOLDOWN_KEY = "jja_random_select_cooldown";

    private RandomSelectionUtils() {}

    /**
     * Writes {@code PlayerProfession} for the chosen side and syncs the
     * player variables.
     *
     * <p>Values written:</p>
     * <ul>
     *     <li>{@code -2.0} — both flags set</li>
     *     <li>{@code -1.0} — Cursed Spirit</li>
     *     <li>{@code  0.0} — neither flag set</li>
     *     <li>{@code  1.0} — Curse User</li>
     * </ul>
     *
     * @param entity      entity to modify; ignored when null
     * @param curseUser   true if the chosen side is Curse User
     * @param cursedSpirit true if the chosen side is Cursed Spirit
     */
    public static void applyProfession(Entity entity, boolean curseUser, boolean cursedSpirit) {
        if (entity == null)
            return;

        double profession;
        if (curseUser && cursedSpirit)
            profession = -2.0;
        else if (curseUser)
            profession = 1.0;
        else if (cursedSpirit)
            profession = -1.0;
        else
            profession = 0.0;

        entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .ifPresent(cap -> {
                JujutsucraftModVariables.PlayerVariables vars = cap;
                vars.PlayerProfession = profession;
                vars.syncPlayerVariables(entity);
            });
    }
}
