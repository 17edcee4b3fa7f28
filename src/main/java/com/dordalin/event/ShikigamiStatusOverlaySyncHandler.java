/*
 * Decides once per server tick, for each player, whether the client should show a status overlay
 * for a shikigami or cursed spirit the player owns and is looking at, and sends the result only
 * when it changes. resolveSnapshot walks probes along the player's view ray, and filters nearby
 * entities through the kind, ownership and Ten Shadows checks. It then builds the overlay lines
 * from the first match. LAST_SENT holds the last snapshot per player, so repeated identical ticks
 * send nothing; logout clears the entry.
 */
package com.dordalin.event;

import com.dordalin.network.DordaLinNetworking;
import com.dordalin.network.ShikigamiStatusOverlaySyncPacket;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "dordalin")
public final class ShikigamiStatusOverlaySyncHandler {

    /**
     * Spacing between probes on the view ray and the half-width of each search box; with STEPS = 8
     * the probes sit at 2, 4, ... 16 blocks from the eye.
     */
    private static final double STEP = 2.0D;
    private static final int STEPS = 8;
    /**
     * Tolerance for comparing friend_num doubles, which are read from NBT and compared as floating
     * point.
     */
    private static final double FRIEND_EPSILON = 1.0E-9D;

    private static final String JJC_NAMESPACE = "jujutsucraft";
    private static final String ENTITY_PATH_CURSED_SPIRIT = "cursed_spirit";
    private static final String ENTITY_PATH_SHIKIGAMI = "shikigami";
    private static final String ENTITY_PATH_DOLL = "doll";

    /**
     * Entity types in this tag count as shikigami even without flags, but their entities must also
     * carry the Ambush flag to qualify.
     */
    private static final TagKey<EntityType<?>> TEN_SHADOWS_TAG = TagKey.m_203882_(Registries.f_256939_, ResourceLocation.fromNamespaceAndPath(JJC_NAMESPACE, "ten_shadows_technique"));

    /**
     * Last snapshot sent to each player; a missing entry makes the next tick send, because
     * equals(null) is false.
     */
    private static final Map<UUID, OverlaySnapshot> LAST_SENT = new HashMap<>();
    /**
     * Shared hidden state: show false with empty lines, sent whenever no target qualifies.
     */
    private static final OverlaySnapshot HIDDEN = new OverlaySnapshot(false, ShikigamiStatusOverlayHandler.emptyLines());

    private ShikigamiStatusOverlaySyncHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event == null) return;
        // Only the END phase, so the work runs once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;

        OverlaySnapshot next = resolveSnapshot(player);
        UUID playerId = player.m_20148_();

        OverlaySnapshot previous = LAST_SENT.get(playerId);
        // Unchanged snapshots send nothing, which keeps the packet rate to actual changes of
        // target or of its status lines.
        if (next.equals(previous)) return;

        // Recorded before sending; if the send throws, this snapshot is not sent again until the
        // state changes.
        LAST_SENT.put(playerId, next);
        DordaLinNetworking.PACKETHANDLER.send(
                PacketDistributor.PLAYER.with(() -> player),
                new ShikigamiStatusOverlaySyncPacket(next.show, next.lines)
        );
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event == null || event.getEntity() == null) return;
        // Dropping the entry means the first tick after a later login always sends a fresh
        // snapshot.
        LAST_SENT.remove(event.getEntity().m_20148_());
    }

    private static OverlaySnapshot resolveSnapshot(ServerPlayer player) {
        if (player == null || !player.m_6084_()) return HIDDEN;
        // A player with the Six Eyes effect gets the hidden state from this handler whatever they
        // look at.
        if (hasSixEyes(player)) return HIDDEN;

        Entity target = findOwnedShikigamiTarget(player);
        // The target is null when no probe matched; any non-null match is already a LivingEntity
        // because isOwnedShikigami requires one.
        if (target instanceof LivingEntity living) {
            return new OverlaySnapshot(true, ShikigamiStatusOverlayHandler.buildOverlayLines(living));
        }
        return HIDDEN;
    }

    private static boolean hasSixEyes(Player player) {
        if (player == null) return false;
        try {
            return player.m_21023_(JujutsucraftModMobEffects.SIX_EYES.get());
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Entity findOwnedShikigamiTarget(Player player) {
        Vec3 eye = player.m_20299_(1.0F);
        Vec3 look = player.m_20252_(1.0F);

        // Probes go outward; with the look straight ahead, probe 1 is 2 blocks out and its box
        // spans 0 to 4 blocks, probe 2 spans 2 to 6, and so on to 16.
        for (int i = 1; i <= STEPS; i++) {
            double distance = STEP * i;
            Vec3 end = eye.m_82549_(look.m_82490_(distance));
            // Once the ray meets a block, every later probe lands on the same hit point, so the
            // search never reaches entities behind a wall.
            Vec3 probe = clipToVisualHit(player, eye, end);
            AABB box = new AABB(probe, probe).m_82400_(STEP);

            // The searching player is excluded and only owned shikigami pass the filter; sorting
            // by squared distance to the probe puts the one nearest the probe first.
            List<Entity> matches = player.m_9236_().m_6249_(player, box, e -> isOwnedShikigami(player, e))
                    .stream()
                    .sorted(Comparator.comparingDouble(e -> e.m_20238_(probe)))
                    .toList();

            // The first probe with any match wins, so a match near the eye beats a farther one
            // even if the farther one is closer to the ray.
            if (!matches.isEmpty()) return matches.get(0);
        }
        return null;
    }

    private static Vec3 clipToVisualHit(Player player, Vec3 start, Vec3 end) {
        if (player == null || player.m_9236_() == null) return end;
        try {
            HitResult hit = player.m_9236_().m_45547_(
                    new ClipContext(start, end, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player)
            );
            // Uses the hit location when one exists, otherwise the unclipped end point.
            return hit == null ? end : hit.m_82450_();
        } catch (Throwable ignored) {
            return end;
        }
    }

    private static boolean isOwnedShikigami(Player player, Entity entity) {
        if (player == null || entity == null) return false;
        if (entity == player) return false;
        // Cheap type checks come first so only living, non-player, non-projectile entities reach
        // the NBT lookups below.
        if (!(entity instanceof LivingEntity)) return false;
        if (entity instanceof Player) return false;
        if ((Object) entity instanceof Projectile) return false;
        if (!entity.m_6084_()) return false;

        CompoundTag tag = entity.getPersistentData();
        if (!isCursedSpiritOrShikigami(entity, tag)) return false;
        if (!isOwnedByPlayer(player, entity, tag)) return false;
        // Ten Shadows shikigami qualify only once their persistent data has the Ambush flag, which
        // the code treats as subjugated.
        if (isTenShadowsShikigami(entity) && !isSubjugatedTenShadowsShikigami(tag)) return false;

        return true;
    }

    private static boolean isCursedSpiritOrShikigami(Entity entity, CompoundTag tag) {
        if (entity == null || tag == null) return false;

        // Each lookup sits in its own try, so a failure in one still lets the next check run.
        try {
            if (tag.m_128471_("Shikigami")) return true;
        } catch (Throwable ignored) {
        }

        try {
            if (tag.m_128471_("CursedSpirit")) return true;
        } catch (Throwable ignored) {
        }

        EntityType<?> type = entity.m_6095_();
        if (type == null) return false;

        try {
            // Tag membership on the entity type, for Ten Shadows types that lack both flags.
            if (type.m_204039_(TEN_SHADOWS_TAG)) return true;
        } catch (Throwable ignored) {
        }

        ResourceLocation id = EntityType.m_20613_(type);
        // Name matching applies only in the jujutsucraft namespace; a type from another mod fails
        // here whatever its path.
        if (id == null || !JJC_NAMESPACE.equals(id.m_135827_())) return false;

        String path = id.m_135815_();
        if (path == null) return false;

        // Substring match, so a path such as "shikigami_x" or one ending in "doll" passes.
        return path.contains(ENTITY_PATH_CURSED_SPIRIT) || path.contains(ENTITY_PATH_SHIKIGAMI) || path.contains(ENTITY_PATH_DOLL);
    }

    private static boolean isOwnedByPlayer(Player player, Entity entity, CompoundTag tag) {
        if (player == null || entity == null || tag == null) return false;

        try {
            // Vanilla ownership is tried first; owners are compared by UUID, not by object
            // identity.
            if (entity instanceof OwnableEntity ownable) {
                Entity owner = ownable.m_269323_();
                if (owner != null && owner.m_20148_().equals(player.m_20148_())) return true;
            }
        } catch (Throwable ignored) {
        }

        // Fallbacks in order: stored UUID, stored owner name, shared friend number; the first that
        // matches decides.
        if (isOwnedByUuid(player, tag)) return true;
        if (isOwnedByName(player, tag)) return true;
        return isOwnedByFriendNum(player, tag);
    }

    private static boolean isOwnedByUuid(Player player, CompoundTag tag) {
        if (player == null || tag == null) return false;

        UUID playerId = player.m_20148_();
        if (playerId == null) return false;

        try {
            // First accepts OWNER_UUID stored in UUID form.
            if (tag.m_128403_("OWNER_UUID") && playerId.equals(tag.m_128342_("OWNER_UUID"))) return true;
        } catch (Throwable ignored) {
        }

        try {
            // Then accepts OWNER_UUID as text; a direct string compare comes first, then parsing
            // so other casings of the same UUID still match.
            if (!tag.m_128441_("OWNER_UUID")) return false;
            String raw = tag.m_128461_("OWNER_UUID");
            if (raw == null || raw.isEmpty()) return false;
            if (playerId.toString().equals(raw)) return true;
            return playerId.equals(UUID.fromString(raw));
        } catch (Throwable ignored) {
            // A malformed string makes UUID.fromString throw, which lands here as not owned.
            return false;
        }
    }

    private static boolean isOwnedByName(Player player, CompoundTag tag) {
        if (player == null || tag == null) return false;

        String playerName = player.m_7755_().getString();
        if (playerName == null || playerName.isEmpty()) return false;

        try {
            // Three owner-name keys are tried in this order; a match on any of them counts as
            // owned.
            if (tag.m_128441_("owner_name") && playerName.equals(tag.m_128461_("owner_name"))) return true;
            if (tag.m_128441_("owner_name_data") && playerName.equals(tag.m_128461_("owner_name_data"))) return true;
            return tag.m_128441_("OWNER_NAME") && playerName.equals(tag.m_128461_("OWNER_NAME"));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isOwnedByFriendNum(Player player, CompoundTag tag) {
        if (player == null || tag == null) return false;

        double playerFriend;
        try {
            playerFriend = player.getPersistentData().m_128459_("friend_num");
        } catch (Throwable ignored) {
            return false;
        }

        // Zero is treated as having no friend number; it also stops a match against entities whose
        // friend keys are absent and read back as 0.
        if (playerFriend == 0.0D) return false;

        try {
            // The entity's worker, own and secondary friend numbers are each compared to the
            // player's.
            if (sameFriend(playerFriend, tag.m_128459_("friend_num_worker"))) return true;
            if (sameFriend(playerFriend, tag.m_128459_("friend_num"))) return true;
            return sameFriend(playerFriend, tag.m_128459_("friend_num2"));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean sameFriend(double a, double b) {
        // Example: 5.0 and 5.0000000001 differ by 1e-10 and match, while 5.0 and 5.001 do not.
        return Math.abs(a - b) < FRIEND_EPSILON;
    }

    private static boolean isTenShadowsShikigami(Entity entity) {
        if (entity == null) return false;
        EntityType<?> type = entity.m_6095_();
        if (type == null) return false;

        try {
            return type.m_204039_(TEN_SHADOWS_TAG);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isSubjugatedTenShadowsShikigami(CompoundTag tag) {
        if (tag == null) return false;
        try {
            return tag.m_128471_("Ambush");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Value object compared each tick to decide whether a packet is needed.
     */
    private static final class OverlaySnapshot {
        private final boolean show;
        private final String[] lines;

        private OverlaySnapshot(boolean show, String[] lines) {
            this.show = show;
            String[] src = lines == null ? ShikigamiStatusOverlayHandler.emptyLines() : lines;
            // Always exactly 10 lines, with nulls and missing entries as ""; an input of 3 lines
            // gets 7 empty ones, so equal content compares equal regardless of input length.
            this.lines = new String[10];
            for (int i = 0; i < this.lines.length; i++) {
                this.lines[i] = i < src.length && src[i] != null ? src[i] : "";
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof OverlaySnapshot other)) return false;
            return this.show == other.show && Arrays.equals(this.lines, other.lines);
        }

        @Override
        public int hashCode() {
            // Built from the same fields as equals, so equal snapshots hash equally.
            return 31 * Boolean.hashCode(this.show) + Arrays.hashCode(this.lines);
        }
    }
}
