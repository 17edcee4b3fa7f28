/*
 * Defines a per-player capability holding three values (a cumulative heal amount, an auto toggle
 * and a domain-use count) and attaches it to every real player. The class-level subscriber
 * registers the capability type on the mod bus, and the nested provider listens on the default
 * event bus to attach a fresh instance when a player entity is created. Before the instance is
 * attached it is filled from the player's persisted addon tag. Saving and loading run through the
 * provider, which hands the work to writeNBT and readNBT.
 */
package com.dordalin.entity.capability;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.system.util.PlayerPersistentData;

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

@Mod.EventBusSubscriber(modid = "dordalin", bus = Mod.EventBusSubscriber.Bus.MOD)
public class DordaLinVariables {

    @SubscribeEvent
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // Registration must run on the mod bus before PLAYER_VARIABLES_CAPABILITY can resolve to a
        // usable capability, so this method and the field below depend on each other.
        event.register(PlayerVariables.class);
    }
    public static final Capability<PlayerVariables> PLAYER_VARIABLES_CAPABILITY = CapabilityManager.get(new CapabilityToken<>() {});

    public static class PlayerVariables {
        public double cumulativeRCTHeal = 0.0;
        public boolean autoRCT = false;
        public int domainUsed = 0;

        /**
         * Each field is written under its own field name as the key, and readNBT reads back the
         * same three keys, so a rename must change both methods together.
         */
        public Tag writeNBT() {
            CompoundTag nbt = new CompoundTag();
            nbt.m_128347_("cumulativeRCTHeal", cumulativeRCTHeal);
            nbt.m_128379_("autoRCT", autoRCT);
            nbt.m_128405_("domainUsed", domainUsed);
            return nbt;
        }

        public void readNBT(Tag tag) {
            // A tag that is not a CompoundTag is ignored and leaves all three fields at their
            // current values.
            if (tag instanceof CompoundTag nbt) {
                cumulativeRCTHeal = nbt.m_128459_("cumulativeRCTHeal");
                autoRCT = nbt.m_128471_("autoRCT");
                domainUsed = nbt.m_128451_("domainUsed");
            }
        }

        public void syncPlayerVariables(Entity entity) {
            // Sending is disabled; only a debug message is logged.
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("syncPlayerVariables called but sending is disabled by refactor");
            }
        }
    }

    @Mod.EventBusSubscriber(modid = "dordalin")
    private static class PlayerVariablesProvider implements ICapabilitySerializable<Tag> {
        /**
         * One PlayerVariables object per provider; the LazyOptional below always hands out this
         * same object, so readers and the serializer share its state.
         */
        private final PlayerVariables playerVariables = new PlayerVariables();
        private final LazyOptional<PlayerVariables> instance = LazyOptional.of(() -> playerVariables);

        @SubscribeEvent
        public static void onAttachCapabilities(AttachCapabilitiesEvent<Entity> event) {
            // Fake players get no capability, so lookups on them through
            // PLAYER_VARIABLES_CAPABILITY come back empty.
            if (event.getObject() instanceof Player && !(event.getObject() instanceof FakePlayer)) {
                PlayerVariablesProvider provider = new PlayerVariablesProvider();
                // Apply the player's persisted addon tag to the new capability instance
                PlayerPersistentData.applyAddonTagToCapability((Player) event.getObject(), provider.playerVariables);
                // Attached under the key dordalin:player_variables; changing this key would stop
                // data saved under the old key from loading into the capability.
                event.addCapability(ResourceLocation.fromNamespaceAndPath("dordalin", "player_variables"), provider);
            }
        }

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
            // The side argument is ignored, and any other capability gets an empty optional.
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
}
