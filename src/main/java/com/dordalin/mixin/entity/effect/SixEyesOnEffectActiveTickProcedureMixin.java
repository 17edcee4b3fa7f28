/*
 * Rewrites particle commands dispatched inside the six-eyes tick procedure's execute so the
 * particle id follows a nearby player's energy color. The HEAD injection stores execute's entity
 * argument in a thread-local, and the RETURN injection clears it. In between, every matching
 * command call in the body goes through the redirect. When the command source's entity is a Player
 * and the command is a particle command whose id contains particle_curse_power, the redirect reads
 * the coordinates from tokens 2 to 4. It then searches a 3-block cube around that point for the
 * nearest entity other than the context entity. If that entity is a Player, its color code selects
 * a colored id.
 */
package com.dordalin.mixin.entity.effect;

import java.util.Comparator;

import net.mcreator.jujutsucraft.procedures.ReturnEnergyColorProcedure;
import net.mcreator.jujutsucraft.procedures.SixEyesOnEffectActiveTickProcedure;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Recolors the six-eyes effect particle.
 *
 * When the procedure runs a "particle_curse_power" particle command, the nearest player at the
 * particle coordinates (other than the context entity) is looked up and the particle id is
 * replaced with the variant matching that player's energy color.
 */
@Mixin(value = SixEyesOnEffectActiveTickProcedure.class, priority = 1000)
public class SixEyesOnEffectActiveTickProcedureMixin {

    /**
     * Bridges the two injections and the redirect: the redirect only receives command arguments,
     * so the entity passed to execute is read from here to exclude it from the target search.
     */
    private static final ThreadLocal<Entity> CURRENT_ENTITY = new ThreadLocal<>();

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$head(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Set before the body runs, so every redirected dispatch within the same execute call sees
        // it.
        CURRENT_ENTITY.set(entity);
    }

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jja$return(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Cleared on return so the thread no longer holds the entity once the call completes.
        CURRENT_ENTITY.remove();
    }

    /**
     * require = 0 lets the mixin apply even when no matching call exists, and every path below
     * ends in exactly one dispatch of either the original or the rewritten command.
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
    private static int jja$replaceSixEyesParticle(Commands instance, CommandSourceStack source, String command) {
        if (source == null || command == null) {
            return instance.m_230957_(source, command);
        }

        // A failing lookup leaves cmdEntity null, which falls through to the unchanged dispatch.
        Entity cmdEntity = null;
        try {
            cmdEntity = source.m_81373_();
        } catch (Throwable ignored) {
        }

        // Only commands whose source entity is a Player are rewritten, and that player is the
        // fallback entity excluded from the search.
        if (!(cmdEntity instanceof Player viewer)) {
            return instance.m_230957_(source, command);
        }

        try {
            // Keep behavior, just during command dispatch change the particle id string.
            if (!command.startsWith("particle ")) return instance.m_230957_(source, command);
            
            // Splitting on whitespace runs means the rebuilt command joins tokens with single
            // spaces; e.g. "particle jujutsucraft:particle_curse_power 10 64 -3" gives the id at
            // index 1 and the coordinates at 2–4.
            String[] parts = command.split("\\s+");
            if (parts.length < 2) return instance.m_230957_(source, command);

            String particleName = parts[1];
            if (particleName == null) return instance.m_230957_(source, command);
            // A substring match, so any id containing particle_curse_power qualifies, including an
            // already colored one.
            if (!particleName.contains("particle_curse_power")) return instance.m_230957_(source, command);

            // Find target player near particle coordinates, excluding the context entity.
            Player targetPlayer = jja$resolveParticleTargetPlayer(source, parts, viewer);
            if (targetPlayer == null) return instance.m_230957_(source, command);

            double color = ReturnEnergyColorProcedure.execute(targetPlayer);
            String resolved = particleName;
            // Codes 1 to 5 select a colored id, e.g. 3.0 gives red; any other value keeps the
            // original id.
            if (color == 1.0D) resolved = "jujutsucraft:particle_curse_power_blue";
            else if (color == 2.0D) resolved = "jujutsucraft:particle_curse_power_orange";
            else if (color == 3.0D) resolved = "jujutsucraft:particle_curse_power_red";
            else if (color == 4.0D) resolved = "jujutsucraft:particle_curse_power_green";
            else if (color == 5.0D) resolved = "jujutsucraft:particle_curse_power_purple";

            parts[1] = resolved;

            StringBuilder rebuilt = new StringBuilder();
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) rebuilt.append(' ');
                rebuilt.append(parts[i]);
            }
            command = rebuilt.toString();
        } catch (Throwable ignored) {
            // If anything goes wrong, fall back to original command.
        }

        // Reached after a rewrite and after a swallowed failure; in the latter case command still
        // holds the original string.
        return instance.m_230957_(source, command);
    }

    /**
     * Returns null with fewer than five tokens, with a non-numeric coordinate such as a relative ~
     * form (parseDouble throws and is caught), or when the nearest entity is not a Player.
     */
    private static Player jja$resolveParticleTargetPlayer(CommandSourceStack source, String[] parts, Player viewer) {
        if (source == null || parts == null || parts.length < 5) return null;
        try {
            double x = Double.parseDouble(parts[2]);
            double y = Double.parseDouble(parts[3]);
            double z = Double.parseDouble(parts[4]);

            Entity viewerContext = CURRENT_ENTITY.get();
            // Prefers the entity captured at execute HEAD when it is a Player; otherwise the
            // command's source player is the one excluded.
            Entity contextEntity = (viewerContext instanceof Player) ? viewerContext : viewer;

            // A cube with side length 3 centered on the point; e.g. (10, 64, -3) spans x 8.5–11.5,
            // y 62.5–65.5 and z -4.5 to -1.5.
            AABB box = new AABB(x - 1.5D, y - 1.5D, z - 1.5D, x + 1.5D, y + 1.5D, z + 1.5D);

            // The entity with the smallest m_20275_(x, y, z) wins, so a nearer non-player yields
            // null even if a player is also inside the box.
            Entity nearest = source.m_81372_()
                .m_6443_(Entity.class, box, e -> e != null && e.m_6084_())
                    .stream()
                    .filter(e -> e != contextEntity)
                    .min(Comparator.comparingDouble(e -> e.m_20275_(x, y, z)))
                    .orElse(null);

            if (nearest instanceof Player targetPlayer) {
                return targetPlayer;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
}
