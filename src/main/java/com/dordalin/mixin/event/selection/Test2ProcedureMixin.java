/*
 * Changes the host summon-release procedure in two places. Every String.equals call inside execute
 * is redirected so that a cursed-spirit name can match through a stored name override, through its
 * translation key or localized text, or with a trailing " ×" count removed. Every command still
 * runs, and after a successful teleport the released spirit near the target is found and handed to
 * SummonEnhancementService, which enhances it and charges the player extra curse power. Because of
 * require = 0, a missing target does not cause an error.
 */
package com.dordalin.mixin.event.selection;

import com.dordalin.entity.summon.SummonEnhancementService;
import com.dordalin.system.util.TranslationKeyComponentService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.mcreator.jujutsucraft.procedures.Test2Procedure;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = Test2Procedure.class, remap = false)
public class Test2ProcedureMixin {

    private static final Pattern TP_COMMAND_PATTERN = Pattern.compile(
            "execute in ([^ ]+) run tp @s (-?\\d+(?:\\.\\d+)?) (-?\\d+(?:\\.\\d+)?) (-?\\d+(?:\\.\\d+)?)"
    );

    @Redirect(
            method = "execute",
            at = @At(value = "INVOKE", target = "Ljava/lang/String;equals(Ljava/lang/Object;)Z"),
            remap = false,
            require = 0
    )
    private static boolean dordalin$matchCursedSpiritBaseName(
            String name,
            Object other,
            LevelAccessor world,
            double x,
            double y,
            double z,
            Entity entity
    ) {
        // A null receiver gives false and a non-String argument falls back to plain equals, so
        // those comparisons behave just as they do in the host.
        if (name == null || !(other instanceof String otherStr)) return name != null && name.equals(other);

        try {
            // The override lasts only while PRESS_Z is set. Otherwise it is removed here, and the
            // host's own name is what gets compared.
            if (entity == null || !entity.getPersistentData().m_128471_("PRESS_Z")) {
                clearOverride(entity);
            }
        } catch (Throwable ignored) {
        }

        String selected = name;
        if (entity != null) {
            try {
                String override = entity.getPersistentData().m_128461_("JJA_GETO_SUMMON_NAME_OVERRIDE");
                if (override != null && !override.isBlank()) {
                    selected = override;
                }
            } catch (Throwable ignored) {
            }
        }

        if (TranslationKeyComponentService.equalsKeyOrLocalized(selected, otherStr)) return true;

        // For "Spirit ×3" the separator is at index 6, so "Spirit" is compared as well. A
        // separator at index 0 is ignored because the base would be empty.
        int sep = otherStr.indexOf(" ×");
        if (sep > 0) {
            String base = otherStr.substring(0, sep);
            if (TranslationKeyComponentService.equalsKeyOrLocalized(selected, base)) return true;
        }

        return false;
    }

    @Redirect(
            method = "execute",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/commands/Commands;m_230957_(Lnet/minecraft/commands/CommandSourceStack;Ljava/lang/String;)I"),
            remap = false,
            require = 0
    )
    private static int dordalin$applyGetoReleaseEnhancementAndCost(
            Commands instance,
            CommandSourceStack source,
            String command,
            LevelAccessor world,
            double x,
            double y,
            double z,
            Entity entity
    ) {
        // The host command always runs, and its result is returned unchanged. The enhancement is
        // an extra step that happens only after a successful teleport made for a player.
        int result = instance.m_230957_(source, command);

        if (result <= 0) return result;
        if (!(entity instanceof Player player)) return result;
        if (command == null) return result;
        if (!command.contains(" run tp @s ")) return result;

        LivingEntity spirit = findReleasedSpiritAfterTeleport(player, source, command);
        if (spirit != null) {
            double extraCost = SummonEnhancementService.applyGetoReleaseEnhancementAndComputeExtraCost(spirit, player);
            SummonEnhancementService.applyExtraCostToCursePowerChange(player, extraCost);
        }

        return result;
    }

    private static LivingEntity findReleasedSpiritAfterTeleport(Player player, CommandSourceStack source, String command) {
        // The entity of the command source is the fallback whenever parsing fails, the level is
        // missing, or no better candidate is found.
        LivingEntity fromSource = (source.m_81373_() instanceof LivingEntity living) ? living : null;
        if (player == null || player.m_9236_().m_5776_()) return fromSource;

        Matcher matcher = TP_COMMAND_PATTERN.matcher(command == null ? "" : command);
        if (!matcher.find()) return fromSource;

        ServerLevel targetLevel = resolveServerLevel(player, matcher.group(1));
        if (targetLevel == null) return fromSource;

        double x;
        double y;
        double z;
        try {
            x = Double.parseDouble(matcher.group(2));
            y = Double.parseDouble(matcher.group(3));
            z = Double.parseDouble(matcher.group(4));
        } catch (Throwable ignored) {
            return fromSource;
        }

        Vec3 center = new Vec3(x, y, z);
        // A zero-size box at the target, inflated by 2, gives a scan cube 4 blocks on each side.
        // Only living entities pass the filter.
        AABB scanBox = new AABB(center, center).m_82400_(2.0D);
        // When the UUID is null, owner is empty, so the ownership match below can never pick a
        // candidate.
        String owner = player.m_20148_() == null ? "" : player.m_20148_().toString();

        LivingEntity firstOwned = null;
        for (LivingEntity candidate : targetLevel.m_6443_(LivingEntity.class, scanBox, Entity::m_6084_)) {
            if (!candidate.getPersistentData().m_128471_("CursedSpirit")) continue;
            if (fromSource != null && candidate.m_20148_().equals(fromSource.m_20148_())) return candidate;

            String ownerUuid = candidate.getPersistentData().m_128461_("OWNER_UUID");
            // The teleported source spirit wins; else a cursed spirit whose OWNER_UUID equals this
            // player's UUID is taken, the first such match. Otherwise the source entity is the fallback.
            if (firstOwned == null && (!owner.isEmpty() && owner.equals(ownerUuid))) {
                firstOwned = candidate;
            }
        }

        return firstOwned != null ? firstOwned : fromSource;
    }

    private static ServerLevel resolveServerLevel(Player player, String dimensionId) {
        if (!(player instanceof ServerPlayer sp)) return null;
        if (dimensionId == null || dimensionId.isBlank()) return null;

        try {
            // A dimension id that ResourceLocation rejects throws an exception here, which is
            // turned into null.
            ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(dimensionId));
            return sp.f_8924_.m_129880_(key);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void clearOverride(Entity entity) {
        Test2ProcedureHookService.clearOverride(entity);
    }

    private static final class Test2ProcedureHookService {

        public static void clearOverride(Entity entity) {
            if (entity == null) return;
            try {
                entity.getPersistentData().m_128473_("JJA_GETO_SUMMON_NAME_OVERRIDE");
            } catch (Throwable ignored) {
            }
        }
    }
}
