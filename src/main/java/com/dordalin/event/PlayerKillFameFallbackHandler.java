/*
 * Grants fame to a player for killing a mob, as a fallback run at the lowest priority of the
 * living-death event on the server. The death handler passes the victim to awardFallbackFame. That
 * method filters out ammo, Shikigami, domain-like helper entities and non-mobs, then finds the
 * player credited with the kill. It skips duplicates and a disabled gamerule, then sorts the
 * victim by persistent-data flags. It adds fame derived from the victim's strength amplifier to
 * the player's capability, sends an MVP chat message, grants advancements and runs three
 * jujutsucraft kill procedures. Each step is wrapped so a failure is logged at debug level, and
 * only a failed categorization stops the later steps.
 */
package com.dordalin.event;

import com.dordalin.entity.advancement.SorcererGradeService;
import com.dordalin.system.constant.DordaLinConstants;

import net.mcreator.jujutsucraft.init.JujutsucraftModGameRules;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.BeatEnemyProcedure;
import net.mcreator.jujutsucraft.procedures.BeatJujutsuSorcererProcedure;
import net.mcreator.jujutsucraft.procedures.BeatOtherProcedure;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "dordalin", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerKillFameFallbackHandler {
    /**
     * Entity types in this tag are excluded from fame.
     */
    private static final TagKey<EntityType<?>> FORGE_RANGED_AMMO_TAG = TagKey.m_203882_(Registries.f_256939_,
            ResourceLocation.fromNamespaceAndPath("forge", "ranged_ammo"));

    private PlayerKillFameFallbackHandler() {}

    /**
     * LOWEST priority lets other listeners act first, and a canceled event is ignored, so a death
     * another handler canceled awards nothing.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event == null || event.isCanceled()) {
            return;
        }
        if (event.getEntity() == null) {
            return;
        }
        Level level = event.getEntity().m_9236_();
        // Fame is only awarded on the logical server, so client-side deaths return here.
        if (level.m_5776_()) {
            return;
        }
        awardFallbackFame(level, event.getEntity());
    }

    // Awards fame to the player credited with a mob's kill. The killer is read from the
    // mob's kill credit (Mob.m_21232_) rather than from the event's damage source.
    private static void awardFallbackFame(Level level, LivingEntity victim) {
        if (victim == null) {
            return;
        }
        // Skip entities tagged forge:ranged_ammo and entities flagged as Shikigami.
        try {
            if (victim.m_6095_() != null && victim.m_6095_().m_204039_(FORGE_RANGED_AMMO_TAG)) {
                return;
            }
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("PlayerKillFameFallbackHandler: ranged_ammo tag check", t);
        }
        try {
            if (victim.getPersistentData().m_128471_("Shikigami")) {
                return;
            }
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("PlayerKillFameFallbackHandler: shikigami persistent check", t);
        }
        // Skip helper entities whose registry path names a domain, shrine, screen or barrier.
        try {
            var key = ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_());
            if (key != null) {
                String path = key.m_135815_();
                // Matching is by substring, so any path containing one of these words anywhere is
                // skipped.
                if (path.contains("domain") || path.contains("shrine")
                        || path.contains("screen") || path.contains("barrier")) {
                    return;
                }
            }
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("PlayerKillFameFallbackHandler: helper-entity exclusion check", t);
        }
        // Only Mob instances carry the kill credit read below, so other living entities get no
        // fallback fame.
        if (!(victim instanceof Mob mob)) {
            return;
        }
        LivingEntity killCredit = null;
        try {
            killCredit = mob.m_21232_();
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("PlayerKillFameFallbackHandler: killCredit read", t);
        }
        // No fame is given when the credit is empty or belongs to a non-player entity.
        if (!(killCredit instanceof ServerPlayer killer)) {
            return;
        }
        // Skip when the killer is also the mob's current target and its cnt_target counter
        // is above 3, treating the kill as already credited by the host.
        try {
            // cnt_target is read as a double, and a missing key reads as zero, so the guard does
            // not fire for mobs without that key.
            if (mob.m_5448_() == killer && victim.getPersistentData().m_128459_("cnt_target") > 3) {
                return;
            }
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("PlayerKillFameFallbackHandler: host MVP duplicate guard check", t);
        }
        try {
            // If reading the gamerule throws, the check is skipped and fame is still awarded.
            if (!level.m_46469_().m_46207_(JujutsucraftModGameRules.JUJUTSU_GAIN_FAME)) {
                return;
            }
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("PlayerKillFameFallbackHandler: JUJUTSU_GAIN_FAME gamerule check", t);
        }
        final String targetJp;
        final boolean killCurse;
        try {
            // Flags are tested in order, so a victim flagged both CursedSpirit and CurseUser
            // counts as a cursed spirit, and a victim with none of the three flags earns nothing.
            // The translated message is resolved here so its [point] placeholder can be filled in
            // later.
            if (victim.getPersistentData().m_128471_("CursedSpirit")) {
                targetJp = Component.m_237115_("jujutsu.message.kill1").getString();
                killCurse = true;
            } else if (victim.getPersistentData().m_128471_("CurseUser")) {
                targetJp = Component.m_237115_("jujutsu.message.kill2").getString();
                killCurse = false;
            } else if (victim.getPersistentData().m_128471_("jjkChara")) {
                targetJp = Component.m_237115_("jujutsu.message.kill3").getString();
                killCurse = false;
            } else {
                return;
            }
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("PlayerKillFameFallbackHandler: victim category resolution", t);
            return;
        }
        // Holds the amplifier of the victim's MobEffects.f_19600_ effect, or 0 when the effect is
        // absent. It is the only input to the fame amount.
        double levelStrength = 0;
        try {
            if (victim.m_21023_(MobEffects.f_19600_) && victim.m_21124_(MobEffects.f_19600_) != null) {
                levelStrength = victim.m_21124_(MobEffects.f_19600_).m_19564_();
            }
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("PlayerKillFameFallbackHandler: strength/amplifier resolution", t);
        }
        final double lv = levelStrength;
        // Example: amplifier 2 gives (2+1)^2+1 = 10 fame, and no effect gives 2.
        final double fame = Math.pow(lv + 1, 2) + 1;
        // A one-element array lets the lambda hand back the fame total after the update. It stays
        // 0 when the capability is absent.
        final double[] fameAfter = {0};
        try {
            killer.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                JujutsucraftModVariables.PlayerVariables cap = capability;
                cap.PlayerFame += fame;
                // Experience only rises: it becomes the larger of its current value and the
                // amplifier.
                cap.PlayerExperience = Math.max(cap.PlayerExperience, lv);
                fameAfter[0] = cap.PlayerFame;
                // Syncs the changed variables to the killer only after both fields are set.
                cap.syncPlayerVariables(killer);
            });
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("PlayerKillFameFallbackHandler: capability fame/experience update", t);
        }
        try {
            // The [point] placeholder becomes the rounded fame wrapped in bold and reset
            // formatting codes, so a fame of 10.0 appears as a bold 10.
            String message = targetJp.replace("[point]", "\u00a7l" + Math.round(fame) + "\u00a7r");
            killer.m_5661_(Component.m_237113_("[MVP]" + message), false);
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("PlayerKillFameFallbackHandler: MVP message send", t);
        }
        // The fame advancement is only granted for cursed spirit kills.
        if (killCurse) {
            try {
                // Receives the raw amplifier, not the computed fame.
                SorcererGradeService.awardFameAdvancement(killer, levelStrength);
            } catch (Throwable t) {
                DordaLinConstants.LOGGER.debug("PlayerKillFameFallbackHandler: fame advancement grant", t);
            }
        }
        // Sorcerer-grade advancements are checked for every credited kill.
        try {
            // Uses the post-update fame total, which is 0 if the capability update did not run.
            SorcererGradeService.awardSorcererGradeAdvancements(level, killer, fameAfter[0]);
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("PlayerKillFameFallbackHandler: sorcerer-grade advancement grant", t);
        }
        try {
            // The three procedures run in this fixed order, each isolated so that one failing does
            // not block the next.
            BeatJujutsuSorcererProcedure.execute(victim, killer);
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("PlayerKillFameFallbackHandler: BeatJujutsuSorcererProcedure execution", t);
        }
        try {
            BeatEnemyProcedure.execute(victim, killer);
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("PlayerKillFameFallbackHandler: BeatEnemyProcedure execution", t);
        }
        try {
            BeatOtherProcedure.execute(victim, killer);
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("PlayerKillFameFallbackHandler: BeatOtherProcedure execution", t);
        }
    }
}
