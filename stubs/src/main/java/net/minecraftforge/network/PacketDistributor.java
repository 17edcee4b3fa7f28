// Stand-in for Forge's PacketDistributor: the targets a server packet can go to.
package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    /**
     * Only PLAYER and ALL exist in this stub; Forge also offers targets such as TRACKING_ENTITY
     * and DIMENSION.
     */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>();
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>();

    private PacketDistributor() {
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(this, input.get());
    }

    public static final class PacketTarget {
        private final PacketDistributor<?> distributor;
        private final Object target;

        PacketTarget(PacketDistributor<?> distributor, Object target) {
            this.distributor = distributor;
            this.target = target;
        }

        /** The one player for PLAYER, null for ALL. */
        public ServerPlayer player() {
            return distributor == PLAYER ? (ServerPlayer) target : null;
        }

        public boolean isAll() {
            return distributor == ALL;
        }
    }
}
