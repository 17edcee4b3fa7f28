package com.dordalin.logic.world;

import com.dordalin.init.DordaLinGameRules;

import java.util.List;

import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Per-level tick hook that speeds up, or freezes, the day-time clock using separate day and night
 * speed game rules.
 */
public class DayNightSpeedHandler {
	@SubscribeEvent
	public void onLevelTick(TickEvent.LevelTickEvent event) {
		// Only server-side ticks
		if (event.phase != TickEvent.Phase.END)
			return;
		if (event.level.m_5776_())
			return;
		if (!(event.level instanceof ServerLevel lvl))
			return;
		try {
			// If vanilla day-night cycle is disabled, do nothing
			if (!lvl.m_46469_().m_46207_(GameRules.f_46140_))
				return;
			int daySpeed = lvl.m_46469_().m_46215_(DordaLinGameRules.DAY_SPEED);
			int nightSpeed = lvl.m_46469_().m_46215_(DordaLinGameRules.NIGHT_SPEED);
			// Determine current time-of-day (0..23999)
			int timeOfDay = (int) (lvl.m_46468_() % 24000L);
			// Night window in day-time ticks
			final int nightStart = 13000;
			final int nightEnd = 23999;
			// Night runs from 13000 to 23999. Time-of-day wraps to 0 at 24000, so day covers 0 to
			// 12999.
			boolean isNight = timeOfDay >= nightStart && timeOfDay <= nightEnd;
			int speed = isNight ? nightSpeed : daySpeed;
			// We want requested speed; 1 means natural, 3 means 3x speed (2 extra ticks)
			int delta = Math.max(0, speed - 1); // number of extra ticks to advance per server tick
			// If speed == 0 => freeze time: decrement dayTime by 1 each tick (compensates
			// vanilla +1)
			if (speed == 0) {
				// This runs in the END phase, after vanilla has already added 1, so subtracting 1
				// leaves dayTime unchanged. The packet is resent every tick while frozen.
				try {
					long newDayTime = lvl.m_46468_() - 1L;
					lvl.m_8615_(newDayTime);
					// Notify clients about the new time
					try {
						// The packet carries the full day time, and the true
						// flag keeps clients ticking between updates.
						ClientboundSetTimePacket pkt = new ClientboundSetTimePacket(lvl.m_46467_(),
								lvl.m_46468_(), true);
						List<ServerPlayer> players = lvl.m_6907_();
						for (ServerPlayer sp : players) {
							sp.f_8906_.m_9829_(pkt);
						}
					} catch (Throwable ignored) {
					}
				} catch (Throwable ignored) {
				}
			} else if (delta > 0) {
				// Apply delta extra ticks to dayTime (these are in addition to vanilla's tick of
				// +1)
				long newDayTime = lvl.m_46468_() + delta;
				lvl.m_8615_(newDayTime);
				try {
					ClientboundSetTimePacket pkt = new ClientboundSetTimePacket(lvl.m_46467_(),
							lvl.m_46468_(), true);
					List<ServerPlayer> players = lvl.m_6907_();
					for (ServerPlayer sp : players) {
						sp.f_8906_.m_9829_(pkt);
					}
				} catch (Throwable ignored) {
				}
			}
			// else delta == 0 => do nothing (normal speed)
		} catch (Throwable ignored) {
			// ignore unexpected issues
		}
	}
}
