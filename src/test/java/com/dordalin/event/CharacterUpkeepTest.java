/*
 * Drives character upkeep through game calls and checks the outcome. Melee hits on a Sukuna mob
 * test the rough-trait damage bonus. Server ticks test the passive rules: Maki's regeneration, the
 * kept fly effect, the special-grade double jump and the loss of innate RCT for cursed spirits. A
 * main-hand use of the master RCT item tests the refusal. Each test sets state on a player first,
 * then ticks or acts, then asserts, because the upkeep only reacts on the next tick or event.
 */
package com.dordalin.event;

import static com.dordalin.TestSupport.player;
import static com.dordalin.TestSupport.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordalin.entity.advancement.AdvancementService;
import com.dordalin.system.util.PlayerPersistentData;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** Character upkeep, run by the player ticks, hits and item uses of the game. */
class CharacterUpkeepTest {
    /**
     * Returns null when the capability is absent, so callers that write its fields count on it
     * being attached.
     */
    static JujutsucraftModVariables.PlayerVariables vars(ServerPlayer p) {
        return p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
    }

    /**
     * Grants the advancement through the same service the game code checks, so the upkeep sees it
     * on the next tick.
     */
    static void award(ServerPlayer p, String namespace, String path) {
        AdvancementService.awardAdvancement(p, ResourceLocation.fromNamespaceAndPath(namespace, path));
    }

    /**
     * Each step is one full server tick; per-tick upkeep needs at least one before its effect
     * shows.
     */
    static void tick(int n) {
        for (int i = 0; i < n; i++) server().standInTick();
    }

    // A rough-trait player's blows deal 10% more, except with a slashing weapon.
    @Test
    void roughTraitAddsDamageToNonSlashingBlows() {
        ServerPlayer p = player("rough");
        Mob target = JujutsucraftModEntities.SUKUNA.get().m_20615_(p.m_9236_());
        p.m_5706_(target);
        // Baseline with no trait: health goes to 18, so one bare-hand blow here removes 2.
        assertEquals(18.0F, target.m_21223_(), 1e-4);
        PlayerPersistentData.setInt(p, "ce_traits", 1);
        p.m_5706_(target);
        // With trait 1 the same blow removes 2.2 (18 to 15.8), that is 2 times 1.1.
        assertEquals(15.8F, target.m_21223_(), 1e-4);
        // A plain item tagged minecraft:swords is enough to count as slashing; no sword class is
        // needed.
        Item sword = new Item(new Item.Properties()).addTag(TagKey.m_203882_(Registries.f_256913_, ResourceLocation.fromNamespaceAndPath("minecraft", "swords")));
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(sword));
        p.m_5706_(target);
        // With the tagged item the blow removes 2.0 again (15.8 to 13.8), so the bonus is skipped.
        assertEquals(13.8F, target.m_21223_(), 1e-4, "slashing weapons get no bonus");
    }

    // Maki (no cursed energy, fully physically gifted) regenerates for good; a flier on the ground keeps the fly effect.
    @Test
    void makiRegenerationAndFlyEffectKept() {
        ServerPlayer maki = player("maki");
        // A technique of -1 marks no cursed energy, but on its own this does not grant
        // regeneration.
        vars(maki).PlayerCurseTechnique = -1;
        tick(1);
        assertFalse(maki.m_21023_(MobEffects.f_19605_), "not without the advancement");
        award(maki, "jujutsucraft", "completely_physically_gifted");
        tick(1);
        MobEffectInstance regen = maki.m_21124_(MobEffects.f_19605_);
        // Duration -1 is the infinite duration, and amplifier 0 is the first level.
        assertTrue(regen != null && regen.m_19557_() == -1 && regen.m_19564_() == 0);

        ServerPlayer flier = player("flier");
        MobEffect fly = JujutsucraftModMobEffects.FLY_EFFECT.get();
        flier.m_7292_(new MobEffectInstance(fly, 100, 0));
        // The flying flag together with on-ground is the case where the fly effect's remaining
        // duration must not count down.
        flier.m_150110_().f_35935_ = true;
        flier.m_6853_(true);
        tick(10);
        assertEquals(100, flier.m_21124_(fly).m_19557_(), "kept while flying on the ground");
        flier.m_6853_(false);
        tick(10);
        // Off the ground the effect counts down normally: 10 ticks take it from 100 to 90.
        assertEquals(90, flier.m_21124_(fly).m_19557_());
    }

    // A special-grade stage gives the double jump at stage - 1 while on the ground.
    @Test
    void specialGradeDoubleJump() {
        ServerPlayer p = player("jumper");
        MobEffect doubleJump = ForgeRegistries.MOB_EFFECTS.getValue(ResourceLocation.fromNamespaceAndPath("jujutsucraft", "double_jump_effect"));
        // Special stage 3, which should give amplifier 2 (stage - 1).
        award(p, "dordalin", "sorcerer_grade_special_3");
        // Off the ground first, to show that nothing is granted in the air.
        p.m_6853_(false);
        tick(1);
        assertFalse(p.m_21023_(doubleJump), "only on the ground");
        p.m_6853_(true);
        tick(1);
        assertNotNull(p.m_21124_(doubleJump));
        assertEquals(2, p.m_21124_(doubleJump).m_19564_());
        // A duration of -1 means the effect does not run out while the player qualifies.
        assertEquals(-1, p.m_21124_(doubleJump).m_19557_());
    }

    // A cursed-spirit player loses the innate RCT talent and is refused the master RCT item; others may use it.
    @Test
    void cursedSpiritRctLimitsAndMasterRctItemRefused() {
        ServerPlayer spirit = player("spirit");
        // The CursedSpirit persistent flag is what marks this player as a cursed spirit.
        spirit.getPersistentData().m_128379_("CursedSpirit", true);
        PlayerPersistentData.setInnateRctTalent(spirit, true);
        // One tick is enough for the upkeep to strip the talent.
        tick(1);
        assertFalse(PlayerPersistentData.hasInnateRctTalent(spirit));

        // FAIL means the use is stopped before the item acts.
        assertEquals(InteractionResult.FAIL, useMasterRctItem(spirit));
        ServerPlayer sorcerer = player("sorcerer");
        PlayerPersistentData.setInnateRctTalent(sorcerer, true);
        tick(1);
        assertTrue(PlayerPersistentData.hasInnateRctTalent(sorcerer));
        // A non-spirit is not refused: the same use returns PASS.
        assertEquals(InteractionResult.PASS, useMasterRctItem(sorcerer));
    }

    /**
     * Puts the item in the main hand and uses it through the server game mode, so use-item
     * handlers run as they would for a real right-click.
     */
    static InteractionResult useMasterRctItem(ServerPlayer p) {
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(JujutsucraftModItems.ITEM_MASTER_REVERSE_CURSED_TECHNIQUE.get()));
        return p.f_8941_.m_6261_(p, p.m_9236_(), p.m_21120_(InteractionHand.MAIN_HAND), InteractionHand.MAIN_HAND);
    }
}
