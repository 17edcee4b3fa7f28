package com.dordalin.mixin.entity.technique;

import com.dordalin.entity.mahito.MahitoAutoCollectionService;

import net.mcreator.jujutsucraft.procedures.MahitoThisEntityKillsAnotherOneProcedure;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = MahitoThisEntityKillsAnotherOneProcedure.class, remap = false)
public class MahitoThisEntityKillsAnotherOneProcedureMixin {

    private static final ThreadLocal<Entity> VICTIM = new ThreadLocal<>();
    private static final ThreadLocal<Entity> KILLER = new ThreadLocal<>();

    private static final TagKey<EntityType<?>> FORGE_NOT_LIVING =
            TagKey.m_203882_(Registries.f_256939_, ResourceLocation.fromNamespaceAndPath("forge", "not_living"));

    /**
     * Store the victim entity for the duration of this invocation so the tag redirect can access it.
     */
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$storeVictim(LevelAccessor world, Entity entity, Entity sourceentity, CallbackInfo ci) {
        VICTIM.set(entity);
        KILLER.set(sourceentity);
    }

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jja$clearVictim(LevelAccessor world, Entity entity, Entity sourceentity, CallbackInfo ci) {
        VICTIM.remove();
        KILLER.remove();
    }

    /**
     * Extends the upstream entity type tag check.
     * <p>
     * Non-living victims, Idle Transfiguration kills on dolls/pandas and kills countered by strength never pass.
     * Otherwise the original tag result is kept, and entities marked as sorcerer, curse user or jjk character
     * also pass, except cursed spirits, shikigami and entities in the Forge not_living tag.
     */
    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/EntityType;m_204039_(Lnet/minecraft/tags/TagKey;)Z"
            ),
            remap = false
    )
    private static boolean jja$extendHumanTag(EntityType<?> type, net.minecraft.tags.TagKey<EntityType<?>> tag) {
        Entity victim = VICTIM.get();
        if (!(victim instanceof LivingEntity)) return false;

        // Idle Transfiguration: explicitly prevent transfiguring target dolls/pandas.
        try {
            if (isIdleTransfigurationKillOnDollOrPanda(victim, KILLER.get())) return false;
            if (isIdleTransfigurationCounteredByStrength(victim, KILLER.get())) return false;
        } catch (Throwable ignored) {
        }

        // The original tag check still applies.
        if (type.m_204039_(tag)) return true;
        try {
            if (victim.m_6095_() != null && victim.m_6095_().m_204039_(FORGE_NOT_LIVING)) return false;
        } catch (Throwable ignored) {
        }

        try {
            // Cursed spirits and shikigami are never transfigured.

            if (victim.getPersistentData().m_128471_("CursedSpirit")) return false;

            if (victim.getPersistentData().m_128471_("Shikigami")) return false;

            boolean sorcerer = victim.getPersistentData().m_128471_("JujutsuSorcerer");
            boolean curseUser = victim.getPersistentData().m_128471_("CurseUser");
            boolean jjkChara = victim.getPersistentData().m_128471_("jjkChara");

            return sorcerer || curseUser || jjkChara;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Hook the upstream server spawn call and tag the entity before it is added.
     */
    @Redirect(
            method = "execute",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;m_7967_(Lnet/minecraft/world/entity/Entity;)Z"),
            remap = false
    )
    private static boolean jja$tagTransfiguredHuman(ServerLevel level, Entity spawned) {
        if (spawned != null) {
            try {
                spawned.getPersistentData().m_128379_("jjaddon_transfigured_recent", true);
            } catch (Throwable ignored) {
            }
        }
        boolean added = level.m_7967_(spawned);

        // Let the killing player auto-collect the spawned entity if it is eligible.
        try {
            Entity killer = KILLER.get();
            if (added && killer instanceof net.minecraft.server.level.ServerPlayer sp) {
                MahitoAutoCollectionService.autoCollectIfEligible(sp, spawned);
            }
        } catch (Throwable ignored) {
        }
        return added;
    }

    private static boolean isIdleTransfigurationKillOnDollOrPanda(Entity victim, Entity killer) {
        return MahitoThisEntityKillsAnotherOneProcedureHookService.isIdleTransfigurationKillOnDollOrPanda(
                victim, killer);
    }

    private static boolean isIdleTransfigurationSkill(Entity entity) {
        return MahitoThisEntityKillsAnotherOneProcedureHookService.isIdleTransfigurationSkill(
                entity);
    }

    private static boolean isIdleTransfigurationCounteredByStrength(Entity victim, Entity killer) {
        return MahitoThisEntityKillsAnotherOneProcedureHookService.isIdleTransfigurationCounteredByStrength(
                victim, killer);
    }

    private static int getStrengthAmp(LivingEntity living) {
        return MahitoThisEntityKillsAnotherOneProcedureHookService.getStrengthAmp(
                living);
    }

    private static final class MahitoThisEntityKillsAnotherOneProcedureHookService {
        public static boolean isIdleTransfigurationKillOnDollOrPanda(Entity victim, Entity killer) {
            if (victim == null || killer == null) return false;
            if (!isIdleTransfigurationSkill(killer)) return false;

            ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_());
            if (key == null) return false;
            if (!"jujutsucraft".equals(key.m_135827_())) return false;

            String path = key.m_135815_();
            return "doll_1".equals(path) || "panda_normal".equals(path);
        }

        public static boolean isIdleTransfigurationSkill(Entity entity) {
            if (entity == null) return false;
            try {
                return Double.compare(entity.getPersistentData().m_128459_("skill"), 1505.0D) == 0;
            } catch (Throwable ignored) {
                return false;
            }
        }

        /**
         * Prevents Idle Transfiguration from being able to transfigure a target that is "too strong".
         * <p>
         * Rule: Idle Transfiguration is blocked unless the attacker's Strength power is at least 120% of the
         * target's. Strength level is read from Minecraft Strength effect amplifier.
         */
        public static boolean isIdleTransfigurationCounteredByStrength(Entity victim, Entity killer) {
            if (victim == null || killer == null) return false;
            if (!isIdleTransfigurationSkill(killer)) return false;

            if (!(victim instanceof LivingEntity) || !(killer instanceof LivingEntity)) return false;

            int attackerAmp = getStrengthAmp((LivingEntity) killer);
            int targetAmp = getStrengthAmp((LivingEntity) victim);

            double attackerPower = attackerAmp + 1.0D;
            double targetPower = targetAmp + 1.0D;

            // Blocked if attacker < 120% of target.
            return attackerPower < targetPower * 1.2D;
        }

        public static int getStrengthAmp(LivingEntity living) {
            if (living == null) return 0;
            try {
                MobEffectInstance inst = living.m_21124_(MobEffects.f_19600_);
                if (inst == null) return 0;
                return Math.max(0, inst.m_19564_());
            } catch (Throwable ignored) {
                return 0;
            }
        }

    }
}
