package com.dordalin.world;

import static com.dordalin.TestSupport.server;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dordalin.system.init.DordaLinGameRules;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;
import org.junit.jupiter.api.Test;

/** The day and night speed game rules. */
class DayNightSpeedTest {
    private static long advance(ServerLevel level, long from) {
        level.m_8615_(from);
        server().standInTick();
        return level.m_46468_() - from;
    }

    // Day time runs at the day speed by day and the night speed by night; speed 0 freezes it, and nothing runs
    // faster while the daylight cycle is off.
    @Test
    void daySpeedNightSpeedAndFreeze() {
        MinecraftServer server = server();
        GameRules rules = server.m_129900_();
        ServerLevel level = server.m_129783_();
        try {
            rules.m_46170_(DordaLinGameRules.DAY_SPEED).m_151489_(3, server);
            rules.m_46170_(DordaLinGameRules.NIGHT_SPEED).m_151489_(0, server);
            assertEquals(3, advance(level, 24000 + 1000));
            assertEquals(0, advance(level, 13000));
            assertEquals(3, advance(level, 12998));
            rules.m_46170_(DordaLinGameRules.NIGHT_SPEED).m_151489_(1, server);
            assertEquals(1, advance(level, 20000));
            rules.m_46170_(GameRules.f_46140_).m_46246_(false, server);
            assertEquals(0, advance(level, 1000));
        } finally {
            rules.m_46170_(DordaLinGameRules.DAY_SPEED).m_151489_(1, server);
            rules.m_46170_(DordaLinGameRules.NIGHT_SPEED).m_151489_(1, server);
            rules.m_46170_(GameRules.f_46140_).m_46246_(true, server);
        }
    }
}
