/*
 * Hooks MalevolentShrineProcedure.execute in two ways. After each server-side run, it checks the
 * caster's cnt1 counter against a setup threshold, and on the first run that reaches it, it lowers
 * the stored domain center height y_pos_doma by one. It also drops one exact slowness command the
 * procedure issues and lets every other command run. A boolean flag in the caster's persistent
 * data keeps the height change to at most once per entity.
 */
package com.dordalin.mixin.world.de;

import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.world.zone.ZoneChargeUtils;

import net.mcreator.jujutsucraft.procedures.MalevolentShrineProcedure;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Malevolent Shrine - Setup phase tuning
 *
 * - At MalevolentShrineProcedure.execute() RETURN, once cnt1 reaches the (adjusted) setup
 *   threshold, lowers persistentData.y_pos_doma by 1, only once per entity (tracked by a flag).
 * - Suppresses the setup-phase slowness command.
 */
@Mixin(value = MalevolentShrineProcedure.class, priority = 1000)
public class MalevolentShrineProcedureMixin {

    /**
     * Persistent-data key that marks y_pos_doma as already lowered; nothing here clears it, so the
     * entity is not adjusted again while the flag stays in its data.
     */
    private static final String JJA_Y_POS_DOMA_ADJUSTED = "JJA_Y_POS_DOMA_ADJUSTED";
    /**
     * Base cnt1 value that the setup threshold starts from before any per-caster adjustment.
     */
    private static final double MALEVOLENT_SHRINE_SETUP_BASE_CNT1 = 34.0d;

    @Inject(
            method = "execute",
            at = @At("RETURN"),
            remap = false,
            require = 0
    )
    private static void jja$malevolentShrine_yPosDomaNoPlusOne(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity == null) return;
        if (world instanceof Level lvl && lvl.m_5776_()) return;

        final CompoundTag tag = entity.getPersistentData();
        // Once the flag is set, every later run returns here without reading the counter.
        if (tag.m_128471_(JJA_Y_POS_DOMA_ADJUSTED)) return;

        double cnt1;
        try {
            cnt1 = tag.m_128459_("cnt1");
        } catch (Throwable ignored) {
            return;
        }
        double threshold = MALEVOLENT_SHRINE_SETUP_BASE_CNT1;
        if (entity instanceof LivingEntity livingEntity) {
            // For a living caster, ZoneChargeUtils adjusts the threshold from the base 34; any
            // other entity uses 34 as is.
            threshold = ZoneChargeUtils.getAdjustedDomainBuildThreshold(MALEVOLENT_SHRINE_SETUP_BASE_CNT1, livingEntity);
        }

        // The small tolerance lets a counter that lands just short through rounding, such as
        // 33.9999995 against 34, count as reaching the threshold.
        if (cnt1 + 1e-6d < threshold) return;
        double yPosDoma;
        try {
            yPosDoma = tag.m_128459_("y_pos_doma");
        } catch (Throwable ignored) {
            return;
        }

        try {
            // The flag is set only after the new height is written, so if the write throws, the
            // adjustment is tried again on a later run.
            tag.m_128347_("y_pos_doma", yPosDoma - 1.0d);
            tag.m_128379_(JJA_Y_POS_DOMA_ADJUSTED, true);
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("malevolentShrine_yPosDomaNoPlusOne: adjustment failed", t);
        }
    }
    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/commands/Commands;m_230957_(Lnet/minecraft/commands/CommandSourceStack;Ljava/lang/String;)I"
            ),
            require = 0
    )
    private static int jja$malevolentShrine_disableSlowness(Commands instance, CommandSourceStack source, String command) {
        // Matches the whole command text exactly; any change in wording or spacing means the
        // command runs as usual. A skipped command reports 0.
        if ("effect give @s slowness 1 10 true".equals(command)) {
            return 0;
        }
        return instance.m_230957_(source, command);
    }
}
