/*
 * Changes this technique's domain procedure during execute through several redirects. They share
 * the caster, which the HEAD hook stores in a thread-local and the RETURN hook clears. Radius
 * reads return the configured radius. Technique-slot reads hide some copied techniques from the
 * auto-attack. Each command the procedure runs is checked, so summon commands can add dust to the
 * caster's persistent data. The second ceil call, used for the sword count, is scaled by that
 * dust, which is then reset to zero. Dust therefore builds up across summon commands and is spent
 * on the next sword count.
 */
package com.dordalin.mixin.world.de;

import com.dordalin.system.config.DordaLinConfigs;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.AuthenticMutualLoveActiveProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AuthenticMutualLoveActiveProcedure.class, priority = 900)
public class AuthenticMutualLoveActiveProcedureMixin {

    /**
     * Holds the entity of the current execute call on this thread. The command and ceil redirects
     * read it because they receive no entity argument.
     */
    private static final ThreadLocal<Entity> CURRENT_ENTITY = new ThreadLocal<>();

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$head(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        CURRENT_ENTITY.set(entity);
    }

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jja$return(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        CURRENT_ENTITY.remove();
    }

    @Redirect(
            method = "execute",
            at = @At(value = "FIELD", target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$MapVariables;DomainExpansionRadius:D"),
            remap = false,
            require = 0
    )
    private static double jja$domainRadius(JujutsucraftModVariables.MapVariables vars) {
        // Each read of the shared radius field during execute is answered from config instead of
        // the MapVariables instance.
        return DordaLinConfigs.getDomainExpansionRadius();
    }

    /**
     * Intercepts the technique slot reads of the domain auto-attack and returns
     * an empty stack for copied techniques that have neither a summon source
     * nor a domain-capable skill, so the auto-attack skips them.
     */
    @Redirect(
            method = "execute",
            at = @At(value = "INVOKE", target = "Lnet/minecraftforge/items/IItemHandler;getStackInSlot(I)Lnet/minecraft/world/item/ItemStack;"),
            remap = false,
            require = 0
    )
    private static ItemStack jja$skipUnusableCopiedTechniqueForAutoAttack(net.minecraftforge.items.IItemHandler handler, int slot) {
        // Each slot read in execute goes through this check one index at a time.
        return AuthenticMutualLoveActiveProcedureHookService.selectableCopiedTechniqueForDomainAutoAttack(handler, slot);
    }

    /**
     * Accumulates dust on domain summon commands and places summons
     * relative to the stored domain center.
     */
    @Redirect(
            method = "execute",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/commands/Commands;m_230957_(Lnet/minecraft/commands/CommandSourceStack;Ljava/lang/String;)I"),
            remap = false,
            require = 0
    )
    private static int jja$accumulateDustOnDomainSummon(
            net.minecraft.commands.Commands instance,
            net.minecraft.commands.CommandSourceStack source,
            String command
    ) {
        // With no source or no command, nothing runs and 0 stands in for the command's result.
        if (source == null || command == null) return 0;

        Entity caster = CURRENT_ENTITY.get();
        // Only commands starting with "summon " during a call with a known caster are touched; all
        // others run unchanged.
        if (caster != null && command.startsWith("summon ")) {
            // With an amplified domain effect, every summon into a non-air block
            // adds one dust, capped at 200.
            try {
                // Only a living caster can carry the effect, so other entities add no dust.
                if (caster instanceof net.minecraft.world.entity.LivingEntity living) {
                    net.minecraft.world.effect.MobEffect de =
                            net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
                    // amp stays 0 when the effect is unregistered or absent, so only a
                    // DOMAIN_EXPANSION amplifier of 1 or more counts.
                    int amp = 0;
                    if (de != null) {
                        net.minecraft.world.effect.MobEffectInstance effect = living.m_21124_(de);
                        if (effect != null) amp = effect.m_19564_();
                    }
                    if (amp > 0 && source != null) {
                        net.minecraft.world.level.LevelAccessor level = source.m_81372_();
                        if (level != null) {
                            // The block at the command source's position decides. For example,
                            // dust of 199 becomes 200, and dust at 200 stays 200.
                            net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.m_274446_(source.m_81371_());
                            if (!level.m_46859_(pos)) {
                                double dust = caster.getPersistentData().m_128459_("dust_amount");
                                caster.getPersistentData().m_128347_("dust_amount", Math.min(dust + 1, 200));
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
            }

            // Rescale the summon coordinates around the stored domain center
            // by the ratio of actual to base domain radius.
            if (caster != null) {
                try {
                    // Expects "summon <entity> x y z ...". Parts 2 to 4 must be plain numbers, so
                    // relative coordinates such as ~ fail to parse, become NaN and leave the
                    // command as it was.
                    String[] parts = command.split("\\s+");
                    if (parts.length >= 5) {
                        double sx;
                        double sy;
                        double sz;
                        try {
                            sx = Double.parseDouble(parts[2]);
                            sy = Double.parseDouble(parts[3]);
                            sz = Double.parseDouble(parts[4]);
                        } catch (NumberFormatException nfe) {
                            sx = Double.NaN;
                            sy = Double.NaN;
                            sz = Double.NaN;
                        }

                        if (!Double.isNaN(sx) && !Double.isNaN(sy) && !Double.isNaN(sz)) {
                            double centerX = caster.getPersistentData().m_128459_("x_pos_doma");
                            double centerY = caster.getPersistentData().m_128459_("y_pos_doma");
                            double centerZ = caster.getPersistentData().m_128459_("z_pos_doma");
                            double base = DordaLinConfigs.getDomainExpansionRadius();
                            double actual = base;
                            double ratio = base <= 0.0D ? 1.0D : (actual / base);

                            if (Math.abs(ratio - 1.0D) > 1.0e-9D) {
                                double nx = centerX + ((sx - centerX) * ratio);
                                double ny = centerY + ((sy - centerY) * ratio);
                                double nz = centerZ + ((sz - centerZ) * ratio);
                                StringBuilder rebuilt = new StringBuilder();
                                rebuilt.append(parts[0]).append(' ').append(parts[1]).append(' ');
                                rebuilt.append(nx).append(' ').append(ny).append(' ').append(nz);
                                for (int i = 5; i < parts.length; i++) rebuilt.append(' ').append(parts[i]);
                                command = rebuilt.toString();
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        // Runs the command text with the original source and returns the dispatcher's result.
        return instance.m_230957_(source, command);
    }

    /**
     * Sword summon count.
     * <p>
     * Hooks the second {@code Math.ceil} call and multiplies the result by the
     * squared radius ratio (at least 1.0) and by a dust factor, then consumes
     * the caster's accumulated dust.
     */
    @org.spongepowered.asm.mixin.injection.Redirect(
            method = "execute",
            at = @org.spongepowered.asm.mixin.injection.At(
                    value = "INVOKE",
                    target = "Ljava/lang/Math;ceil(D)D",
                    ordinal = 1
            ),
            remap = false
    )
    private static double jja$scaleSwordSummonCount(double value) {
        // ordinal = 1 selects the second Math.ceil call in execute, and its rounded value is the
        // base count.
        double base = Math.ceil(value);
        double scale = getSwordSpawnScale(CURRENT_ENTITY.get());
        double dust = getOkkotsuDustAmount(CURRENT_ENTITY.get());

        // Dust raises the count by up to double at 200 dust.
        double dustScale = 1.0D + (Math.min(dust, 200.0D) / 200.0D);
        // Dust is read before it is consumed, so this count spends everything gathered since the
        // last one. For example, base 3, scale 1 and dust 100 give 3 × 1 × 1.5 = 4.5, returned
        // unrounded, and dust is then reset to 0.
        consumeOkkotsuDust(CURRENT_ENTITY.get());
        return base * scale * dustScale;
    }

    private static double getSwordSpawnScale(Entity caster) {
        return AuthenticMutualLoveActiveProcedureHookService.getSwordSpawnScale(caster);
    }

    private static void consumeOkkotsuDust(Entity caster) {
        AuthenticMutualLoveActiveProcedureHookService.consumeOkkotsuDust(caster);
    }

    private static double getOkkotsuDustAmount(Entity caster) {
        return AuthenticMutualLoveActiveProcedureHookService.getOkkotsuDustAmount(caster);
    }

    private static final class AuthenticMutualLoveActiveProcedureHookService {
        public static double getSwordSpawnScale(Entity caster) {
            double base = DordaLinConfigs.getDomainExpansionRadius();

            // A radius of zero or less returns a scale of 1 instead of dividing by it.
            if (base <= 0.0D) return 1.0D;

            double radius = base;
            double ratio = radius / base;

            // The ratio is floored at 1, so the radius never scales the sword count down.
            if (ratio < 1.0D) ratio = 1.0D;

            return ratio * ratio;
        }

        public static void consumeOkkotsuDust(Entity caster) {
            if (caster == null) return;
            try {
                double dust = caster.getPersistentData().m_128459_("dust_amount");
                // Writes only when dust is positive, so entities without dust never gain a
                // dust_amount entry.
                if (dust > 0.0) caster.getPersistentData().m_128347_("dust_amount", 0.0);
            } catch (Throwable ignored) {
            }
        }

        public static double getOkkotsuDustAmount(Entity caster) {
            // A null caster or a failed read counts as no dust, which gives a dust factor of 1.
            if (caster == null) return 0.0;
            try {
                return caster.getPersistentData().m_128459_("dust_amount");
            } catch (Throwable ignored) {
                return 0.0;
            }
        }

        public static net.minecraft.world.item.ItemStack selectableCopiedTechniqueForDomainAutoAttack(net.minecraftforge.items.IItemHandler handler, int slot) {
            // A null handler or a slot read that throws yields the empty stack, so the auto-attack
            // treats the slot as empty.
            if (handler == null) return net.minecraft.world.item.ItemStack.f_41583_;
            net.minecraft.world.item.ItemStack stack;
            try {
                stack = handler.getStackInSlot(slot);
            } catch (Throwable ignored) {
                return net.minecraft.world.item.ItemStack.f_41583_;
            }
            if (stack == null || stack.m_41619_()) return net.minecraft.world.item.ItemStack.f_41583_;
            try {
                // Anything other than a copied technique passes through untouched.
                if (stack.m_41720_() != net.mcreator.jujutsucraft.init.JujutsucraftModItems.COPIED_CURSED_TECHNIQUE.get())
                    return stack;
                net.minecraft.nbt.CompoundTag tag = stack.m_41783_();
                if (tag == null) return stack;
                double skill = tag.m_128459_("skill");
                // A stack with no tag, or with a skill of 0 or below, is returned as is rather
                // than hidden.
                if (skill <= 0.0) return stack;
                String shikigami = tag.m_128461_("SHIKIGAMI_NAME");
                // Only a non-empty SHIKIGAMI_NAME counts as a summon source.
                boolean hasSummonSource = shikigami != null && !shikigami.isEmpty();
                boolean canActivateDomain = canActivateDomainSkill(skill);
                if (hasSummonSource || canActivateDomain) return stack;
                return net.minecraft.world.item.ItemStack.f_41583_;
            } catch (Throwable ignored) {
                // If inspecting the stack fails, the stack is kept, so an error never hides a
                // technique.
                return stack;
            }
        }

        // Skill ids of 100 or more whose last two digits are at most 20, excluding the 500 range.
        private static boolean canActivateDomainSkill(double skill) {
            // For example, 105 leaves remainder 5 and passes, 130 leaves 30 and fails, 510 falls
            // in the excluded range, and 99 is below 100.
            return skill >= 100.0 && skill % 100.0 <= 20.0 && !(skill >= 500.0 && skill < 600.0);
        }
    }
}
