/*
 * Replaces each String.equals call inside the base Test2 procedure with a name match that prefers
 * an override name stored on the entity and also accepts the part of the other string before a "
 * ×" separator. The override is cleared whenever the entity's PRESS_Z flag is not set. require = 0
 * keeps loading from failing if no such call is found.
 */
package com.dordalin.mixin.selection;

import net.mcreator.jujutsucraft.procedures.Test2Procedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = Test2Procedure.class, remap = false)
public class Test2ProcedureMixin {
    @Redirect(
            method = "execute",
            at = @At(value = "INVOKE", target = "Ljava/lang/String;equals(Ljava/lang/Object;)Z"),
            remap = false,
            require = 0
    )
    private static boolean dordalin$matchCursedSpiritBaseName(String name, Object other, LevelAccessor world, double x, double y, double z, Entity entity) {
        // A null name or a non-String argument keeps plain equals behaviour, with a null name
        // giving false instead of throwing.
        if (name == null || !(other instanceof String otherStr)) {
            return name != null && name.equals(other);
        }

        try {
            // Clearing happens before the override is read, so the override is used only while
            // PRESS_Z is set.
            if (entity != null && !entity.getPersistentData().m_128471_("PRESS_Z")) {
                clearOverride(entity);
            }
        } catch (Throwable ignored) {}

        String selected = name;

        if (entity != null) {
            try {
                String override = entity.getPersistentData().m_128461_("JJA_GETO_SUMMON_NAME_OVERRIDE");
                if (override != null && !override.isBlank()) {
                    selected = override;
                }
            } catch (Throwable ignored) {}
        }

        if (selected.equals(otherStr)) return true;

        // Names may carry a " \u00d7<count>" suffix; compare against the base name too
        int sep = otherStr.indexOf(" \u00d7");
        // sep > 0 requires a non-empty base; for "Foo ×3", sep is 3 and the base is "Foo".
        if (sep > 0) {
            String base = otherStr.substring(0, sep);
            if (selected.equals(base)) return true;
        }

        return false;
    }

    private static void clearOverride(Entity entity) {
        if (entity == null) return;
        try {
            entity.getPersistentData().m_128473_("JJA_GETO_SUMMON_NAME_OVERRIDE");
        } catch (Throwable ignored) {}
    }
}
