/*
 * Applies Domain Blindness after each listed domain-start procedure has done its own work. One
 * static handler is injected at the TAIL of every target's execute method. It receives the same
 * world, position and entity arguments and forwards only the world and entity to
 * DomainBlindnessService.applyBlindnessOnStart, ignoring the coordinates. Because TAIL sits before
 * the method's final return, an early return inside a target procedure skips the blindness step
 * for that call. With remap = false on the mixin and the injector, target class and method names
 * are matched exactly as written. Despite the class name, the handler serves every class in the
 * list, not only the shrine procedure.
 */
package com.dordalin.mixin.world.de.domainblindness;

import com.dordalin.world.de.DomainBlindnessService;

import net.mcreator.jujutsucraft.procedures.AngelDomainExpansionProcedure;
import net.mcreator.jujutsucraft.procedures.AuthenticMutualLoveProcedure;
import net.mcreator.jujutsucraft.procedures.CeremonialSeaOfLightProcedure;
import net.mcreator.jujutsucraft.procedures.ChimeraShadowGardenProcedure;
import net.mcreator.jujutsucraft.procedures.ChosoDomainExpansionProcedure;
import net.mcreator.jujutsucraft.procedures.CoffinOfTheIronMountainProcedure;
import net.mcreator.jujutsucraft.procedures.DeadlySentencingProcedure;
import net.mcreator.jujutsucraft.procedures.GraveyardDomainProcedure;
import net.mcreator.jujutsucraft.procedures.HorizonOfTheCaptivatingSkandhaProcedure;
import net.mcreator.jujutsucraft.procedures.IdleDeathGambleProcedure;
import net.mcreator.jujutsucraft.procedures.InumakiDomainExpansionProcedure;
import net.mcreator.jujutsucraft.procedures.IshigoriDomainExpansionProcedure;
import net.mcreator.jujutsucraft.procedures.ItadoriDomainExpansionProcedure;
import net.mcreator.jujutsucraft.procedures.JinichiDomainProcedure;
import net.mcreator.jujutsucraft.procedures.KashimoDomainProcedure;
import net.mcreator.jujutsucraft.procedures.KugisakiDomainExpansionProcedure;
import net.mcreator.jujutsucraft.procedures.KurourushiDomainExpansionProcedure;
import net.mcreator.jujutsucraft.procedures.MalevolentShrineProcedure;
import net.mcreator.jujutsucraft.procedures.MeimeiDomainExpansionProcedure;
import net.mcreator.jujutsucraft.procedures.NanamiDomainExpansionProcedure;
import net.mcreator.jujutsucraft.procedures.OtherDomainExpansionProcedure;
import net.mcreator.jujutsucraft.procedures.RozetsuDomainExpansionProcedure;
import net.mcreator.jujutsucraft.procedures.SelfEmbodimentOfPerfectionProcedure;
import net.mcreator.jujutsucraft.procedures.ThreefoldAfflictionProcedure;
import net.mcreator.jujutsucraft.procedures.TimeCellMoonPalaceProcedure;
import net.mcreator.jujutsucraft.procedures.TsukumoDomainExpansionProcedure;
import net.mcreator.jujutsucraft.procedures.UnlimitedVoidProcedure;
import net.mcreator.jujutsucraft.procedures.WombProfusionProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies Domain Blindness when the domain start procedures below finish running.
 */
@Mixin(value = {
        MalevolentShrineProcedure.class,
        UnlimitedVoidProcedure.class,
        CoffinOfTheIronMountainProcedure.class,
        AuthenticMutualLoveProcedure.class,
        ChimeraShadowGardenProcedure.class,
        KashimoDomainProcedure.class,
        HorizonOfTheCaptivatingSkandhaProcedure.class,
        TsukumoDomainExpansionProcedure.class,
        ChosoDomainExpansionProcedure.class,
        MeimeiDomainExpansionProcedure.class,
        NanamiDomainExpansionProcedure.class,
        CeremonialSeaOfLightProcedure.class,
        SelfEmbodimentOfPerfectionProcedure.class,
        WombProfusionProcedure.class,
        TimeCellMoonPalaceProcedure.class,
        IdleDeathGambleProcedure.class,
        DeadlySentencingProcedure.class,
        ItadoriDomainExpansionProcedure.class,
        KurourushiDomainExpansionProcedure.class,
        RozetsuDomainExpansionProcedure.class,
        JinichiDomainProcedure.class,
        OtherDomainExpansionProcedure.class,
        IshigoriDomainExpansionProcedure.class,
        KugisakiDomainExpansionProcedure.class,
        InumakiDomainExpansionProcedure.class,
        AngelDomainExpansionProcedure.class,
        ThreefoldAfflictionProcedure.class,
        GraveyardDomainProcedure.class
}, remap = false)
public class MalevolentShrineProcedureMixin {

    // The handler's parameters must match each target's execute signature (LevelAccessor, three
    // doubles, Entity), followed by CallbackInfo. A listed class whose execute differs cannot take
    // this injection. The handler has no return value to change and never cancels, so the target's
    // own result and side effects stay as they were.
    @Inject(
            method = "execute",
            at = @At("TAIL"),
            remap = false
    )
    private static void jja$applyDomainBlindness(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // No null or type check is made here, so the entity is passed on exactly as the procedure
        // received it.
        DomainBlindnessService.applyBlindnessOnStart(world, entity);
    }
}
