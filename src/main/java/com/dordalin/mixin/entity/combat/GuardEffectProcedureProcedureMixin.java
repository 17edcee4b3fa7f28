/*
 * Grants or strips the Shadow effect for a Megumi player guarding inside an active Domain
 * Expansion, via a HEAD hook ahead of each GuardEffectProcedureProcedure.execute call. The hook
 * takes the player from entityiterator and checks role, advancement, Unstable and Domain Expansion
 * in turn. It then decides from two persistent-data facts: a clash-win deadline tick and the
 * Failed and Cover flags. The advancement check goes through the nested service, which treats
 * every lookup failure as not earned.
 */
package com.dordalin.mixin.entity.combat;

import com.dordalin.entity.technique.TechniqueRoleService;
import com.dordalin.system.init.DordaLinModMobEffects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.GuardEffectProcedureProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives Megumi (with the {@code megumi_shadow} advancement) the Shadow effect while guarding
 * during an active <b>Domain Expansion</b>:
 * <p>
 * - No clash, or a clash being won -> the Shadow effect is re-applied every 2 ticks.<br>
 * - A clash that is not being won -> the Shadow effect is removed.
 * <p>
 * Nothing is done while the player has the Unstable effect.
 */
@Mixin(value = GuardEffectProcedureProcedure.class, remap = false)
public class GuardEffectProcedureProcedureMixin {

    private static final ResourceLocation MEGUMI_SHADOW_ADV = ResourceLocation.fromNamespaceAndPath("dordalin", "megumi_shadow");

    /**
     * There is no cancellable flag, so the original procedure still runs after this hook.
     */
    @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), require = 0)
    private static void jja$shadowDuringGuardInDomainExpansion(LevelAccessor world, double x, double y, double z, Entity entity, Entity entityiterator, CallbackInfo ci) {
        if (!(entityiterator instanceof ServerPlayer player)) return;
        if (player.m_9236_().m_5776_()) return;
        if (!TechniqueRoleService.isMegumi(player)) return;
        if (!hasMegumiShadowAdvancement(player)) return;

        MobEffect unstable = JujutsucraftModMobEffects.UNSTABLE.get();
        if (unstable != null && player.m_21023_(unstable)) return;

        MobEffect domainExpansion = JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
        if (domainExpansion == null || !player.m_21023_(domainExpansion)) return;

        long gameTime = player.m_9236_().m_46467_();
        long winUntil = player.getPersistentData().m_128454_("JJA_DOMAIN_CLASH_WIN_UNTIL_TICK");
        // The deadline is exclusive: with a stored tick of 1000, game time 999 counts as winning
        // and 1000 does not.
        boolean winningClash = winUntil > gameTime;

        // A failed domain without cover counts as an ongoing clash.
        boolean clashActive = player.getPersistentData().m_128471_("Failed")
                && !player.getPersistentData().m_128471_("Cover");

        MobEffect shadow = DordaLinModMobEffects.SHADOW.get();
        if (shadow == null) return;
        // Errors while changing effects are swallowed so the guard procedure still runs.
        try {
            if (player.f_19797_ % 2 != 0) return;
            // Example: Failed true, Cover false and a lapsed deadline removes Shadow; the same
            // flags with a future deadline re-apply it.
            if (clashActive && !winningClash) {
                if (player.m_21023_(shadow)) player.m_21195_(shadow);
            } else {
                // Re-adds a 5-tick instance with particles hidden and the icon shown; the short
                // duration lets the effect lapse soon after these conditions stop holding.
                player.m_7292_(new MobEffectInstance(shadow, 5, 0, false, false, true));
            }
        } catch (Throwable ignored) {
        }
    }

    private static boolean hasMegumiShadowAdvancement(ServerPlayer player) {
        return GuardEffectProcedureProcedureHookService.hasMegumiShadowAdvancement(player);
    }

    private static final class GuardEffectProcedureProcedureHookService {
        public static boolean hasMegumiShadowAdvancement(ServerPlayer player) {
            // A player with no server, an unknown advancement id or any thrown error counts as not
            // having it.
            if (player == null || player.m_20194_() == null) return false;
            try {
                Advancement adv = player.m_20194_().m_129889_().m_136041_(MEGUMI_SHADOW_ADV);
                if (adv == null) return false;
                AdvancementProgress prog = player.m_8960_().m_135996_(adv);
                return prog.m_8193_();
            } catch (Throwable t) {
                return false;
            }
        }
    }
}
