/*
 * Each test binds the shared client to a fresh server player, drives it through key mappings, the
 * item-use path, Forge viewport events or the packet handler, and then checks the results on both
 * sides. On the server side these are persistent data and capabilities; on the client side they
 * are the open screen, fog values and the block renderer's draw record. The helpers key and press
 * find and work mappings by name. fogApplies posts both fog events and insists they agree. drawn
 * counts draw calls per render. The client binding is cleared after every test.
 */
package com.dordalin.client;

import static com.dordalin.TestSupport.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import com.dordalin.client.gui.TeamChangerScreen;
import com.dordalin.client.render.InBarrierOwnerOnlyRenderer;
import com.dordalin.event.key.TechniqueHotkeyService;
import com.dordalin.event.key.TechniqueSlotStorage;
import com.dordalin.network.DomainFogSyncPacket;
import com.dordalin.network.DordaLinNetworking;
import com.dordalin.system.init.DordaLinModItems;
import com.dordalin.system.init.DordaLinModMenus;
import com.dordalin.system.util.PlayerPersistentData;
import com.mojang.blaze3d.shaders.FogShape;

import net.mcreator.jujutsucraft.block.entity.InBarrierBlockEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModBlockEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Key mappings, the Team Changer screen, fog, the in-barrier renderer and the item colour, on the stand-in client. */
class ClientJobsTest {
    /**
     * One client instance serves every test, so its current screen, key states and bound player
     * carry over unless reset.
     */
    private final Minecraft mc = Minecraft.m_91087_();

    /**
     * Clears the client's player binding so no later test acts through this test's player.
     */
    @AfterEach
    void unbind() {
        Minecraft.standInUnbind();
    }

    private KeyMapping key(String name) {
        // Matches on the mapping's name, such as "key.jja.press_7"; an unknown name throws from
        // orElseThrow and fails the test.
        return Arrays.stream(mc.f_91066_.f_92059_).filter(k -> k.m_90860_().equals(name)).findFirst().orElseThrow();
    }

    /**
     * A full down-then-up pair, so a toggle acts once per call: calling press twice on the same
     * toggle returns it to its start, as the auto-RCT check relies on.
     */
    private void press(String name) {
        key(name).m_7249_(true);
        key(name).m_7249_(false);
    }

    // The 18 mappings are registered with their names shown; pressing a toggle flips the server-side value.
    @Test
    void keyMappingsAreRegisteredAndAToggleFlipsTheServerValue() {
        List<KeyMapping> jja = Arrays.stream(mc.f_91066_.f_92059_).filter(k -> k.m_90858_().equals("key.categories.jja")).toList();
        assertEquals(18, jja.size());
        // Counting distinct names as well catches two mappings sharing a name even when the total
        // is 18.
        assertEquals(18, jja.stream().map(KeyMapping::m_90860_).distinct().count());
        assertSame(DordaLinKeybinds.JJA_PRESS_0_TO_9[7], key("key.jja.press_7"));
        // A translatable text with no language entry renders as its own key, so equal strings mean
        // the name is untranslated.
        for (KeyMapping k : jja) assertNotEquals(k.m_90860_(), Component.m_237115_(k.m_90860_()).getString(), "lang key");

        ServerPlayer p = player("keys");
        Minecraft.standInBind(p);
        // Compared with the starting value rather than a constant, so the check holds whatever a
        // fresh player's default is.
        boolean before = PlayerPersistentData.getAutoRCT(p);
        press("key.jja.press_auto_rct");
        assertEquals(!before, PlayerPersistentData.getAutoRCT(p));
        press("key.jja.press_auto_rct");
        assertEquals(before, PlayerPersistentData.getAutoRCT(p));
    }

    // Toggles act once per press (auto-repeat ignored); held keys carry press and release; slot keys press, release
    // and register through register mode exactly once.
    @Test
    void keyEdgesHeldKeysAndSlotRegistration() {
        ServerPlayer p = player("keys");
        LocalPlayer client = Minecraft.standInBind(p);
        KeyMapping output = key("key.jja.press_rct_output");
        // Two downs before one up stand for key auto-repeat; the toggle must flip only on the
        // first down, ending true for a fresh player.
        output.m_7249_(true);
        output.m_7249_(true);
        output.m_7249_(false);
        assertTrue(PlayerPersistentData.getRctOutputEnabled(p), "auto-repeat toggles once");

        key("key.jja.press_curtain").m_7249_(true);
        key("key.jja.press_brain_destruction").m_7249_(true);
        // The curtain press is read straight from persistent data under its own key, while brain
        // destruction uses an upper-case key.
        assertTrue(p.getPersistentData().m_128471_("jja.curtain_press"));
        assertTrue(p.getPersistentData().m_128471_("PRESS_BRAIN_DESTRUCTION"));
        key("key.jja.press_curtain").m_7249_(false);
        key("key.jja.press_brain_destruction").m_7249_(false);
        assertFalse(p.getPersistentData().m_128471_("jja.curtain_press"));
        assertFalse(p.getPersistentData().m_128471_("PRESS_BRAIN_DESTRUCTION"));

        key("key.jja.press_2").m_7249_(true);
        // Slot 5 goes down while slot 2 is still held, so the slot last pressed becomes current;
        // releasing 2 must not clear it, and -1 appears only after 5 is released too.
        key("key.jja.press_5").m_7249_(true);
        assertTrue(PlayerPersistentData.getBoolean(p, "PRESS_SLOT_5"));
        key("key.jja.press_2").m_7249_(false);
        assertEquals(5, ClientKeyHandler.currentPressedAddonSlot, "the last pressed slot wins");
        key("key.jja.press_5").m_7249_(false);
        assertEquals(-1, ClientKeyHandler.currentPressedAddonSlot);
        assertFalse(PlayerPersistentData.getBoolean(p, "PRESS_SLOT_5"));

        // Registration copies the player's selected technique id and name into the slot, so 7 and
        // "Blue" are set on the server capability first.
        p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(v -> {
            v.PlayerSelectCurseTechnique = 7;
            v.PlayerSelectCurseTechniqueName = "Blue";
        });
        press("key.jja.press_skill_registration");
        assertTrue(TechniqueHotkeyService.isRegisterMode(p));
        // Register mode is checked on the client player as well, so the server's sync must have
        // arrived before the next key press.
        assertTrue(TechniqueHotkeyService.isRegisterMode(client), "synced to the client");
        press("key.jja.press_3");
        assertEquals(7, TechniqueSlotStorage.getStoredTechnique(p, 3), "one press-release registers once");
        assertEquals(7, TechniqueSlotStorage.getStoredTechnique(client, 3));
        assertEquals("Blue", TechniqueSlotStorage.getStoredTechniqueName(client, 3));
        // Register mode is still on, so a second press on a filled slot clears it to 0 instead of
        // storing 7 again.
        press("key.jja.press_3");
        assertEquals(0, TechniqueSlotStorage.getStoredTechnique(p, 3), "pressing again unregisters");
        press("key.jja.press_skill_registration");
        assertFalse(TechniqueHotkeyService.isRegisterMode(client));
    }

    // Using the Team Changer opens its screen on its menu; each button applies its role on the server and closes it.
    @Test
    void teamChangerButtonsApplyEachRole() {
        ServerPlayer p = player("team");
        Minecraft.standInBind(p);
        // Three items for three choices; after the loop the stack must be empty, one consumed per
        // choice.
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(DordaLinModItems.TEAM_CHANGER.get(), 3));
        String[] flags = {"JujutsuSorcerer", "CurseUser", "CursedSpirit"};
        double[] professions = {0.0, 1.0, -1.0};
        // The order 1, 2, 0 makes each later choice overwrite an earlier one, so the check at 283
        // also proves the other two role flags are cleared.
        for (int choice : new int[] {1, 2, 0}) {
            // Uses the held item as a right-click would, which must open the screen on the bound
            // client.
            p.f_8941_.m_6261_(p, p.m_9236_(), p.m_21120_(InteractionHand.MAIN_HAND), InteractionHand.MAIN_HAND);
            TeamChangerScreen screen = assertInstanceOf(TeamChangerScreen.class, mc.f_91080_);
            assertSame(DordaLinModMenus.TEAM_CHANGER_MENU.get(), screen.m_6262_().m_6772_());
            assertEquals(List.of("Jujutsu Sorcerer", "Curse User", "Cursed Spirit"),
                    screen.m_6702_().stream().map(b -> b.m_6035_().getString()).toList());
            screen.m_6702_().get(choice).m_5691_();
            for (int f = 0; f < 3; f++) assertEquals(f == choice, p.getPersistentData().m_128471_(flags[f]), flags[f]);
            // Index the profession by choice: 1 gives 1.0 (Curse User), 2 gives -1.0 (Cursed
            // Spirit), 0 gives 0.0 (Jujutsu Sorcerer); a missing capability yields null and fails.
            assertEquals(professions[choice], p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .map(v -> v.PlayerProfession).orElse(null));
            assertNull(mc.f_91080_, "the screen closes");
        }
        assertTrue(p.m_21120_(InteractionHand.MAIN_HAND).m_41619_(), "each choice uses one Team Changer");
    }

    // The open-barrier fog (red, 0 to 64 blocks, sphere) applies only in an open barrier whose domain has no fog of its own.
    @Test
    void fogAppliesOnlyForAnOpenBarrier() {
        ServerPlayer p = player("fog");
        LocalPlayer client = Minecraft.standInBind(p);
        assertFalse(fogApplies(), "no domain");
        // The effect as the server's effect update brings it to the client: amplifier 0 is a closed barrier.
        client.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 200, 0));
        assertFalse(fogApplies(), "closed barrier");
        // A cnt2 entry in the client player's persistent data marks the barrier open even at
        // amplifier 0; removing it afterwards leaves amplifier 1 as the only thing that opens it.
        client.getPersistentData().m_128347_("cnt2", 1.0);
        assertTrue(fogApplies(), "cnt2 opens it");
        client.getPersistentData().m_128473_("cnt2");
        client.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 200, 1));
        // Starting from white makes any recolouring visible: red must become 0x50/255 (about
        // 0.314) with green and blue both zero.
        ViewportEvent.ComputeFogColor color = new ViewportEvent.ComputeFogColor(1F, 1F, 1F);
        MinecraftForge.EVENT_BUS.post(color);
        assertEquals(0x50 / 255F, color.getRed());
        assertEquals(0F, color.getGreen() + color.getBlue());
        // The start distances 10 and 200 must be replaced by 0 and 64.
        ViewportEvent.RenderFog fog = new ViewportEvent.RenderFog(10F, 200F, null);
        MinecraftForge.EVENT_BUS.post(fog);
        assertEquals(List.of(0F, 64F), List.of(fog.getNearPlaneDistance(), fog.getFarPlaneDistance()));
        assertEquals(FogShape.SPHERE, fog.getFogShape());

        // The domain id goes to p's client; ids 1 and 43 suppress the open-barrier fog while 2 and
        // 0 leave it on.
        DordaLinNetworking.PACKETHANDLER.send(PacketDistributor.PLAYER.with(() -> p), new DomainFogSyncPacket(1));
        assertFalse(fogApplies(), "domain 1 brings its own fog");
        DordaLinNetworking.PACKETHANDLER.send(PacketDistributor.PLAYER.with(() -> p), new DomainFogSyncPacket(2));
        assertTrue(fogApplies());
        DordaLinNetworking.PACKETHANDLER.send(PacketDistributor.PLAYER.with(() -> p), new DomainFogSyncPacket(43));
        assertFalse(fogApplies());
        DordaLinNetworking.PACKETHANDLER.send(PacketDistributor.PLAYER.with(() -> p), new DomainFogSyncPacket(0));
        assertTrue(fogApplies(), "0 clears the domain");
    }

    /**
     * Each call posts fresh events, so earlier results cannot leak in. Red differing from the
     * white start shows the colour handler acted, and the sphere shape shows the distance handler
     * acted. The assertion fails if only one of them acts; the shape alone is returned.
     */
    private static boolean fogApplies() {
        ViewportEvent.RenderFog fog = new ViewportEvent.RenderFog(10F, 200F, null);
        MinecraftForge.EVENT_BUS.post(fog);
        ViewportEvent.ComputeFogColor color = new ViewportEvent.ComputeFogColor(1F, 1F, 1F);
        MinecraftForge.EVENT_BUS.post(color);
        assertEquals(fog.getFogShape() == FogShape.SPHERE, color.getRed() != 1F, "colour and distance change together");
        return fog.getFogShape() == FogShape.SPHERE;
    }

    // The in-barrier renderer draws a Dhruv barrier only for its owner (UUID or text form) and others for everyone;
    // the Team Changer item is tinted on layer 0 only.
    @Test
    @SuppressWarnings("unchecked")
    void inBarrierRendererIsOwnerOnlyAndTheItemColour() {
        ServerPlayer owner = player("owner");
        ServerPlayer other = player("other");
        // Builds every block-entity renderer from a fresh context and takes the one registered for
        // the in-barrier block entity, hence the unchecked cast.
        BlockEntityRenderer<InBarrierBlockEntity> renderer = (BlockEntityRenderer<InBarrierBlockEntity>) BlockEntityRenderers
                .createEntityRenderers(new BlockEntityRendererProvider.Context()).get(JujutsucraftModBlockEntities.IN_BARRIER.get());
        assertInstanceOf(InBarrierOwnerOnlyRenderer.class, renderer);
        // All four sit at the origin with the same block state; only plain lacks DHRUV_TYPE, so it
        // is the one drawn for every viewer.
        InBarrierBlockEntity plain = new InBarrierBlockEntity(BlockPos.f_121853_, Blocks.f_50440_.m_49966_());
        InBarrierBlockEntity byUuid = new InBarrierBlockEntity(BlockPos.f_121853_, Blocks.f_50440_.m_49966_());
        InBarrierBlockEntity byText = new InBarrierBlockEntity(BlockPos.f_121853_, Blocks.f_50440_.m_49966_());
        InBarrierBlockEntity noOwner = new InBarrierBlockEntity(BlockPos.f_121853_, Blocks.f_50440_.m_49966_());
        for (InBarrierBlockEntity be : List.of(byUuid, byText, noOwner)) be.getPersistentData().m_128379_("DHRUV_TYPE", true);
        // The owner is stored once as a UUID tag and once as its string form; both must match the
        // bound player, while noOwner is never drawn.
        byUuid.getPersistentData().m_128362_("OWNER_UUID", owner.m_20148_());
        byText.getPersistentData().m_128359_("OWNER_UUID", owner.m_20148_().toString());

        // With no player bound there is no local player to compare, so only the non-Dhruv barrier
        // is drawn.
        assertEquals(List.of(true, false, false, false), drawn(renderer, plain, byUuid, byText, noOwner), "no local player");
        Minecraft.standInBind(owner);
        assertEquals(List.of(true, true, true, false), drawn(renderer, plain, byUuid, byText, noOwner));
        Minecraft.standInBind(other);
        assertEquals(List.of(true, false, false, false), drawn(renderer, plain, byUuid, byText, noOwner));

        ItemStack stack = new ItemStack(DordaLinModItems.TEAM_CHANGER.get());
        assertEquals(0x2D6BFF, mc.getItemColors().m_92676_(stack, 0));
        // 0xFFFFFFFF on layer 1 is the untinted white result; only layer 0 gets the blue.
        assertEquals(0xFFFFFFFF, mc.getItemColors().m_92676_(stack, 1));
    }

    /**
     * Compares the size of the block renderer's draw record before and after each call, so every
     * entity's result reflects only its own render.
     */
    private List<Boolean> drawn(BlockEntityRenderer<InBarrierBlockEntity> renderer, InBarrierBlockEntity... entities) {
        return Arrays.stream(entities).map(be -> {
            int before = mc.m_91289_().standInDrawn().size();
            renderer.m_6922_(be, 0F, null, null, 0, 0);
            return mc.m_91289_().standInDrawn().size() > before;
        }).toList();
    }
}
