/*
 * Hooks the main technique-change key procedure in three places. At HEAD, for players, it reads
 * the current technique and the next select number from the player variables, asks
 * TechniqueSelectionOverrideService for an addon selection and, if one is found, applies it and
 * cancels execute. At TAIL, which is reached only when execute was not cancelled, it sends a
 * TechniqueSlotsSyncPacket to server players. The TechniqueDecideProcedure call inside execute is
 * redirected to the same method with the same arguments.
 */
package com.dordalin.mixin.event.key;

import com.dordalin.entity.technique.TechniqueSelectionOverrideService;
import com.dordalin.network.DordaLinNetworking;
import com.dordalin.network.TechniqueSlotsSyncPacket;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.network.PacketDistributor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyChangeTechniqueOnKeyPressedProcedure.class)
public abstract class KeyChangeTechniqueOnKeyPressedProcedureMixin {

    // 1. 切換術式時，若有下一個附加術式選項則改用它並取消原方法
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void dordalin$injectAddonSelections(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (!(entity instanceof Player player))
            return;
        // A missing capability falls back to a fresh PlayerVariables, so the reads below see its
        // defaults instead of failing.
        JujutsucraftModVariables.PlayerVariables vars = player
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        // A true SecondTechnique picks PlayerCurseTechnique2; otherwise PlayerCurseTechnique is
        // used.
        double p_skill1 = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
        double p_selectNumber = vars.PlayerSelectCurseTechnique;
        // With noChangeTechnique set, the stored select number is passed as is. Otherwise it moves
        // one step: for example, 4 becomes 3 when m_6144_() is true and 5 when it is false.
        if (!vars.noChangeTechnique) {
            p_selectNumber += (double) (entity.m_6144_() ? -1 : 1);
        }
        int direction = entity.m_6144_() ? -1 : 1;
        TechniqueSelectionOverrideService.findNextAddonSelection(world, x, y, z, entity, p_skill1, p_selectNumber, direction).ifPresent(addon -> {
            TechniqueDecideProcedure.execute(entity, addon.passive, addon.physical, addon.cost, p_skill1, addon.select,
                    addon.name);
            ci.cancel();
        });
    }

    /**
     * A cancel at HEAD returns before this point, so the slots packet is sent only after the
     * original execute has completed.
     */
    @Inject(method = "execute", at = @At("TAIL"), remap = false)
    private static void dordalin$syncTechniqueScopedSlots(LevelAccessor world, double x, double y, double z,
            Entity entity, CallbackInfo ci) {
        if (!(entity instanceof ServerPlayer player))
            return;
        TechniqueSlotsSyncPacket packet = TechniqueSlotsSyncPacket.fromPlayer(player);
        // The packet goes only to this player through PacketDistributor.PLAYER.
        DordaLinNetworking.PACKETHANDLER.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    // 2. 攔截 TechniqueDecideProcedure.execute 呼叫點，目前原樣轉呼叫
    @Redirect(
            method = "execute", 
            at = @At(
            value = "INVOKE", 
            target = "Lnet/mcreator/jujutsucraft/procedures/TechniqueDecideProcedure;execute(Lnet/minecraft/world/entity/Entity;ZZDDDLjava/lang/String;)V"
    ),
            remap = false
    )
    private static void dordalin$redirectTechniqueDecide(
            Entity entity, 
            boolean passive, 
            boolean physical, 
            double cost, 
            double playerCT, 
            double playerSelect, 
            String name
    ) {
        // 以原參數呼叫原方法
        TechniqueDecideProcedure.execute(entity, passive, physical, cost, playerCT, playerSelect, name);
    }
}
