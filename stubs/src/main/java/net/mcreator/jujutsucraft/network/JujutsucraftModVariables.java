// Stand-in for the host mod's variables: the per-player capability (attached to every player) and the world's map variables.
package net.mcreator.jujutsucraft.network;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class JujutsucraftModVariables {
    public static final Capability<PlayerVariables> PLAYER_VARIABLES_CAPABILITY = CapabilityManager.get(new CapabilityToken<>() {});

    @SubscribeEvent
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.register(PlayerVariables.class);
    }

    /** Every player gets its own PlayerVariables. */
    @SubscribeEvent
    public static void onAttachCapabilities(AttachCapabilitiesEvent<Entity> event) {
        if (event.getObject() instanceof Player) {
            event.addCapability(ResourceLocation.fromNamespaceAndPath("jujutsucraft", "player_variables"), new PlayerVariablesProvider());
        }
    }

    public static class PlayerVariables {
        public double PlayerCurseTechnique = 0;
        public double PlayerCurseTechnique2 = 0;
        public boolean SecondTechnique = false;
        public double PlayerSelectCurseTechnique = 0;
        public String PlayerSelectCurseTechniqueName = "";
        public double PlayerSelectCurseTechniqueCost = 0;
        public boolean PassiveTechnique = false;
        public boolean noChangeTechnique = false;
        public double PlayerCursePower = 0;
        public double PlayerCursePowerMAX = 0;
        public double PlayerCursePowerFormer = 0;
        public double PlayerCursePowerChange = 0;
        public double PlayerTechniqueUsedNumber = 0;
        public double PlayerLevel = 0;
        public double PlayerFame = 0;
        public double PlayerExperience = 0;
        public double PlayerProfession = 0;
        public boolean FlagSixEyes = false;
        public boolean flag_sukuna = false;
        public ItemStack BodyItem = ItemStack.f_41583_;

        /** The host sends the values to the client; here both sides share the one object, so nothing is sent. */
        public void syncPlayerVariables(Entity entity) {
        }
    }

    private static class PlayerVariablesProvider implements ICapabilitySerializable<Tag> {
        private final PlayerVariables playerVariables = new PlayerVariables();
        private final LazyOptional<PlayerVariables> instance = LazyOptional.of(() -> playerVariables);

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
            return cap == PLAYER_VARIABLES_CAPABILITY ? instance.cast() : LazyOptional.empty();
        }

        /**
         * Nothing is written to or read from NBT, and nothing copies the values to the new player
         * entity on respawn. So every value falls back to its field default after death, rejoining
         * or a restart, while the host saves them.
         */
        @Override
        public Tag serializeNBT() {
            return new CompoundTag();
        }

        @Override
        public void deserializeNBT(Tag nbt) {
        }
    }

    /** World-wide values, kept on the overworld's data storage. */
    public static class MapVariables extends SavedData {
        private static final String DATA_NAME = "jujutsucraft_mapvars";
        /**
         * The client gets this one object, which is never updated here, so client-side reads see
         * 22 and 0. In the host, packets from the server fill it.
         */
        private static final MapVariables CLIENT_SIDE = new MapVariables();

        public double DomainExpansionRadius = 22;
        public double STRONGEST_PLAYER = 0;

        private static MapVariables load(CompoundTag tag) {
            MapVariables data = new MapVariables();
            data.DomainExpansionRadius = tag.m_128459_("DomainExpansionRadius");
            data.STRONGEST_PLAYER = tag.m_128459_("STRONGEST_PLAYER");
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128347_("DomainExpansionRadius", DomainExpansionRadius);
            tag.m_128347_("STRONGEST_PLAYER", STRONGEST_PLAYER);
            return tag;
        }

        /** The host also sends the values to clients; here only the change is recorded. */
        public void syncData(LevelAccessor world) {
            this.m_77762_();
        }

        public static MapVariables get(LevelAccessor world) {
            if (world instanceof ServerLevel level) {
                return level.m_7654_().m_129783_().m_8895_().m_164861_(MapVariables::load, MapVariables::new, DATA_NAME);
            }
            return CLIENT_SIDE;
        }
    }
}
