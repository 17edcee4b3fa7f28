/*
 * Boots the mod once through StandInHost.boot() and checks, in a single test, what that boot must
 * leave behind. It asserts registry entries under the dordalin namespace, the creative tab, the
 * common config spec, two game rule values, the network message types and two Curios predicates.
 * It also checks which adapter class TechniqueRegistry returns for each adapter's skill id. The
 * helpers id and assertRegistered build the keys and report which path a registry lacks.
 */
package com.dordalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Stream;

import com.dordalin.entity.technique.TechniqueRegistry;
import com.dordalin.entity.technique.adapter.GetoPullTechniqueAdapter;
import com.dordalin.entity.technique.adapter.GojoTeleportTechniqueAdapter;
import com.dordalin.entity.technique.adapter.KashimoNyoiRecallTechniqueAdapter;
import com.dordalin.entity.technique.adapter.MahitoCollectionTechniqueAdapter;
import com.dordalin.entity.technique.adapter.MiguelSmoothPrayerTechniqueAdapter;
import com.dordalin.entity.technique.adapter.NobaraNailRefillTechniqueAdapter;
import com.dordalin.entity.technique.adapter.YagaDollTechniqueAdapter;
import com.dordalin.entity.technique.adapter.YorozuBulletTechniqueAdapter;
import com.dordalin.network.DordaLinNetworking;
import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.init.DordaLinGameRules;
import com.dordalin.system.init.DordaLinModTabs;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import org.junit.jupiter.api.Test;
import standin.StandInHost;
import top.theillusivec4.curios.api.CuriosApi;

/** The mod boots on the stand-in host as Forge would start it. */
class BootTest {
    /**
     * Every asserted key is in the dordalin namespace, so callers pass only the path.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("dordalin", path);
    }

    @Test
    void bootRegistersContentConfigRulesPacketsValidatorsAndTechniques() {
        MinecraftServer server = StandInHost.boot();

        assertRegistered(ForgeRegistries.MOB_EFFECTS, "cooldown_time_teleport", "black_flash", "cooldown_time_doll",
                "shadow", "cooldown_time_shadow", "curtain_effect");
        assertRegistered(ForgeRegistries.ITEMS, "team_changer", "curtain_block");
        assertRegistered(ForgeRegistries.BLOCKS, "curtain_block");
        assertRegistered(ForgeRegistries.BLOCK_ENTITY_TYPES, "curtain_block_entity");
        assertRegistered(ForgeRegistries.MENU_TYPES, "team_changer_menu");
        assertTrue(DordaLinModTabs.JUJUTSU_ADDON.isPresent());

        // The spec is compared by reference, so the registered config must hold this exact spec
        // object.
        assertTrue(ModLoadingContext.get().getConfigs().stream().anyMatch(c -> c.getSpec() == DordaLinConfigs.COMMON_SPEC));
        // In the booted server's game rules, ENABLE_TPA must be on and DAY_SPEED must be 1.
        assertTrue(server.m_129900_().m_46207_(DordaLinGameRules.ENABLE_TPA));
        assertEquals(1, server.m_129900_().m_46215_(DordaLinGameRules.DAY_SPEED));

        // containsAll lets the channel hold more message types than these six. On failure, the
        // full list is printed in the message.
        List<Class<?>> packets = DordaLinNetworking.PACKETHANDLER.getMessageTypes();
        assertTrue(packets.containsAll(List.of(com.dordalin.network.ServerHotkeyButtonsPacket.class,
                com.dordalin.network.TechniqueSlotsSyncPacket.class, com.dordalin.network.DownedCoreAwakenPacket.class,
                com.dordalin.network.DomainFogSyncPacket.class, com.dordalin.network.TechniqueSlotAssignPacket.class,
                com.dordalin.network.TeamChangerSelectionPacket.class)), packets.toString());

        // The Curios predicates are looked up by id under the dordalin namespace, one for head and
        // one for chest.
        assertTrue(CuriosApi.getCurioPredicate(id("head_armor")).isPresent());
        assertTrue(CuriosApi.getCurioPredicate(id("chest_armor")).isPresent());

        // Each adapter holds its skill; of the two Miguel adapters on skill 30, the one registered last (smooth prayer).
        Stream.of(new GojoTeleportTechniqueAdapter(), new NobaraNailRefillTechniqueAdapter(), new KashimoNyoiRecallTechniqueAdapter(),
                new YorozuBulletTechniqueAdapter(), new MahitoCollectionTechniqueAdapter(), new GetoPullTechniqueAdapter(),
                new YagaDollTechniqueAdapter(), new MiguelSmoothPrayerTechniqueAdapter())
                .forEach(t -> assertEquals(t.getClass(), TechniqueRegistry.ofSkill(t.getSkillId()).orElseThrow().getClass()));
    }

    /**
     * Checks each path in turn and stops at the first one missing, naming both the registry and
     * the path.
     */
    private static void assertRegistered(IForgeRegistry<?> registry, String... paths) {
        for (String path : paths) assertTrue(registry.containsKey(id(path)), registry.getRegistryName() + " lacks " + path);
    }
}
