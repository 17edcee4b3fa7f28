/*
 * Sends each nearby player a DomainAnnouncementPacket at two stages of a domain: a generic key
 * while charging and a technique-specific key once the barrier starts. Each call to
 * onCreateBarrierTick reads select, cnt1 and cnt3 from the caster's persistent data. Two boolean
 * flags kept in that same data stop each message from repeating until both counters are back at
 * zero. The send path finds players inside a sphere of the resolved radius and packs the caster's
 * name, the key, a colour index and a prefix flag into each packet.
 */
package com.dordalin.world.de;

import com.dordalin.network.DomainAnnouncementPacket;
import com.dordalin.network.DordaLinNetworking;
import com.dordalin.system.config.DordaLinConfigs;

import java.util.List;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ReturnEnergyColorProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/**
 * Sends translatable domain announcements on Domain Expansion lifecycle.
 *
 * <p>Two events are emitted:</p>
 * <ol>
 *     <li>At charge start: generic "Domain Expansion" message to nearby players.</li>
 *     <li>At barrier start: skill-specific domain message to nearby players.</li>
 * </ol>
 */
public final class DomainExpansionAnnouncementService {

    /**
     * These flags live in the caster's persistent data; each is set once its message is handled
     * and cleared when a new cycle begins.
     */
    private static final String KEY_CHARGE_ANNOUNCED = "jja_de_charge_announce_sent";
    private static final String KEY_BARRIER_ANNOUNCED = "jja_de_barrier_announce_sent";

    /**
     * Counter values that define the stages: charging starts at cnt3 0, the barrier message waits
     * for cnt3 to reach 20, and both stages require cnt1 to still be 0.
     */
    private static final double CHARGE_START_CNT3 = 0.0;
    private static final double CHARGE_COMPLETE_CNT3 = 20.0;
    private static final double BARRIER_START_CNT1 = 0.0;
    private static final double EPS = 1.0e-6;

    private static final String GENERIC_DOMAIN_KEY = "effect.domain_expansion";

    private DomainExpansionAnnouncementService() {
    }

    public static void onCreateBarrierTick(Entity caster) {
        if (caster == null) {
            return;
        }
        if (!(caster.m_9236_() instanceof ServerLevel level) || level.m_5776_()) {
            return;
        }

        // A non-positive select returns here before any flag is touched.
        double select = caster.getPersistentData().m_128459_("select");
        if (select <= 0.0) {
            return;
        }

        double cnt3 = caster.getPersistentData().m_128459_("cnt3");
        double cnt1 = caster.getPersistentData().m_128459_("cnt1");

        // New domain cycle detection: cnt3 and cnt1 both reset to 0.
        if (approximately(cnt3, 0.0) && approximately(cnt1, 0.0)) {
            caster.getPersistentData().m_128379_(KEY_CHARGE_ANNOUNCED, false);
            caster.getPersistentData().m_128379_(KEY_BARRIER_ANNOUNCED, false);
        }

        if (!caster.getPersistentData().m_128471_(KEY_CHARGE_ANNOUNCED)
                && approximately(cnt3, CHARGE_START_CNT3)
                && approximately(cnt1, BARRIER_START_CNT1)) {
            tellNearbyPlayersRawKey(level, caster, GENERIC_DOMAIN_KEY, false);
            caster.getPersistentData().m_128379_(KEY_CHARGE_ANNOUNCED, true);
        }
        // Uses >= rather than equality, so a cnt3 that jumps past 20 still triggers; cnt1 must
        // still be zero.
        if (!caster.getPersistentData().m_128471_(KEY_BARRIER_ANNOUNCED)
                && cnt3 >= CHARGE_COMPLETE_CNT3 - 1.0e-6
                && approximately(cnt1, BARRIER_START_CNT1)) {
            String barrierStartKey = resolveBarrierStartMessageKey(select);
            if (!barrierStartKey.isBlank()) {
                tellNearbyPlayersRawKey(level, caster, barrierStartKey, true);
            }
            // The flag is set even when the key is blank, so an unmapped select is not looked up
            // again on later calls in the same cycle.
            caster.getPersistentData().m_128379_(KEY_BARRIER_ANNOUNCED, true);
        }
    }

    private static String resolveBarrierStartMessageKey(double select) {
        // Rounds to the nearest id, so 2.4 gives 2 and the unlimited_void key; ids without a case,
        // such as 3, give an empty string.
        int id = (int) Math.round(select);
        return switch (id) {
            case 1 -> "jujutsu.technique.malevolent_shrine";
            case 2 -> "jujutsu.technique.unlimited_void";
            case 4 -> "jujutsu.technique.coffinofthe_iron_mountain";
            case 5 -> "jujutsu.technique.okkotsu20";
            case 6 -> "jujutsu.technique.chimera_shadow_garden";
            case 8 -> "jujutsu.technique.dagon20";
            case 14 -> "jujutsu.technique.hanami_domain";
            case 15 -> "jujutsu.technique.mahito_domain";
            case 18 -> "entity.jujutsucraft.entity_womb_profusion";
            case 19 -> "entity.jujutsucraft.entity_time_cell_moon_palace";
            case 27 -> "jujutsu.technique.higuruma20";
            case 29 -> "jujutsu.technique.hakari20";
            case 39 -> "jujutsu.technique.yorozu20";
            case 43 -> "jujutsu.technique.rozetsu_domain";
            default -> "";
        };
    }

    /**
     * Normalizes the key first and stops on a blank key or when m_7654_ returns null.
     */
    private static void tellNearbyPlayersRawKey(ServerLevel level, Entity caster, String translationKey, boolean stripDomainPrefix) {
        String key = normalizeKey(translationKey);
        if (key.isBlank()) {
            return;
        }
        if (level.m_7654_() == null) {
            return;
        }

        double radius = resolveRadius(level);
        Vec3 center = caster.m_20182_();
        // The box is inflated by the radius and then filtered by squared distance, which turns the
        // cube into a sphere. With radius 22, a player 20 blocks away on two axes (about 28.3
        // blocks) is inside the box but dropped. Players must also pass m_6084_.
        AABB area = new AABB(center, center).m_82400_(radius);
        double radiusSq = radius * radius;
        List<ServerPlayer> players = level.m_6443_(
                ServerPlayer.class,
                area,
                p -> p != null && p.m_6084_() && p.m_20238_(center) <= radiusSq
        );
        if (players.isEmpty()) {
            return;
        }

        // The name and colour are resolved once and shared by every packet, and each player gets
        // its own send.
        String casterName = normalizeCasterName(caster);
        int colorIndex = resolveAnnouncementColorIndex(caster);
        for (ServerPlayer target : players) {
            DordaLinNetworking.PACKETHANDLER.send(
                    PacketDistributor.PLAYER.with(() -> target),
                    new DomainAnnouncementPacket(casterName, key, colorIndex, stripDomainPrefix)
            );
        }
    }

    private static String normalizeCasterName(Entity caster) {
        String name = caster == null ? "" : caster.m_5446_().getString();
        return normalizeKey(name);
    }

    /**
     * Only the exact values 1 through 5 pass through; any other value, such as 2.5, or any
     * Throwable from the procedure gives 0.
     */
    private static int resolveAnnouncementColorIndex(Entity caster) {
        try {
            double colorVal = ReturnEnergyColorProcedure.execute(caster);
            if (colorVal == 1.0d) {
                return 1;
            }
            if (colorVal == 2.0d) {
                return 2;
            }
            if (colorVal == 3.0d) {
                return 3;
            }
            if (colorVal == 4.0d) {
                return 4;
            }
            if (colorVal == 5.0d) {
                return 5;
            }
            return 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * The config radius comes first, then the map variable, and each is accepted only when finite
     * and positive; 22.0 is the last fallback.
     */
    private static double resolveRadius(ServerLevel level) {
        double radius;
        radius = DordaLinConfigs.getDomainExpansionRadius();
        if (Double.isFinite(radius) && radius > 0.0) {
            return radius;
        }
        try {
            double fromMap = JujutsucraftModVariables.MapVariables.get(level).DomainExpansionRadius;
            if (Double.isFinite(fromMap) && fromMap > 0.0) {
                return fromMap;
            }
        } catch (Throwable ignored) {
        }
        return 22.0;
    }

    /**
     * Line breaks become spaces before trimming, so null gives an empty string and " a\nb " gives
     * "a b".
     */
    private static String normalizeKey(String value) {
        if (value == null) {
            return "";
        }
        return value.replace('\n', ' ').replace('\r', ' ').trim();
    }

    /**
     * Inclusive comparison with the same 1e-6 tolerance as EPS.
     */
    private static boolean approximately(double left, double right) {
        return Math.abs(left - right) <= 1.0e-6;
    }
}
