/*
 * Awards the dordalin megumi_shadow advancement to a Megumi player who already holds the
 * jujutsucraft sorcerer_grade_1_semi advancement, checking on the server side and stopping once
 * the award is held.
 */
package com.dordalin.entity.shadow;

import com.dordalin.entity.technique.TechniqueRoleService;
import com.dordalin.system.util.AdvancementCacheService;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class MegumiShadowAdvancementService {
    private MegumiShadowAdvancementService() {}

    private static final ResourceLocation ADDON_MEGUMI_SHADOW =
            ResourceLocation.fromNamespaceAndPath("dordalin", "megumi_shadow");

    public static void onPlayerTick(ServerPlayer player) {
        if (player == null) return;
        if (player.m_9236_().m_5776_()) return;
        // Only check every 40 ticks
        if ((player.f_19797_ % 40) != 0) return;

        try {
            if (!TechniqueRoleService.isMegumi(player)) return;

            if (AdvancementCacheService.hasAdvancement(player, "jujutsucraft", "sorcerer_grade_1_semi")
                    && !AdvancementCacheService.hasAdvancement(player, "dordalin", "megumi_shadow")) {
                if (player.m_20194_() == null) return;
                Advancement addon = player.m_20194_().m_129889_().m_136041_(ADDON_MEGUMI_SHADOW);
                if (addon != null) {
                    // Grants the single criterion named megumi_shadow. If the id resolves to no
                    // advancement, nothing is granted.
                    player.m_8960_().m_135988_(addon, "megumi_shadow");
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
