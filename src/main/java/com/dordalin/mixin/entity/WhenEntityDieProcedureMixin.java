/*
 * Awards fame to a player who gets kill credit for a mob, running at the head of the death
 * procedure's execute without cancelling it. A chain of guards returns early for client-side
 * calls, ranged-ammo types, Shikigami-flagged entities, helper types, non-mobs, kills not credited
 * to a server player, mobs targeting their killer with cnt_target above 3, a disabled fame
 * gamerule, and entities carrying none of three NBT flags. Kills that pass add fame to the
 * player's capability and sync it, send a chat message, then call SorcererGradeService and the
 * three Beat procedures in that order.
 */
package com.dordalin.mixin.entity;

import com.dordalin.logic.advancement.SorcererGradeService;

import net.mcreator.jujutsucraft.init.JujutsucraftModGameRules;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.BeatEnemyProcedure;
import net.mcreator.jujutsucraft.procedures.BeatJujutsuSorcererProcedure;
import net.mcreator.jujutsucraft.procedures.BeatOtherProcedure;
import net.mcreator.jujutsucraft.procedures.WhenEntityDieProcedure;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin to WhenEntityDieProcedure for player kill recognition
 */
@Mixin(value = WhenEntityDieProcedure.class, remap = false)
public class WhenEntityDieProcedureMixin {

    private static final Logger LOGGER = LoggerFactory.getLogger(WhenEntityDieProcedureMixin.class);

    /**
     * Entity-type tag forge:ranged_ammo; a dying entity whose type is in it is skipped at the
     * first guard.
     */
    private static final TagKey<EntityType<?>> FORGE_RANGED_AMMO_TAG =
            TagKey.m_203882_(
                    Registries.f_256939_,
                    ResourceLocation.fromNamespaceAndPath("forge", "ranged_ammo")
            );

    /**
     * require = 0 lets the mixin load without error when no matching execute is found; the
     * injection then simply never runs.
     */
    @Inject(method = "execute", at = @At("HEAD"), remap = false, require = 0)
    private static void jjaddon$awardFameForPlayerKills(
            LevelAccessor world,
            double x, double y, double z,
            Entity entity,
            CallbackInfo ci
    ) {
        // CRITICAL: Validate all required objects
        if (entity == null) {
            return; // This is normal - entity can be null
        }

        // Only a full Level gives the side check and gamerules used below; other LevelAccessor
        // implementations are ignored.
        if (!(world instanceof Level)) {
            return;
        }

        Level level = (Level) world;

        // Only process on server side
        if (level.m_5776_()) {
            return;
        }

        // Additional safety checks
        try {
            // Check if entity is a projectile/ammo tag
            if (entity.m_6095_() != null && entity.m_6095_().m_204039_(FORGE_RANGED_AMMO_TAG)) {
                return; // Skip projectiles
            }
        } catch (Exception e) {
            // A failure here is only logged, so the kill keeps being processed as if the type were
            // not ammo.
            LOGGER.error("Error checking ranged ammo tag", e);
        }

        try {
            // Skip Shikigami
            if (entity.getPersistentData().m_128471_("Shikigami")) {
                return; // Skip shikigami
            }
        } catch (Exception e) {
            // As with the ammo check, an error lets the kill through instead of skipping it.
            LOGGER.error("Error checking Shikigami tag", e);
        }

        try {
            // Exclude helper entities by string check
            ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
            // With a null key this helper filter is not applied at all.
            if (key != null) {
                // Plain substring match on the registry path, so any type whose path merely
                // contains one of the four words, such as a path containing "barrier" anywhere, is
                // excluded.
                String path = key.m_135815_();
                if (path.contains("domain") ||
                        path.contains("shrine") ||
                        path.contains("screen") ||
                        path.contains("barrier")) {
                    return; // Skip helper entities
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error excluding helper entities", e);
        }

        // Check if it's a mob
        if (!(entity instanceof Mob)) {
            return;
        }

        Mob mob = (Mob) entity;
        LivingEntity killCredit;
        try {
            // If reading the kill credit throws, nothing is awarded for this death.
            killCredit = mob.m_21232_();
        } catch (Exception e) {
            LOGGER.error("Error getting kill credit", e);
            return;
        }

        // Check if killer is a player
        if (!(killCredit instanceof ServerPlayer)) {
            return;
        }

        ServerPlayer serverKiller = (ServerPlayer) killCredit;

        // A mob whose current target is the killer and whose cnt_target double exceeds 3 (for
        // example 4.0) earns nothing, while 3.0 still passes; an error here is logged and the kill
        // still counts.
        try {
            // Skip when the mob was targeting the killer and cnt_target is above 3
            if (mob.m_5448_() == serverKiller && entity.getPersistentData().m_128459_("cnt_target") > 3) {
                return;
            }
        } catch (Exception e) {
            LOGGER.error("Error checking host fame logic", e);
            // Continue anyway
        }

        // Check gamerule
        try {
            // When reading the gamerule throws, fame is still awarded.
            if (!level.m_46469_().m_46207_(JujutsucraftModGameRules.JUJUTSU_GAIN_FAME)) {
                return;
            }
        } catch (Exception e) {
            LOGGER.error("Error checking JUJUTSU_GAIN_FAME gamerule", e);
            // Continue anyway
        }

        // Check entity type
        String targetJp = "";
        boolean killCurse = false;

        try {
            // Flags are tested in this order, so an entity with both CursedSpirit and CurseUser
            // counts as a cursed spirit; only that branch sets killCurse. The translated text
            // becomes the kill message template.
            if (entity.getPersistentData().m_128471_("CursedSpirit")) {
                targetJp = Component.m_237115_("jujutsu.message.kill1").getString();
                killCurse = true;
            } else if (entity.getPersistentData().m_128471_("CurseUser")) {
                targetJp = Component.m_237115_("jujutsu.message.kill2").getString();
            } else if (entity.getPersistentData().m_128471_("jjkChara")) {
                targetJp = Component.m_237115_("jujutsu.message.kill3").getString();
            }
        } catch (Exception e) {
            LOGGER.error("Error determining target type", e);
            return;
        }

        // Skip if not a valid target
        if (targetJp.isEmpty()) {
            return;
        }

        // Get entity level strength
        double levelStrength = 0;
        try {
            if (entity instanceof LivingEntity) {
                LivingEntity live = (LivingEntity) entity;
                // The level is the amplifier of this one effect and stays 0 when the effect is
                // absent, so an unaffected mob counts as level 0.
                if (live.m_21023_(MobEffects.f_19600_) &&
                        live.m_21124_(MobEffects.f_19600_) != null) {
                    levelStrength = live.m_21124_(MobEffects.f_19600_).m_19564_();
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error getting level strength", e);
        }

        // Calculate fame
        double fameBase = Math.pow(levelStrength + 1, 2) + 1;

        // Add points to player
        final double fameToAdd = fameBase;
        // Fame is (level + 1)^2 + 1: level 0 gives 2, amplifier 2 gives 3^2 + 1 = 10. These final
        // copies exist because the capability lambda can capture only effectively final locals.
        final double levelStrengthFinal = levelStrength;
        // One-element array lets the lambda hand back the new fame total; it stays 0.0 when the
        // player has no capability, and that 0.0 is what the grade check then receives.
        final double[] playerFameAfter = {0.0};

        try {
            serverKiller.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .ifPresent(given -> {
                        given.PlayerFame += fameToAdd;
                        // Experience is raised to the kill's level but never lowered by a weaker
                        // kill.
                        given.PlayerExperience = Math.max(given.PlayerExperience, levelStrengthFinal);

                        playerFameAfter[0] = given.PlayerFame;

                        // SYNC to client
                        given.syncPlayerVariables(serverKiller);
                    });
        } catch (Exception e) {
            LOGGER.error("Error updating player variables", e);
        }

        // Show kill message with MVP prefix
        try {
            // [point] in the translated text becomes the rounded fame wrapped in Minecraft's bold
            // and reset codes, so 10.0 is shown as §l10§r.
            String message = targetJp.replace("[point]", "§l" + Math.round(fameToAdd) + "§r");
            // false sends the text to chat rather than the overlay above the hotbar.
            serverKiller.m_5661_(Component.m_237113_("[MVP]" + message), false);
        } catch (Exception e) {
            LOGGER.error("Error showing kill message", e);
        }

        // Cursed Spirit kill advancements
        if (killCurse) {
            // Only cursed-spirit kills reach this call, and it has no try-catch, so an exception
            // here propagates and skips the grade check and the Beat procedures.
            SorcererGradeService.awardFameAdvancement(serverKiller, levelStrength);
        }

        // Check for sorcerer grade achievement
        try {
            // Runs after the capability update so it sees the post-kill fame total.
            SorcererGradeService.awardSorcererGradeAdvancements(level, serverKiller, playerFameAfter[0]);
        } catch (Exception e) {
            LOGGER.error("Error checking grade advancements", e);
        }

        // Trigger advancement criteria
        try {
            // Wrap in try-catch as these may fail with custom entities
            BeatJujutsuSorcererProcedure.execute(entity, serverKiller);
        } catch (Exception e) {
            // Failures are only logged at debug level
            LOGGER.debug("BeatJujutsuSorcererProcedure failed (expected if not sorcerer)", e);
        }

        // Each Beat procedure has its own try, so one failing does not stop the next.
        try {
            BeatEnemyProcedure.execute(entity, serverKiller);
        } catch (Exception e) {
            LOGGER.debug("BeatEnemyProcedure failed", e);
        }

        try {
            BeatOtherProcedure.execute(entity, serverKiller);
        } catch (Exception e) {
            LOGGER.debug("BeatOtherProcedure failed", e);
        }
    }
}
