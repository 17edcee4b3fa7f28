/*
 * Scales the day-night cycle on the server each level tick using two integer game rules, one for
 * day and one for night. It applies only while the vanilla daylight-cycle rule is on. It adjusts
 * the level's day time and sends the new time to every player in that level.
 */
package com.dordalin.world.logic;

import com.dordalin.system.init.DordaLinGameRules;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Holds no state, so one registered instance serves every level.
 */
public class DayNightSpeedHandler {
    @SubscribeEvent
    public void onLevelTick(TickEvent.LevelTickEvent event) {
        // Work runs once per tick, in the end phase, and only on server levels.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (event.level.m_5776_()) {
            return;
        }
        if (!(event.level instanceof ServerLevel)) {
            return;
        }
        ServerLevel lvl = (ServerLevel) event.level;

        try {
            // If the vanilla time-of-day game rule is disabled, do not apply custom speeds.
            if (!lvl.m_46469_().m_46207_(GameRules.f_46140_))
                return;

            int daySpeed = lvl.m_46469_().m_46215_(DordaLinGameRules.DAY_SPEED);
            int nightSpeed = lvl.m_46469_().m_46215_(DordaLinGameRules.NIGHT_SPEED);
            // Day time is reduced to its place within a 24000-tick day; e.g. 37000 becomes 13000,
            // which counts as night, while 12999 is day.
            int timeOfDay = (int) (lvl.m_46468_() % 24000L);
            final int nightStart = 13000;
            final int nightEnd = 23999;
            boolean isNight = (timeOfDay >= nightStart && timeOfDay <= nightEnd);
            int speed = isNight ? nightSpeed : daySpeed;
            // A speed of 1, or any negative speed, gives delta 0 and leaves vanilla pacing
            // untouched; e.g. speed 3 adds 2 ticks, making 3 per tick with the vanilla advance.
            int delta = Math.max(0, speed - 1);

            // If speed==0 -> freeze: decrement by 1 each tick so that vanilla's automatic +1 results in net 0
            if (speed == 0) {
                try {
                    long newDayTime = lvl.m_46468_() - 1L;
                    lvl.m_8615_(newDayTime);
                    ClientboundSetTimePacket pkt = new ClientboundSetTimePacket(lvl.m_46467_(),
                            lvl.m_46468_(), true);
                    List<ServerPlayer> players = lvl.m_6907_();
                    for (ServerPlayer sp : players) {
                        // The packet carries game time, the new day time and the daylight flag, so
                        // clients show the changed time right away.
                        sp.f_8906_.m_9829_((Packet<?>) pkt);
                    }
                } catch (Throwable ignored) {
                }
            } else if (delta > 0) {
                long newDayTime = lvl.m_46468_() + (long) delta;
                lvl.m_8615_(newDayTime);
                try {
                    ClientboundSetTimePacket pkt = new ClientboundSetTimePacket(lvl.m_46467_(),
                            lvl.m_46468_(), true);
                    List<ServerPlayer> players = lvl.m_6907_();
                    for (ServerPlayer sp : players) {
                        sp.f_8906_.m_9829_((Packet<?>) pkt);
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
