/*
 * Keeps pending teleport requests in memory, in a static map from target UUID to a map from
 * requester UUID to request, so each requester holds at most one request per target. A new request
 * is stamped with the game time of the target's level and replaces any earlier one from the same
 * requester. Expired entries are pruned lazily when requests are created, polled or listed. A
 * target's map is removed once it empties, so a missing key means no requests. getRequest and
 * removeRequest work on one pair and do no pruning.
 */
package com.dordalin.logic.tpa;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class TpaRequestService {

	private TpaRequestService() {
	}

	public enum RequestType {
		TPA, TPAHERE
	}

	/**
	 * @param createdGameTime game time (ticks) when this request was created
	 */
	public record TpaRequest(UUID requester, RequestType type, long createdGameTime) {
	}

	/**
	 * Default request lifetime in ticks (20 ticks = 1 second).
	 */
	private static final long DEFAULT_EXPIRY_TICKS = 20L * 60L;

	/**
	 * Null counts as expired. A request is live at exactly 1200 ticks of age and expires after
	 * that: created at 100, it is live at 1300 and expired at 1301.
	 */
	public static boolean isExpired(TpaRequest req, long nowGameTime) {
		if (req == null)
			return true;
		return (nowGameTime - req.createdGameTime()) > DEFAULT_EXPIRY_TICKS;
	}

	/**
	 * Target -> (requester -> request)
	 */
	private static final Map<UUID, Map<UUID, TpaRequest>> REQUESTS = new HashMap<>();

	public static void createOrReplaceRequest(ServerPlayer requester, ServerPlayer target, RequestType type) {
		if (requester == null || target == null)
			return;

		// If the level time can't be read, the request is stamped 0.
		final long now = safeGameTime(target);
		// put overwrites an earlier request from the same requester, so its type and creation time
		// are reset.
		REQUESTS.computeIfAbsent(target.m_20148_(), k -> new HashMap<>())
				.put(requester.m_20148_(), new TpaRequest(requester.m_20148_(), type, now));

		// Prune expired entries lazily.
		pruneExpired(target.m_20148_(), now);
	}

	public static Optional<TpaRequest> getRequest(UUID target, UUID requester) {
		if (target == null || requester == null)
			return Optional.empty();
		Map<UUID, TpaRequest> byReq = REQUESTS.get(target);
		if (byReq == null)
			return Optional.empty();
		return Optional.ofNullable(byReq.get(requester));
	}

	/**
	 * Gets the most recently created request for the target (non-expired), if any.
	 */
	public static Optional<TpaRequest> pollLatestRequest(UUID target, long nowGameTime) {
		if (target == null)
			return Optional.empty();
		Map<UUID, TpaRequest> byReq = REQUESTS.get(target);
		if (byReq == null || byReq.isEmpty())
			return Optional.empty();

		// Pruning may drop the target's map from REQUESTS, but byReq still points at that same
		// emptied map, so the isEmpty check below still returns early.
		pruneExpired(target, nowGameTime);
		if (byReq.isEmpty())
			return Optional.empty();

		// The strict comparison keeps the first of several requests made in the same tick, and
		// which one that is depends on HashMap iteration order.
		TpaRequest best = null;
		for (TpaRequest r : byReq.values()) {
			if (best == null || r.createdGameTime() > best.createdGameTime()) {
				best = r;
			}
		}
		if (best == null)
			return Optional.empty();

		// Consume it.
		byReq.remove(best.requester());
		if (byReq.isEmpty())
			REQUESTS.remove(target);
		return Optional.of(best);
	}

	public static Optional<TpaRequest> removeRequest(UUID target, UUID requester) {
		if (target == null || requester == null)
			return Optional.empty();
		Map<UUID, TpaRequest> byReq = REQUESTS.get(target);
		if (byReq == null)
			return Optional.empty();
		TpaRequest removed = byReq.remove(requester);
		if (byReq.isEmpty())
			REQUESTS.remove(target);
		return Optional.ofNullable(removed);
	}

	public static Deque<TpaRequest> listRequests(UUID target, long nowGameTime) {
		Deque<TpaRequest> out = new ArrayDeque<>();
		if (target == null)
			return out;
		Map<UUID, TpaRequest> byReq = REQUESTS.get(target);
		if (byReq == null || byReq.isEmpty())
			return out;

		pruneExpired(target, nowGameTime);
		// Re-fetched because pruning may have removed the target's map.
		byReq = REQUESTS.get(target);
		if (byReq == null || byReq.isEmpty())
			return out;

		// The deque follows HashMap iteration order, not creation order.
		out.addAll(byReq.values());
		return out;
	}

	private static void pruneExpired(UUID target, long nowGameTime) {
		Map<UUID, TpaRequest> byReq = REQUESTS.get(target);
		if (byReq == null || byReq.isEmpty())
			return;

		// Uses the same strict comparison as isExpired.
		byReq.values().removeIf(r -> (nowGameTime - r.createdGameTime()) > DEFAULT_EXPIRY_TICKS);
		if (byReq.isEmpty())
			REQUESTS.remove(target);
	}

	private static long safeGameTime(ServerPlayer player) {
		try {
			return player.m_9236_().m_46467_();
		} catch (Throwable ignored) {
			// Fall back to 0 when the game time is unavailable
			return 0L;
		}
	}
}
