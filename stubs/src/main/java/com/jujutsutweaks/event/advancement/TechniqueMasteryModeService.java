// Stand-in for the companion mod's TechniqueMasteryModeService: whether technique use may grant the simple domain mastery.
package com.jujutsutweaks.event.advancement;

import com.dordalin.system.config.DordaLinConfigs;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class TechniqueMasteryModeService {
    /** True for jujutsucraft:mastery_simple_domain while that mastery is set to come from its item only. */
    public static boolean shouldBlockSimpleDomainAward(ServerPlayer player, Advancement advancement, String criterion) {
        if (player == null || advancement == null) {
            return false;
        }
        ResourceLocation id = advancement.m_138327_();
        return id != null && "jujutsucraft".equals(id.m_135827_()) && "mastery_simple_domain".equals(id.m_135815_())
                && DordaLinConfigs.isSimpleDomainMasteryItemOnly();
    }
}
