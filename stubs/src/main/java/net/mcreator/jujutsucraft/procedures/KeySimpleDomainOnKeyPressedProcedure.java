// Stand-in for the host mod's KeySimpleDomainOnKeyPressedProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.advancements.Advancement;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public class KeySimpleDomainOnKeyPressedProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (!(entity instanceof ServerPlayer _player) || _player.m_20194_() == null)
            return;
        Advancement fbe = _player.m_20194_().m_129889_().m_136041_(ResourceLocation.fromNamespaceAndPath("jujutsucraft", "mastery_falling_blossom_emotion"));
        Advancement simple = _player.m_20194_().m_129889_().m_136041_(ResourceLocation.fromNamespaceAndPath("jujutsucraft", "mastery_simple_domain"));
        boolean fbeDone = fbe != null && _player.m_8960_().m_135996_(fbe).m_8193_();
        boolean simpleDone = simple != null && _player.m_8960_().m_135996_(simple).m_8193_();
        if (simpleDone && !fbeDone)
            ((Player) _player).m_5661_(Component.m_237115_("effect.jujutsucraft.simple_domain"), true);
    }
}
