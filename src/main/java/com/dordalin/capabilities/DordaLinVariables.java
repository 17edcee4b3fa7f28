/*
 * Gives each real player a saved set of variables. The provider is attached when a Player entity
 * is built, hands out a single PlayerVariables instance through the capability, and turns that
 * instance to and from NBT when the entity is saved or loaded. The capability must be registered
 * on the mod bus for PLAYER_VARIABLES_CAPABILITY to resolve, while the attach handler listens on
 * the default Forge bus.
 */
package com.dordalin.capabilities;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.constant.DordaLinConstants;
import com.dordalin.util.PlayerPersistentData;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the mod event bus, where capability registration is posted.
 */
@Mod.EventBusSubscriber(modid = "dordalin", bus = Mod.EventBusSubscriber.Bus.MOD)
public class DordaLinVariables {
    @SubscribeEvent
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.register(PlayerVariables.class);
    }

    /**
     * Resolved from the type captured by the token, so it refers to the same PlayerVariables type
     * registered above.
     */
    public static final Capability<PlayerVariables> PLAYER_VARIABLES_CAPABILITY = CapabilityManager.get(new CapabilityToken<>() { });

    /**
     * Without a bus argument this subscribes on the default Forge bus, where entity capability
     * attachment is posted; each attached player gets its own provider.
     */
    @Mod.EventBusSubscriber(modid = "dordalin")
    private static class PlayerVariablesProvider implements ICapabilitySerializable<Tag> {
        private final PlayerVariables playerVariables = new PlayerVariables();
        /**
         * Wraps the same playerVariables object that serializeNBT and deserializeNBT use, so
         * capability lookups and saved data always see one shared state.
         */
        private final LazyOptional<PlayerVariables> instance = LazyOptional.of(() -> playerVariables);

        @SubscribeEvent
        public static void onAttachCapabilities(AttachCapabilitiesEvent<Entity> event) {
            // Fake players are skipped, so a lookup of this capability on them comes back empty.
            if (event.getObject() instanceof Player && !(event.getObject() instanceof FakePlayer)) {
                PlayerVariablesProvider provider = new PlayerVariablesProvider();
                // The fresh instance is handed to PlayerPersistentData before it is attached, so
                // whatever that call sets is in place before any lookup.
                PlayerPersistentData.applyAddonTagToCapability((Player) event.getObject(), provider.playerVariables);
                event.addCapability(ResourceLocation.fromNamespaceAndPath("dordalin", "player_variables"), provider);
            }
        }

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
            // The side argument is ignored, and any capability other than this one yields an empty
            // optional.
            return cap == PLAYER_VARIABLES_CAPABILITY ? instance.cast() : LazyOptional.empty();
        }

        @Override
        public Tag serializeNBT() {
            return playerVariables.writeNBT();
        }

        @Override
        public void deserializeNBT(Tag nbt) {
            playerVariables.readNBT(nbt);
        }
    }

    /**
     * Public mutable fields keep the defaults below until readNBT overwrites them.
     */
    public static class PlayerVariables {
        public double cumulativeRCTHeal = 0.0D;
        public boolean autoRCT = false;
        public boolean rctOutputToggle = false;
        public int domainUsed = 0;

        public Tag writeNBT() {
            CompoundTag nbt = new CompoundTag();
            nbt.m_128347_("cumulativeRCTHeal", cumulativeRCTHeal);
            nbt.m_128379_("autoRCT", autoRCT);
            nbt.m_128379_("rctOutputToggle", rctOutputToggle);
            nbt.m_128405_("domainUsed", domainUsed);
            return nbt;
        }

        public void readNBT(Tag tag) {
            // A tag that is not a compound leaves every field at its current value; write and read
            // use the same four keys.
            if (tag instanceof CompoundTag nbt) {
                cumulativeRCTHeal = nbt.m_128459_("cumulativeRCTHeal");
                autoRCT = nbt.m_128471_("autoRCT");
                rctOutputToggle = nbt.m_128471_("rctOutputToggle");
                domainUsed = nbt.m_128451_("domainUsed");
            }
        }

        /**
         * Its only effect is a debug log line, written only when debug logging is turned on in the
         * config.
         */
        public void syncPlayerVariables(Entity entity) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("syncPlayerVariables called but sending is disabled by refactor");
            }
        }
    }
}
