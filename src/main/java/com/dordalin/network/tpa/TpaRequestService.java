/*
 * Keeps pending teleport requests in one static map keyed first by target and then by requester,
 * so each requester holds at most one request per target. createOrReplaceRequest stamps a request
 * with the target level's game time. pollLatestRequest hands out and deletes the newest unexpired
 * request, and removeRequest deletes one specific pair. Expired entries are pruned lazily on
 * insert and on poll, and an inner map is dropped from the outer map as soon as it becomes empty.
 */
package com.dordalin.network.tpa;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class TpaRequestService {
    private TpaRequestService() {}

    public enum RequestType {
        TPA,
        TPAHERE
    }

    public record TpaRequest(UUID requester, RequestType type, long createdGameTime) {
    }

    /**
     * 1200 ticks. An age of exactly 1200 still counts as live because the test is strictly
     * greater: a request created at 1000 is live at 2200 and expired at 2201.
     */
    private static final long DEFAULT_EXPIRY_TICKS = 20L * 60L;

    public static boolean isExpired(TpaRequest request, long nowGameTime) {
        // A missing request is treated as expired, so callers can pass a lookup result straight
        // in.
        if (request == null) return true;
        return (nowGameTime - request.createdGameTime()) > DEFAULT_EXPIRY_TICKS;
    }

    // map: target -> (requester -> request)
    private static final Map<UUID, Map<UUID, TpaRequest>> REQUESTS = new HashMap<>();

    public static void createOrReplaceRequest(ServerPlayer requester, ServerPlayer target, RequestType type) {
        if (requester == null || target == null) return;

        // Use the target's level game time; falls back to 0 if unavailable.
        long now = safeGameTime(target);

        // A repeat request from the same requester to the same target overwrites the earlier one,
        // replacing its type and resetting its creation time. The prune that follows uses the same
        // now, so the new entry is never removed by it.
        REQUESTS
                .computeIfAbsent(target.m_20148_(), k -> new HashMap<>())
                .put(requester.m_20148_(), new TpaRequest(requester.m_20148_(), type, now));

        // Prune expired requests for this target.
        pruneExpired(target.m_20148_(), now);
    }

    public static Optional<TpaRequest> pollLatestRequest(UUID target, long nowGameTime) {
        if (target == null) return Optional.empty();
        Map<UUID, TpaRequest> byRequester = REQUESTS.get(target);
        if (byRequester == null || byRequester.isEmpty()) return Optional.empty();
        // byRequester was fetched before pruning. Pruning may drop the outer entry, but this
        // reference still sees the emptied map, so the second isEmpty check catches that case.
        pruneExpired(target, nowGameTime);
        if (byRequester.isEmpty()) return Optional.empty();

        // Return latest created request for this target.
        TpaRequest best = null;
        for (TpaRequest req : byRequester.values()) {
            // Strict comparison keeps the first one seen on equal times, and that order follows
            // HashMap iteration.
            if (best == null || req.createdGameTime() > best.createdGameTime()) {
                best = req;
            }
        }
        if (best == null) return Optional.empty();

        // Polling consumes the request, so a second poll returns the next newest one or nothing.
        byRequester.remove(best.requester());
        if (byRequester.isEmpty()) {
            REQUESTS.remove(target);
        }
        return Optional.of(best);
    }

    public static Optional<TpaRequest> removeRequest(UUID target, UUID requester) {
        if (target == null || requester == null) return Optional.empty();
        Map<UUID, TpaRequest> byRequester = REQUESTS.get(target);
        if (byRequester == null) return Optional.empty();
        TpaRequest removed = byRequester.remove(requester);
        if (byRequester.isEmpty()) {
            REQUESTS.remove(target);
        }
        return Optional.ofNullable(removed);
    }

    private static void pruneExpired(UUID target, long nowGameTime) {
        Map<UUID, TpaRequest> byRequester = REQUESTS.get(target);
        if (byRequester == null || byRequester.isEmpty()) return;

        // Applies the same strictly-greater age rule as isExpired.
        byRequester.values().removeIf(req -> (nowGameTime - req.createdGameTime()) > DEFAULT_EXPIRY_TICKS);
        if (byRequester.isEmpty()) {
            REQUESTS.remove(target);
        }
    }

    private static long safeGameTime(ServerPlayer player) {
        try {
            return player.m_9236_().m_46467_();
        } catch (Throwable ignored) {
            // Any failure yields 0 as the creation time.
            return 0L;
        }
    }
}
