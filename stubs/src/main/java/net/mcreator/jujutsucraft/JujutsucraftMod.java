// Stand-in for the host mod's main class: registers the host's registries, game rules and player-variables capability.
package net.mcreator.jujutsucraft;

import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModBlockEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModGameRules;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod("jujutsucraft")
public class JujutsucraftMod {
    public JujutsucraftMod() {
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        JujutsucraftModMobEffects.REGISTRY.register(bus);
        JujutsucraftModItems.REGISTRY.register(bus);
        JujutsucraftModEntities.REGISTRY.register(bus);
        JujutsucraftModBlockEntities.REGISTRY.register(bus);
        JujutsucraftModParticleTypes.REGISTRY.register(bus);
        JujutsucraftModAttributes.REGISTRY.register(bus);
        JujutsucraftModGameRules.register();
        // The capability's static handlers (register, attach to players) listen on the game bus.
        MinecraftForge.EVENT_BUS.register(JujutsucraftModVariables.class);
    }
}
