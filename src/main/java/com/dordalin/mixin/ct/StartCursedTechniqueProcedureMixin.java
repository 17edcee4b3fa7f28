/*
 * Hooks into the host mod's StartCursedTechniqueProcedure.execute to gate, reroute and adjust
 * cursed technique starts. Several HEAD injectors run before the original body: one snapshots
 * cursed energy, one rescales copied-technique cooldowns, one cancels restricted or unaffordable
 * techniques, and one runs addon techniques through their services and then cancels the original.
 * Redirects inside execute intercept advancement awards, blocking some domain-related ones, and
 * effect application, where COOLDOWN_TIME is shortened under ZONE. The cooldown's expected expiry
 * tick is stored in persistent data, and the blocking injector reads it on later starts to clear
 * lingering COOLDOWN_TIME and CURSED_TECHNIQUE effects. A thread-local holds the entity for the
 * current call and is cleared on normal return and before every cancel.
 */
package com.dordalin.mixin.ct;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.constant.DordaLinConstants;
import com.dordalin.init.DordaLinGameRules;
import com.dordalin.logic.ct.GojoSixEyesService;
import com.dordalin.logic.ct.HollowPurpleSeedService;
import com.dordalin.logic.ct.TechniqueRestrictionService;
import com.dordalin.logic.mahito.HumanStockService;
import com.dordalin.logic.technique.GojoTeleportTechniqueService;
import com.dordalin.logic.technique.KashimoNyoiRecallTechniqueService;
import com.dordalin.logic.technique.MahitoCollectionTechniqueService;
import com.dordalin.logic.technique.MiguelBackstepTechniqueService;
import com.dordalin.logic.technique.NobaraNailRefillTechniqueService;
import com.dordalin.logic.technique.YagaDollTechniqueService;
import com.dordalin.logic.technique.YorozuBulletTechniqueService;
import com.dordalin.util.GameRuleBridge;
import com.dordalin.util.PlayerPersistentData;
import com.jujutsutweaks.utils.HostPredicates;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.LogicStartPassiveProcedure;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.mcreator.jujutsucraft.procedures.StartCursedTechniqueProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = StartCursedTechniqueProcedure.class, priority = 1000)
public class StartCursedTechniqueProcedureMixin {

    /**
     * Holds the entity of the execute call running on this thread. It is removed at RETURN and
     * also before every ci.cancel(), because a HEAD cancel returns early and the RETURN injector
     * does not run on that path.
     */
    private static final ThreadLocal<Entity> CURRENT_ENTITY = new ThreadLocal<>();

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$storeEntity(LevelAccessor world, double x, double y, double z, Entity entity,
            CallbackInfo ci) {
        CURRENT_ENTITY.set(entity);
    }

    /**
     * Snapshot cursed energy at the beginning of the procedure.
     *
     * Stores the game tick and the player's cursed energy in the player's persistent data.
     */
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$snapshotCursePowerBeforeStart(LevelAccessor world, double x, double y, double z,
            Entity entity, CallbackInfo ci) {
        // Only server-side players are snapshotted; client copies and non-player entities return
        // at once.
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        if (player.m_9236_().m_5776_()) {
            return;
        }

        try {
            JujutsucraftModVariables.PlayerVariables vars = player
                    .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(null);
            if (vars == null) {
                return;
            }
            // Overwrites both keys on every start: the game time as a long and the current cursed
            // energy as a double, so they always describe the latest attempt.
            player.getPersistentData().m_128356_("JJA_TECHNIQUE_START_TICK", player.m_9236_().m_46467_());
            player.getPersistentData().m_128347_("JJA_TECHNIQUE_START_CURSE_POWER", vars.PlayerCursePower);
        } catch (Throwable t) {
            // Ignore
        }
    }

    /**
     * Cost adjustment for copied techniques (Technique #5).
     *
     * Rescales the {@code COOLDOWN_TICKS} stored on the copied technique item's NBT by Six Eyes and CE efficiency
     * right before the technique executes.
     */
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$adjustCopiedTechniqueCostOnUse(LevelAccessor world, double x, double y, double z,
            Entity entity, CallbackInfo ci) {
        if (!(entity instanceof Player player)) {
            return;
        }

        try {
            JujutsucraftModVariables.PlayerVariables vars = player
                    .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(null);
            if (vars == null) {
                return;
            }

            // The technique in use is the second one when SecondTechnique is set, otherwise the
            // first; only technique 5 has its cooldown rescaled here.
            double skill = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
            if (Double.compare(skill, 5.0) != 0) {
                return;
            }

            // The main-hand item must be the copied technique item and its tag must have used_item
            // set; getOrCreateTag means a bare item gets an empty tag, which then fails the
            // used_item check.
            ItemStack stack = player.m_21205_();
            if (stack == null || stack.m_41619_()) {
                return;
            }
            if (stack.m_41720_() != JujutsucraftModItems.COPIED_CURSED_TECHNIQUE.get()) {
                return;
            }

            CompoundTag tag = stack.m_41784_();
            if (!tag.m_128471_("used_item")) {
                return;
            }

            // Prefer a stored base value so we don't compound multiple passive modifiers over repeated uses.
            double base = tag.m_128441_("COOLDOWN_TICKS_BASE")
                    ? tag.m_128459_("COOLDOWN_TICKS_BASE")
                    : tag.m_128459_("COOLDOWN_TICKS");
            if (base <= 0.0) {
                return;
            }
            // On the first rescale the current COOLDOWN_TICKS is copied into COOLDOWN_TICKS_BASE,
            // and every later use computes from that fixed base rather than from the last result.
            if (!tag.m_128441_("COOLDOWN_TICKS_BASE")) {
                tag.m_128347_("COOLDOWN_TICKS_BASE", base);
            }

            double cost = base;
            try {
                MobEffect sixEyes = JujutsucraftModMobEffects.SIX_EYES.get();
                if (sixEyes != null && player.m_21023_(sixEyes)) {
                    int amplifier = player.m_21124_(sixEyes).m_19564_();
                    // Six Eyes scales by 0.1 once for amplifier 0 and once more per level: base
                    // 200 becomes 20 at amplifier 0 and 2 at amplifier 1.
                    cost *= Math.pow(0.1, amplifier + 1);
                }
            } catch (Throwable ignored) {
            }

            try {
                // Each factor has its own catch, so a failure reading Six Eyes still lets the
                // efficiency division apply, and the reverse.
                double efficiency = PlayerPersistentData.getCeEfficiency(player);
                if (efficiency > 0.0) {
                    // Only a positive efficiency divides the cost; for example 20 with efficiency
                    // 1.25 becomes 16, while zero or a negative value leaves it unchanged.
                    cost /= efficiency;
                }
            } catch (Throwable ignored) {
            }


            // Math.round yields a long, clamped at zero and written back as a double; the base
            // stays untouched, so repeated uses give the same value for the same effects.
            tag.m_128347_("COOLDOWN_TICKS", Math.max(0.0, Math.round(cost)));
        } catch (Throwable ignored) {
        }
    }

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jja$clearEntity(LevelAccessor world, double x, double y, double z, Entity entity,
            CallbackInfo ci) {
        // Clears the thread-local when execute returns normally.
        CURRENT_ENTITY.remove();
    }

    /**
     * Cancels the technique with the "can't use" message when it is restricted: not enough stored humans, Gojo
     * without Six Eyes, blocked by {@link TechniqueRestrictionService}, or not enough cursed energy for the cost
     * adjusted by innate CE efficiency and the ZONE multiplier.
     */
    @Inject(method = "execute", at = @At("HEAD"), remap = false, cancellable = true)
    private static void jjaddon$blockRestrictedTechniques(LevelAccessor world, double x, double y, double z,
            Entity entity, CallbackInfo ci) {
        if (!(entity instanceof Player player))
            return;

        // The checks below run on both sides, but messages and stale-effect recovery happen only
        // on the server.
        final boolean isClient = player.m_9236_().m_5776_();

        if (!isClient) {
            // Recovery runs first on the server, even when the capability is missing or the
            // technique is blocked later on.
            jja$recoverStaleTechniqueCooldown(player);
        }

        try {
            JujutsucraftModVariables.PlayerVariables vars = player
                    .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(null);
            if (vars == null)
                return;

            // Technique 15: selections 7-9 need one stored human, selection 10 needs three.
            try {
                final double activeTechnique = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
                if (Double.compare(activeTechnique, 15.0) == 0) {
                    // The selection is rounded to an int. For example, selection 10 with two
                    // stored humans gives 2 < 3, so the start is cancelled; selections outside 7
                    // to 10 need none.
                    int select = (int) Math.round(vars.PlayerSelectCurseTechnique);
                    int required = 0;
                    if (select == 7 || select == 8 || select == 9) required = 1;
                    else if (select == 10) required = 3;
                    if (required > 0) {
                        int available = HumanStockService.countHumanStock(player);
                        if (available < required) {
                            if (!isClient && player instanceof ServerPlayer) {
                                // Sends the translated "can't use" message to the action bar; the
                                // same message is used by every block below.
                                try { player.m_5661_(Component.m_237115_("jujutsu.message.dont_use"), true); } catch (Throwable ignored) {}
                            }
                            CURRENT_ENTITY.remove();
                            ci.cancel();
                            return;
                        }
                    }
                }
            } catch (Throwable ignored) {
            }

            // Name, selection and active technique are read once here and shared by the Gojo,
            // restriction and cost checks that follow.
            final String name = vars.PlayerSelectCurseTechniqueName;
            final double selected = vars.PlayerSelectCurseTechnique;
            final double activeTechnique = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;

            // no-six-eyes > block Gojo Infinity (at brain damage 3+)
            if (GojoSixEyesService.isGojoWithoutSixEyes(player)) {
                boolean blockedInfinity = isNoSixEyesGojoInfinity(activeTechnique, name)
                        && hasBrainDamageAmplifierAtLeast(player, 3);
                if (blockedInfinity) {
                    if (!isClient && player instanceof ServerPlayer) {
                        try {
                            player.m_5661_(Component.m_237115_("jujutsu.message.dont_use"), true);
                        } catch (Throwable ignored) {
                        }
                    }
                    CURRENT_ENTITY.remove();
                    ci.cancel();
                    return;
                }

                // Hollow Purple is unavailable without Six Eyes
                boolean blockedPurple = matchesTechniqueName(name, "jujutsu.technique.purple");
                if (blockedPurple) {
                    if (!isClient && player instanceof ServerPlayer) {
                        try {
                            player.m_5661_(Component.m_237115_("jujutsu.message.dont_use"), true);
                        } catch (Throwable ignored) {
                        }
                    }
                    CURRENT_ENTITY.remove();
                    ci.cancel();
                    return;
                }
            }

            // The restriction service decides by player and technique name, and a block cancels in
            // the same way as the checks above.
            if (TechniqueRestrictionService.shouldBlockTechnique(player, name)) {
                if (!isClient && player instanceof ServerPlayer) {
                    try {
                        player.m_5661_(Component.m_237115_("jujutsu.message.dont_use"), true);
                    } catch (Throwable ignored) {
                    }
                }
                CURRENT_ENTITY.remove();
                ci.cancel();
                return;
            }

            // Creative players, and worlds with the innate CE efficiency rule off, skip the
            // cursed-energy check; the restrictions above still apply to them.
            if (player.m_7500_()) {
                return;
            }
            if (!isCeEfficiencyCheckEnabled(player)) {
                return;
            }

            // Starts from the selected technique's listed cost, which is the value compared when
            // no rescale applies.
            double cost = vars.PlayerSelectCurseTechniqueCost;
            boolean skipRecalc = false;
            try {
                // getLong gives 0 for a missing key, so skipRecalc holds only on the server when
                // the stored tick equals the current game time; the cost is then compared
                // unscaled.
                long adjustedTick = player.getPersistentData().m_128454_("JJA_CE_COST_ADJUSTED_TICK");
                if (!player.m_9236_().m_5776_() && adjustedTick == player.m_9236_().m_46467_()) {
                    skipRecalc = true;
                }
            } catch (Throwable ignored) {
            }

            try {
                // Players for whom isMaki is true (technique -1) also keep the unscaled cost.
                if (!skipRecalc && !isMaki(player) && isCeEfficiencyCheckEnabled(player)) {
                    double efficiency = PlayerPersistentData.getCeEfficiency(player);
                    if (efficiency < 0) {
                        // A negative stored efficiency is treated as 1.0 before any bonus is
                        // added.
                        efficiency = 1.0;
                    }
                    MobEffect sukuna = JujutsucraftModMobEffects.SUKUNA_EFFECT.get();
                    if (sukuna != null && player.m_21023_(sukuna)) {
                        // Sukuna effect: fixed max efficiency (200%).
                        efficiency = 2.0;
                    } else {
                        // Upgrade-based gain:
                        // efficiency += eff_exp / (240000 * (10 + JUJUTSU_UPGRADE_DIFFICULTY))
                        double usedVal = vars.PlayerTechniqueUsedNumber;
                        int difficulty = Math.max(0, GameRuleBridge.getJujutsuUpgradeDifficulty(player.m_9236_()));
                        double denom = 240000.0 * (10.0 + (double) difficulty);
                        double bonus = (denom > 0.0) ? (usedVal / denom) : 0.0;
                        efficiency = Math.min(2.0, efficiency + bonus);
                    }
                    if (efficiency <= 0.0) {
                        efficiency = 1.0;
                    }

                    double zoneMult = 1.0;
                    // ZONE effect: CE usage x1.2 at amplifier 0, +0.1 per amplifier level
                    MobEffect zone = JujutsucraftModMobEffects.ZONE.get();
                    if (zone != null && player.m_21023_(zone)) {
                        int amp = 0;
                        try {
                            MobEffectInstance inst = player.m_21124_(zone);
                            if (inst != null) amp = inst.m_19564_();
                        } catch (Throwable ignored) {
                        }
                        // For example, amplifier 1 gives a multiplier of 1.3 and amplifier 3 gives
                        // 1.5.
                        zoneMult = 1.2 + 0.1 * (double) amp; // amplifier 0 -> 1.2, linear +0.10 per level
                    }

                    // Example: cost 100 with efficiency 1.1 and ZONE amplifier 1 gives 100 / 1.1 /
                    // 1.3 ≈ 69.93, which rounds to 70. Any exception in this block leaves the
                    // unscaled cost in place.
                    cost = Math.round(cost / efficiency / zoneMult);
                }
            } catch (Throwable ignored) {
            }

            double current = vars.PlayerCursePower;

            // A cost of zero or less never blocks. Otherwise the start is cancelled when current
            // cursed energy is below the cost, e.g. 69 against 70.
            if (cost > 0 && current < cost) {
                if (!isClient && player instanceof ServerPlayer) {
                    try {
                        player.m_5661_(Component.m_237115_("jujutsu.message.dont_use"), true);
                    } catch (Throwable ignored) {
                    }
                }
                CURRENT_ENTITY.remove();
                ci.cancel();
                return;
            }

        } catch (Throwable ignored) {
        }
    }

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jjaddon$handleAddonPassiveTechniques(LevelAccessor world, double x, double y, double z,
            Entity entity, CallbackInfo ci) {
        if (!(entity instanceof Player player))
            return;
        final boolean isClient = player.m_9236_().m_5776_();

        JujutsucraftModVariables.PlayerVariables vars = player
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(null);
        if (vars == null)
            return;

        // Unlike the blocking injector, this lookup is not wrapped, and a missing capability
        // simply leaves the original procedure to run.
        double activeTechnique = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
        double select = vars.PlayerSelectCurseTechnique;
        String name = vars.PlayerSelectCurseTechniqueName;

        boolean teleportByName = matchesTechniqueName(name, "dordalin.technique.gojo_teleport");
        boolean purpleByName = matchesTechniqueName(name, "jujutsu.technique.purple");
        boolean teleportBySelect = Double.compare(select, 12.0) == 0;
        // A selection of 12 counts as teleport unless the name is Hollow Purple, and the teleport
        // key counts at any selection; e.g. selection 12 named Hollow Purple is not a teleport.
        boolean shouldTeleport = teleportByName || (teleportBySelect && !purpleByName);

        // Gojo teleport: start the charge instead of the original technique
        if (Double.compare(activeTechnique, 2.0) == 0 && shouldTeleport) {
            // The original is cancelled on both sides, but the charge starts only for a server
            // player.
            if (!isClient && player instanceof ServerPlayer sp) {
                GojoTeleportTechniqueService.startCharge(sp);
            }
            CURRENT_ENTITY.remove();
            ci.cancel();
            return;
        }

        // Hollow Purple while the player owns an emitter: start the technique state directly
        if (Double.compare(activeTechnique, 2.0) == 0 && purpleByName && !isClient && player instanceof ServerPlayer sp) {
            if (HollowPurpleSeedService.instance().hasEmitterForOwner(sp)) {
                // If the passive start isn't allowed, cancel with feedback.
                try {
                    // A false result from the host passive check blocks with the message; if that
                    // call throws, the start proceeds.
                    boolean passiveAllowed = LogicStartPassiveProcedure.execute(sp);
                    if (!passiveAllowed) {
                        sp.m_5661_(Component.m_237115_("jujutsu.message.dont_use"), true);
                        CURRENT_ENTITY.remove();
                        ci.cancel();
                        return;
                    }
                } catch (Throwable ignored) {
                }

                try {
                    MobEffect cursedTechniqueEffect = JujutsucraftModMobEffects.CURSED_TECHNIQUE.get();
                    // Applies CURSED_TECHNIQUE for Integer.MAX_VALUE ticks at amplifier 0, with
                    // the ambient and visible flags both false.
                    sp.m_7292_(new MobEffectInstance(cursedTechniqueEffect, Integer.MAX_VALUE, 0, false, false));
                } catch (Throwable ignored) {
                }
                // The skill value is 200 plus the selection, e.g. selection 8 gives 208; the
                // counters are reset and then the original start is cancelled.
                double skillValue = 200.0 + vars.PlayerSelectCurseTechnique;
                sp.getPersistentData().m_128347_("skill", skillValue);
                ResetCounterProcedure.execute(sp);
                CURRENT_ENTITY.remove();
                ci.cancel();
                return;
            }
        }

        // Everything below is server-only; on the client these selections fall through to the
        // original procedure.
        if (isClient)
            return;

        if (player instanceof ServerPlayer serverPlayer) {
            // When the host predicate refuses or throws, this returns without cancelling, so the
            // original execute still runs.
            if (!isPassiveAllowed(serverPlayer))
                return;

            // Each branch matches one (technique, selection) pair, calls one service and cancels
            // the original. The seven pairs are all different, so at most one branch fires.
            if (Double.compare(activeTechnique, 34.0) == 0 && Double.compare(select, 5.0) == 0) {
                NobaraNailRefillTechniqueService.grantNails(serverPlayer);
                CURRENT_ENTITY.remove();
                ci.cancel();
                return;
            }

            if (Double.compare(activeTechnique, 7.0) == 0 && Double.compare(select, 11.0) == 0) {
                KashimoNyoiRecallTechniqueService.recallNyoiStaffs(serverPlayer);
                CURRENT_ENTITY.remove();
                ci.cancel();
                return;
            }

            if (Double.compare(activeTechnique, 39.0) == 0 && Double.compare(select, 10.0) == 0) {
                YorozuBulletTechniqueService.tryGrantBullet(serverPlayer);
                CURRENT_ENTITY.remove();
                ci.cancel();
                return;
            }

            // Mahito: collect nearby
            if (Double.compare(activeTechnique, 15.0) == 0 && Double.compare(select, 11.0) == 0) {
                MahitoCollectionTechniqueService.collectNearby(serverPlayer);
                CURRENT_ENTITY.remove();
                ci.cancel();
                return;
            }

            // Technique 18, selection 14: only cancel the original technique
            if (Double.compare(activeTechnique, 18.0) == 0 && Double.compare(select, 14.0) == 0) {
                CURRENT_ENTITY.remove();
                ci.cancel();
                return;
            }

            // Yaga doll: trigger
            if (Double.compare(activeTechnique, 33.0) == 0 && Double.compare(select, 5.0) == 0) {
                YagaDollTechniqueService.trigger(serverPlayer);
                CURRENT_ENTITY.remove();
                ci.cancel();
                return;
            }

            // Miguel backstep
            if (Double.compare(activeTechnique, 30.0) == 0 && Double.compare(select, 7.0) == 0) {
                MiguelBackstepTechniqueService.performBackstep(serverPlayer);
                // As the last branch it needs no return; a start matching none of the pairs runs
                // the original procedure.
                CURRENT_ENTITY.remove();
                ci.cancel();
            }
        }
    }

    /**
     * Wraps the host predicate so that any throwable counts as not allowed.
     */
    private static boolean isPassiveAllowed(ServerPlayer player) {
        try {
            return HostPredicates.isPassiveStartAllowed(player);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Null on either side never matches. Otherwise a name matches when it equals the raw key or
     * its translated text, so names stored either way are recognised; if translation throws, only
     * the raw key is compared.
     */
    private static boolean matchesTechniqueName(String selectedName, String key) {
        if (selectedName == null || key == null)
            return false;
        try {
            String translated = Component.m_237115_(key).getString();
            return key.equals(selectedName) || translated.equals(selectedName);
        } catch (Throwable ignored) {
            return key.equals(selectedName);
        }
    }

    /**
     * True when the active technique is Gojo's (2) and the selected technique is Infinity.
     */
    private static boolean isNoSixEyesGojoInfinity(double activeTechnique, String selectedName) {
        // Any active technique other than 2 is never treated as Infinity here.
        if (Double.compare(activeTechnique, 2.0) != 0) {
            return false;
        }
        return matchesTechniqueName(selectedName, "jujutsu.technique.infinity");
    }

    /**
     * True only when BRAIN_DAMAGE is present at or above the given amplifier; e.g. amplifier 2
     * with a minimum of 3 gives false. A missing effect, a missing registry entry or an exception
     * also gives false.
     */
    private static boolean hasBrainDamageAmplifierAtLeast(Player player, int minAmplifier) {
        if (player == null) {
            return false;
        }
        try {
            MobEffect brainDamage = JujutsucraftModMobEffects.BRAIN_DAMAGE.get();
            if (brainDamage == null) {
                return false;
            }
            MobEffectInstance effect = player.m_21124_(brainDamage);
            return effect != null && effect.m_19564_() >= minAmplifier;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Replaces every PlayerAdvancements.award call inside execute. Returning false skips the
     * award; in every other case the real method is called reflectively.
     */
    @Redirect(method = "execute", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/PlayerAdvancements;m_135988_(Lnet/minecraft/advancements/Advancement;Ljava/lang/String;)Z"), remap = false)
    private static boolean redirectAwardInStartCursedTechnique(PlayerAdvancements playerAdvancements, Advancement adv,
            String criteria) {
        // Try to obtain the ServerPlayer associated with this PlayerAdvancements (field scan)
        try {
            // The player is found by a field scan, and when none is found no award is blocked.
            ServerPlayer player = findServerPlayerFromPlayerAdvancements(playerAdvancements);

            // Decision logic (blocking for simple_domain & domain)
            if (player != null) {
                try {
                    boolean innateBarrierTalentEnabled = false;
                    try {
                        // The INNATE_BARRIER_TALENT rule is read from the player's level, and
                        // failure to read it counts as off.
                        innateBarrierTalentEnabled = player.m_9236_().m_46469_()
                                .m_46207_(DordaLinGameRules.INNATE_BARRIER_TALENT);
                    } catch (Throwable ignored) {
                        innateBarrierTalentEnabled = false;
                    }

                    boolean disable = false;
                    // When the config limits simple domain mastery to the item,
                    // jujutsucraft:mastery_simple_domain is never awarded through this procedure.
                    disable = DordaLinConfigs.isSimpleDomainMasteryItemOnly();

                    if (disable) {
                        try {
                            if (adv != null) {
                                ResourceLocation id = adv.m_138327_();
                                if (id != null && "jujutsucraft".equals(id.m_135827_())
                                        && "mastery_simple_domain".equals(id.m_135815_())) {
                                    if (DordaLinConstants.LOGGER.isDebugEnabled()) {
                                        DordaLinConstants.LOGGER.debug(
                                                "Blocking mastery_simple_domain award via technique number for player {}",
                                                player);
                                    }
                                    return false;
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                    }

                    // innate barrier talent...
                    try {
                        // With the talent rule on, jujutsucraft:mastery_domain_expansion and
                        // jujutsucraft:domain_expansion are awarded only to players who have the
                        // innate barrier talent flag; with the rule off they pass through.
                        if (innateBarrierTalentEnabled && adv != null) {
                            ResourceLocation id = adv.m_138327_();
                            if (id != null && "jujutsucraft".equals(id.m_135827_())) {
                                boolean isDomainExpansionAdv = "mastery_domain_expansion".equals(id.m_135815_())
                                        || "domain_expansion".equals(id.m_135815_());
                                if (isDomainExpansionAdv) {
                                    if (!PlayerPersistentData.hasInnateBarrierTalent(player)) {
                                        if (DordaLinConstants.LOGGER.isDebugEnabled()) {
                                            DordaLinConstants.LOGGER.debug(
                                                    "Blocking domain_expansion award via technique number (no innate barrier talent) for player {}",
                                                    player);
                                        }
                                        return false;
                                    }
                                }
                            }
                        }
                    } catch (Throwable ignored) {
                    }

                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }

        // Call the real award(...) method by its SRG name,
        // then fall back to the mapped name if necessary.
        try {
            // getMethod finds only public methods, inherited ones included, and the returned
            // Boolean is passed back as it is. If both lookups fail, false is returned and the
            // criterion is not awarded.
            Method m = playerAdvancements.getClass().getMethod("m_135988_", Advancement.class, String.class);
            m.setAccessible(true);
            return (Boolean) m.invoke(playerAdvancements, adv, criteria);
        } catch (Exception e) {
            // fallback: try the mapped 'award' name
            try {
                Method m2 = playerAdvancements.getClass().getMethod("award", Advancement.class, String.class);
                m2.setAccessible(true);
                // The result of the fallback call is returned as it is.
                return (Boolean) m2.invoke(playerAdvancements, adv, criteria);
            } catch (Exception ex) {
                // give up and return false
                return false;
            }
        }
    }

    // -----------------------
    // Helper: find ServerPlayer field inside PlayerAdvancements (reflection fallback)
    // -----------------------
    private static ServerPlayer findServerPlayerFromPlayerAdvancements(PlayerAdvancements playerAdvancements) {
        try {
            // Scans only the fields declared on the runtime class, not its superclasses, and
            // returns the first field typed as ServerPlayer that holds a non-null value.
            for (Field f : playerAdvancements.getClass().getDeclaredFields()) {
                if (ServerPlayer.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    Object val = f.get(playerAdvancements);
                    if (val instanceof ServerPlayer) {
                        return (ServerPlayer) val;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /*
     * Intercept when the original code calls addEffect(...).
     *
     * If the entity has the ZONE effect and the incoming MobEffectInstance is the COOLDOWN_TIME effect, we recreate
     * a new instance with duration reduced by multiplier: newDuration = origDuration / multiplier (at least 1)
     * multiplier = 1.2 + 0.1 * amplifier  (amplifier 0 => 1.2)
     * The cooldown expiry is remembered before the real method is invoked.
     */
    @Redirect(method = "execute", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;m_7292_(Lnet/minecraft/world/effect/MobEffectInstance;)Z"), remap = false)
    private static boolean jjaddon$adjustCooldownOnAddEffect(LivingEntity self, MobEffectInstance inst) {
        // Replaces every LivingEntity.addEffect call in execute. Only a COOLDOWN_TIME instance on
        // an entity with ZONE is altered; every other effect passes through unchanged.
        try {
            MobEffect zone = JujutsucraftModMobEffects.ZONE.get(); // may return null if effect not registered
            if (zone != null && self.m_21023_(zone) && inst != null) {
                int amp = 0;
                try {
                    MobEffectInstance effectInst = self.m_21124_(zone);
                    if (effectInst != null) amp = effectInst.m_19564_();
                } catch (Throwable ignored) {
                }
                // Uses the same ZONE multiplier as the cost check, for example 1.2 at amplifier 0
                // and 1.4 at amplifier 2.
                double mult = 1.2 + 0.1 * amp;

                MobEffect cooldown = JujutsucraftModMobEffects.COOLDOWN_TIME.get();
                if (inst.m_19544_() == cooldown) {
                    // Example: a 100-tick cooldown becomes 83 at amplifier 0 and 71 at amplifier
                    // 2, and never less than 1. The new instance keeps the effect, amplifier and
                    // the ambient and visible flags.
                    int newDur = (int) Math.round(inst.m_19557_() / mult);
                    if (newDur < 1) newDur = 1;
                    inst = new MobEffectInstance(inst.m_19544_(), newDur, inst.m_19564_(), inst.m_19571_(), inst.m_19572_());
                }
            }
        } catch (Throwable ignored) {
        }

        // The expiry is recorded after rescaling, so the stored tick matches the shortened
        // duration; it runs for every effect, but only COOLDOWN_TIME is recorded.
        jja$rememberTechniqueCooldownExpiry(self, inst);

        try {
            // Applies the effect through the real addEffect, trying its SRG name first and then
            // the mapped name, and returns false if both fail.
            Method m = self.getClass().getMethod("m_7292_", MobEffectInstance.class);
            m.setAccessible(true);
            return (Boolean) m.invoke(self, inst);
        } catch (Exception e) {
            try {
                Method m2 = self.getClass().getMethod("addEffect", MobEffectInstance.class);
                m2.setAccessible(true);
                return (Boolean) m2.invoke(self, inst);
            } catch (Exception ex) {
                return false;
            }
        }
    }

    @Inject(method = "execute", at = @At("TAIL"), remap = false)
    private static void trackDomainUsage(LevelAccessor world, double x, double y, double z, Entity entity,
            CallbackInfo ci) {
        // no-op
    }

    @Inject(method = "execute", at = @At("TAIL"), remap = false)
    private static void jjaddon$forceCreativeCursePowerMax(LevelAccessor world, double x, double y, double z,
            Entity entity, CallbackInfo ci) {
        // Intentionally left empty.
    }

    /**
     * Only server-side players are recorded, and only for COOLDOWN_TIME.
     */
    private static void jja$rememberTechniqueCooldownExpiry(LivingEntity living, MobEffectInstance instance) {
        if (!(living instanceof Player player)) {
            return;
        }
        if (player.m_9236_().m_5776_()) {
            return;
        }
        if (instance == null) {
            return;
        }

        try {
            MobEffect cooldown = JujutsucraftModMobEffects.COOLDOWN_TIME.get();
            if (cooldown == null || instance.m_19544_() != cooldown) {
                return;
            }

            int duration = instance.m_19557_();
            // Durations outside 1 to 536870910 are not recorded, and any earlier stored tick is
            // kept.
            if (duration <= 0 || duration >= 536870911) {
                return;
            }

            long now = player.m_9236_().m_46467_();
            // Example: game time 1000 and a duration of 83 store 1083.
            player.getPersistentData().m_128356_("JJA_TECHNIQUE_COOLDOWN_EXPECTED_EXPIRE_TICK", now + duration);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs on the server before every start attempt that reaches the blocking injector, clearing a
     * leftover CURSED_TECHNIQUE first and then checking COOLDOWN_TIME.
     */
    private static void jja$recoverStaleTechniqueCooldown(Player player) {
        if (player == null || player.m_9236_().m_5776_()) {
            return;
        }
        jja$recoverStaleCursedTechnique(player);
        try {
            MobEffect cooldown = JujutsucraftModMobEffects.COOLDOWN_TIME.get();
            if (cooldown == null) {
                return;
            }

            MobEffectInstance cooldownInst = player.m_21124_(cooldown);
            // Without an active cooldown the stored tick is dropped, so the next cooldown is
            // tracked from a clean state.
            if (cooldownInst == null) {
                try {
                    player.getPersistentData().m_128473_("JJA_TECHNIQUE_COOLDOWN_EXPECTED_EXPIRE_TICK");
                } catch (Throwable ignored) {
                }
                return;
            }

            long now = player.m_9236_().m_46467_();
            long expectedExpire = player.getPersistentData().m_128454_("JJA_TECHNIQUE_COOLDOWN_EXPECTED_EXPIRE_TICK");
            int currentDuration = cooldownInst.m_19557_();

            // With no stored tick (0 when missing), an in-range duration is recorded as now plus
            // duration; otherwise the cooldown effect is removed at once.
            if (expectedExpire <= 0L) {
                if (currentDuration > 0 && currentDuration < 536870911) {
                    player.getPersistentData().m_128356_("JJA_TECHNIQUE_COOLDOWN_EXPECTED_EXPIRE_TICK", now + currentDuration);
                } else {
                    player.m_21195_(cooldown);
                }
                return;
            }

            // If we're a few ticks past the expected expiry, clear the stale COOLDOWN_TIME effect.
            if (now > expectedExpire + 5L) {
                // Example: with 1083 stored, the effect is kept at tick 1088 and removed at tick
                // 1089, together with the key.
                player.m_21195_(cooldown);
                try {
                    player.getPersistentData().m_128473_("JJA_TECHNIQUE_COOLDOWN_EXPECTED_EXPIRE_TICK");
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Removes CURSED_TECHNIQUE only when all three conditions below hold; if the effect is absent
     * or its registry entry is missing, nothing changes.
     */
    private static void jja$recoverStaleCursedTechnique(Player player) {
        if (player == null || player.m_9236_().m_5776_()) {
            return;
        }
        try {
            MobEffect cursedTechnique = JujutsucraftModMobEffects.CURSED_TECHNIQUE.get();
            if (cursedTechnique == null) {
                return;
            }

            if (player.m_21124_(cursedTechnique) == null) {
                return;
            }

            // Only clear if the player is definitely not in a channeled state:
            // - No skill charge
            // - No Z held
            // - No domain expansion
            double skill = 0.0;
            boolean pressing = false;
            try {
                skill = player.getPersistentData().m_128459_("skill");
            } catch (Throwable ignored) {
            }
            try {
                pressing = player.getPersistentData().m_128471_("PRESS_Z");
            } catch (Throwable ignored) {
            }

            // A skill value within 1e-6 of zero counts as no charge; any other value, or PRESS_Z
            // set, keeps the effect.
            if (Math.abs(skill) > 1.0e-6 || pressing) {
                return;
            }

            MobEffect domainExpansion = JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
            if (domainExpansion != null && player.m_21023_(domainExpansion)) {
                return;
            }

            player.m_21195_(cursedTechnique);
        } catch (Throwable ignored) {
        }
    }

    /**
     * True when the first slot holds -1, or when SecondTechnique is set and the second slot holds
     * -1. The first slot counts even while the second is active, and any failure gives false.
     */
    private static boolean isMaki(Player player) {
        try {
            return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .map(cap -> (Double.compare(cap.PlayerCurseTechnique, -1.0) == 0)
                            || (cap.SecondTechnique && Double.compare(cap.PlayerCurseTechnique2, -1.0) == 0))
                    .orElse(false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Whether the innate_ce_efficiency_talent game rule is enabled in the player's level.
     */
    private static boolean isCeEfficiencyCheckEnabled(Player player) {
        // False for a null player, a missing rule key or an exception, so the cost check is
        // skipped in those cases.
        if (player == null) {
            return false;
        }
        try {
            GameRules.Key<GameRules.BooleanValue> rule = DordaLinGameRules.INNATE_CE_EFFICIENCY_TALENT;
            if (rule == null) {
                return false;
            }
            return player.m_9236_().m_46469_().m_46207_(rule);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Writes the value computed by execute unchanged, so PlayerCursePower ends exactly as the
     * procedure set it; require = 0 lets the mixin apply even where execute has no such write.
     */
    @Redirect(method = "execute", at = @At(value = "FIELD", target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$PlayerVariables;PlayerCursePower:D", opcode = org.objectweb.asm.Opcodes.PUTFIELD), remap = false, require = 0)
    private static void jja$skipDeductForDomainExpansion(JujutsucraftModVariables.PlayerVariables vars, double value) {
        vars.PlayerCursePower = value;
    }

    /**
     * Does the same for writes inside the procedure's first lambda: the value is stored unchanged
     * and a missing target is tolerated.
     */
    @Redirect(method = "lambda$execute$0", at = @At(value = "FIELD", target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$PlayerVariables;PlayerCursePower:D", opcode = org.objectweb.asm.Opcodes.PUTFIELD), remap = false, require = 0)
    private static void jja$skipDeductForDomainExpansionLambda(JujutsucraftModVariables.PlayerVariables vars,
            double value) {
        vars.PlayerCursePower = value;
    }

    /**
     * Does the same for the second lambda's writes, with the same unchanged store and tolerated
     * absence.
     */
    @Redirect(method = "lambda$execute$1", at = @At(value = "FIELD", target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$PlayerVariables;PlayerCursePower:D", opcode = org.objectweb.asm.Opcodes.PUTFIELD), remap = false, require = 0)
    private static void jja$skipDeductForDomainExpansionLambda2(JujutsucraftModVariables.PlayerVariables vars,
            double value) {
        vars.PlayerCursePower = value;
    }
}
