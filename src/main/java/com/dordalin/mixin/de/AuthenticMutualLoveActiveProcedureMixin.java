/*
 * Adjusts the mutual love domain procedure while it runs. The radius it reads comes from the mod
 * config. Each summon command it issues may add dust to the caster and may have its coordinates
 * pushed outward by the open-barrier radius ratio. The second rounded-up count it computes is
 * scaled by that ratio squared and by the dust, which is then cleared. The caster is kept in
 * CURRENT_ENTITY from the HEAD to the RETURN injection, because the redirects receive only the
 * redirected call's own arguments.
 */
package com.dordalin.mixin.de;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.util.OpenBarrierDomainAutoAttackRange;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.AuthenticMutualLoveActiveProcedure;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AuthenticMutualLoveActiveProcedure.class, priority = 900)
public class AuthenticMutualLoveActiveProcedureMixin {

    /**
     * Per-thread, so calls on different threads each see their own caster; it is null outside
     * execute.
     */
    private static final ThreadLocal<Entity> CURRENT_ENTITY = new ThreadLocal<>();

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$head(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        CURRENT_ENTITY.set(entity);
    }

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jja$return(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Clearing here keeps the thread from holding on to the entity after the call.
        CURRENT_ENTITY.remove();
    }

    @Redirect(method = "execute",
              at = @At(value = "FIELD",
                       target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$MapVariables;DomainExpansionRadius:D"),
              remap = false)
    private static double jja$domainRadius(JujutsucraftModVariables.MapVariables vars) {
        // Only the config value replaces the map variable here; the open-barrier expansion reaches
        // this domain through the summon rewrite and the sword-count scaling below.
        return DordaLinConfigs.getDomainExpansionRadius();
    }

    /**
     * require = 0 lets the mixin apply even if execute has no such call. Non-summon commands, and
     * calls with no recorded caster, run unchanged.
     */
    @Redirect(method = "execute",
              at = @At(value = "INVOKE",
                       target = "Lnet/minecraft/commands/Commands;m_230957_(Lnet/minecraft/commands/CommandSourceStack;Ljava/lang/String;)I"),
              remap = false,
              require = 0)
    private static int jja$accumulateDustOnDomainSummon(Commands instance, CommandSourceStack source, String command) {
        if (source == null || command == null) return 0;
        Entity caster = CURRENT_ENTITY.get();
        if (caster == null || !command.startsWith("summon ")) {
            return instance.m_230957_(source, command);
        }

        try {
            // Dust grows by 1 per summon, capped at 200. It grows only while the caster's domain
            // effect amplifier is above 0 and the block at the command source's position fails the
            // m_46859_ check; a caster with amplifier 0, or without the effect, gains none.
            if (caster instanceof LivingEntity living) {
                MobEffect de = JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
                int amp = 0;
                if (de != null) {
                    MobEffectInstance eff = living.m_21124_(de);
                    if (eff != null) amp = eff.m_19564_();
                }
                if (amp > 0 && source != null) {
                    LevelAccessor level = source.m_81372_();
                    if (level != null) {
                        BlockPos pos = BlockPos.m_274446_(source.m_81371_());
                        if (!level.m_46859_(pos)) {
                            double dust = caster.getPersistentData().m_128459_("dust_amount");
                            caster.getPersistentData().m_128347_("dust_amount", Math.min(dust + 1.0, 200.0));
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}

        if (caster != null) {
            try {
                // Expects summon <entity> <x> <y> <z> and so on. Shorter commands, and coordinates
                // that don't parse as plain numbers, such as ~ relative ones, leave the command as
                // it was.
                String[] __parts = command.split("\\s+");
                if (__parts.length >= 5) {
                    double __sx, __sy, __sz;
                    try {
                        __sx = Double.parseDouble(__parts[2]);
                        __sy = Double.parseDouble(__parts[3]);
                        __sz = Double.parseDouble(__parts[4]);
                    } catch (NumberFormatException __nfe) { __sx = Double.NaN; __sy = Double.NaN; __sz = Double.NaN; }
                    if (!Double.isNaN(__sx) && !Double.isNaN(__sy) && !Double.isNaN(__sz)) {
                        double cx = caster.getPersistentData().m_128459_("x_pos_doma");
                        double cy = caster.getPersistentData().m_128459_("y_pos_doma");
                        double cz = caster.getPersistentData().m_128459_("z_pos_doma");
                        double __base = DordaLinConfigs.getDomainExpansionRadius();
                        double __radius = OpenBarrierDomainAutoAttackRange
                                        .expandRadiusIfOpenBarrier(__base, caster);
                        // A non-positive base gives ratio 1 and no rewrite. Example: a base of 20
                        // expanded to 30 gives 1.5, so a summon 10 blocks east of the caster's
                        // x_pos_doma moves to 15 blocks east.
                        double __ratio = (__base <= 0) ? 1.0 : (__radius / __base);
                        // A ratio within 1e-9 of 1 keeps the original text, exact number
                        // formatting included.
                        if (Math.abs(__ratio - 1.0) > 1e-9) {
                            double __nx = cx + (__sx - cx) * __ratio;
                            double __ny = cy + (__sy - cy) * __ratio;
                            double __nz = cz + (__sz - cz) * __ratio;
                            StringBuilder __sb = new StringBuilder();
                            __sb.append(__parts[0]).append(' ').append(__parts[1]);
                            __sb.append(' ').append(__nx).append(' ').append(__ny).append(' ').append(__nz);
                            // Tokens after the coordinates are appended again, joined by single
                            // spaces, since the split collapsed any runs of whitespace.
                            for (int i = 5; i < __parts.length; i++) __sb.append(' ').append(__parts[i]);
                            command = __sb.toString();
                        }
                    }
                }
            } catch (Throwable ignored) {}
        }
        // Runs the command, rewritten or not, on the original Commands instance.
        return instance.m_230957_(source, command);
    }

    // Scales the sword summon count by the radius ratio and the accumulated dust, then consumes the dust.
    @Redirect(
        method = "execute",
        at = @At(value = "INVOKE", target = "Ljava/lang/Math;ceil(D)D", ordinal = 1),
        remap = false
    )
    private static double jja$scaleSwordSummonCount(double value) {
        // ordinal = 1 targets the second Math.ceil call in execute; the ceiling is applied first,
        // so the result can be fractional again. Example: ceil gives 4, a radius ratio of 1.5
        // gives scale 2.25, and 100 dust gives 1.5, returning 13.5.
        double base = Math.ceil(value);
        double scale = getSwordSpawnScale(CURRENT_ENTITY.get());
        double dust = getOkkotsuDustAmount(CURRENT_ENTITY.get());
        // Dust above 200 counts as 200, so for non-negative dust this factor stays between 1 and
        // 2.
        double dustScale = 1.0 + Math.min(dust, 200.0) / 200.0;
        // Dust is read before it is cleared, so the dust gathered by earlier summons counts toward
        // one count only.
        consumeOkkotsuDust(CURRENT_ENTITY.get());
        return base * scale * dustScale;
    }

    private static double getSwordSpawnScale(Entity caster) {
        double base = DordaLinConfigs.getDomainExpansionRadius();
        // A non-positive base radius, or no recorded caster, gives a scale of 1.
        if (base <= 0.0) return 1.0;
        double radius = (caster == null) ? base
                : OpenBarrierDomainAutoAttackRange.expandRadiusIfOpenBarrier(base, caster);
        double ratio = radius / base;
        // The ratio is clamped to at least 1 so a smaller radius never lowers the count, then
        // squared: a ratio of 2 gives 4.
        if (ratio < 1.0) ratio = 1.0;
        return ratio * ratio;
    }

    private static void consumeOkkotsuDust(Entity caster) {
        if (caster == null) return;
        try {
            double dust = caster.getPersistentData().m_128459_("dust_amount");
            // Only a positive amount is overwritten with 0.
            if (dust > 0.0) {
                caster.getPersistentData().m_128347_("dust_amount", 0.0);
            }
        } catch (Throwable ignored) {}
    }

    private static double getOkkotsuDustAmount(Entity caster) {
        // Returns 0 when there is no caster or when reading the data throws.
        if (caster == null) return 0.0;
        try {
            return caster.getPersistentData().m_128459_("dust_amount");
        } catch (Throwable ignored) {
            return 0.0;
        }
    }
}
