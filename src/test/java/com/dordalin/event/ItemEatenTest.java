/*
 * Checks how the mod reacts when a player finishes eating an item: eat posts a Forge
 * LivingEntityUseItemEvent.Finish on the global event bus, and that bus runs its listeners inside
 * the post call, so their effects are in place for the assertion that follows. Player state comes
 * from TestSupport.player and from the jujutsucraft PlayerVariables capability read through vars.
 * The first test counts death paintings toward an Itadori-only advancement. The second checks that
 * cursed-spirit players turn fingers and paintings into maximum cursed energy instead.
 */
package com.dordalin.event;

import static com.dordalin.TestSupport.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordalin.entity.advancement.AdvancementService;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** Eating items, as Forge reports a finished use (a copy of the stack as it was). */
class ItemEatenTest {
    /**
     * The advancement both tests check, and the one the painting count must grant to an Itadori
     * who knows RCT.
     */
    private static final ResourceLocation ITADORI_RCT = ResourceLocation.fromNamespaceAndPath("dordalin", "itadori_rct_efficiency_enhancement");

    /**
     * The event goes through the event bus rather than to a handler directly, so every registered
     * listener sees the eat as it would in play.
     */
    static void eat(ServerPlayer p, ItemStack stack) {
        MinecraftForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(p, stack.m_41777_()));
    }

    /**
     * The painting is looked up by registry id, so the jujutsucraft item registry must be loaded;
     * every call makes a new stack of one.
     */
    static ItemStack painting() {
        return new ItemStack(ForgeRegistries.ITEMS.getValue(ResourceLocation.fromNamespaceAndPath("jujutsucraft", "death_painting")));
    }

    /**
     * Gives null rather than throwing when the capability is absent, so that case shows up as a
     * NullPointerException at the first field read.
     */
    static JujutsucraftModVariables.PlayerVariables vars(ServerPlayer p) {
        return p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
    }

    // The third death painting eaten by an Itadori who knows RCT earns the efficiency advancement.
    @Test
    void thirdDeathPaintingEarnsItadoriRctAdvancement() {
        ServerPlayer itadori = player("itadori");
        // These two advancements make this player an Itadori who knows RCT; the second player
        // below gets only the RCT one, and that is all that separates them.
        AdvancementService.awardAdvancement(itadori, ResourceLocation.fromNamespaceAndPath("jujutsucraft", "skill_supernova_itadori"));
        AdvancementService.awardAdvancement(itadori, ResourceLocation.fromNamespaceAndPath("jujutsucraft", "reverse_cursed_technique_1"));
        eat(itadori, painting());
        // A finger between paintings must neither reset nor add to the painting count: paintings
        // one and two come before the check, the third after it.
        eat(itadori, new ItemStack(JujutsucraftModItems.SUKUNA_FINGER.get()));
        eat(itadori, painting());
        assertFalse(AdvancementService.isAdvancementDone(itadori, ITADORI_RCT), "two paintings are not enough");
        // The third painting takes the count from 2 to 3, and the advancement is granted.
        eat(itadori, painting());
        assertTrue(AdvancementService.isAdvancementDone(itadori, ITADORI_RCT));

        ServerPlayer other = player("noitadori");
        AdvancementService.awardAdvancement(other, ResourceLocation.fromNamespaceAndPath("jujutsucraft", "reverse_cursed_technique_1"));
        // Four paintings, one more than Itadori needed, still grant nothing without
        // skill_supernova_itadori.
        for (int i = 0; i < 4; i++) eat(other, painting());
        assertFalse(AdvancementService.isAdvancementDone(other, ITADORI_RCT), "only for Itadori");
    }

    // A cursed-spirit player gains max energy from fingers (1000 per finger held, once) and paintings (100 each), no advancement.
    @Test
    void cursedSpiritGainsMaxEnergyFromFingersAndPaintings() {
        ServerPlayer spirit = player("eater");
        // The CursedSpirit flag is what puts this player on the energy path. The Itadori
        // advancements are awarded as well, so the final check shows a spirit never gets the RCT
        // advancement.
        spirit.getPersistentData().m_128379_("CursedSpirit", true);
        AdvancementService.awardAdvancement(spirit, ResourceLocation.fromNamespaceAndPath("jujutsucraft", "skill_supernova_itadori"));
        AdvancementService.awardAdvancement(spirit, ResourceLocation.fromNamespaceAndPath("jujutsucraft", "reverse_cursed_technique_1"));
        JujutsucraftModVariables.PlayerVariables v = vars(spirit);
        // A BodyItem count of 3 is the finger total, so eating one finger adds 3 × 1000 = 3000 to
        // the maximum, not 1000.
        v.BodyItem = new ItemStack(JujutsucraftModItems.SUKUNA_FINGER.get(), 3);
        // Read after setup, so the expected values are relative to whatever maximum the player
        // started with.
        double base = v.PlayerCursePowerMAX;
        eat(spirit, new ItemStack(JujutsucraftModItems.SUKUNA_FINGER.get()));
        assertEquals(base + 3000, v.PlayerCursePowerMAX);
        // A second finger with BodyItem still at 3 leaves base + 3000, so the gain follows the
        // finger count, not each finger eaten.
        eat(spirit, new ItemStack(JujutsucraftModItems.SUKUNA_FINGER.get()));
        assertEquals(base + 3000, v.PlayerCursePowerMAX, "the same finger count adds nothing more");
        // Three paintings at 100 each: base + 3000 + 300 = base + 3300.
        for (int i = 0; i < 3; i++) eat(spirit, painting());
        assertEquals(base + 3300, v.PlayerCursePowerMAX);
        assertFalse(AdvancementService.isAdvancementDone(spirit, ITADORI_RCT));

        // A player without the CursedSpirit flag gains nothing from a painting.
        ServerPlayer human = player("human");
        double humanBase = vars(human).PlayerCursePowerMAX;
        eat(human, painting());
        assertEquals(humanBase, vars(human).PlayerCursePowerMAX);
    }
}
