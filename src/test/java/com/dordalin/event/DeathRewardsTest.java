/*
 * Kills spawned mobs through the game's damage path and checks what each death produces. It covers
 * boss drops by game-rule chance and forced loot when mob loot is off. It checks fame, its chat
 * line and advancements for the credited killer, and Geto's domain absorbing a cursed spirit
 * instead of letting it die. spawn places each mob at a new x position in the overworld.
 * killAndCount deals an overwhelming hit, counts one item among the nearby drops and removes them
 * all, so each kill's count stays apart. Game rules that a test changes are put back in a finally
 * block.
 */
package com.dordalin.event;

import static com.dordalin.TestSupport.player;
import static com.dordalin.TestSupport.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.dordalin.entity.advancement.AdvancementService;
import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.system.init.DordaLinGameRules;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** What a death hands out, through deaths dealt as the game deals them. */
class DeathRewardsTest {
    /**
     * Shared by all tests; each spawn moves 10 blocks further along x (the first lands at 1010),
     * so one kill's drop search never reaches another mob's items.
     */
    private static int nextX = 1000;

    static Mob spawn(EntityType<? extends Mob> type) {
        Mob mob = type.m_20615_(server().m_129783_());
        // The pre-increment places the mob at the new value.
        mob.m_6021_(nextX += 10, 64, 0);
        server().m_129783_().m_7967_(mob);
        return mob;
    }

    static JujutsucraftModVariables.PlayerVariables vars(ServerPlayer p) {
        return p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
    }

    /** Kills the mob with a generic hit (or the killer's hit) and returns how many of the item dropped. */
    static int killAndCount(Mob mob, LivingEntity killer, String item) {
        // 1e6 damage makes the kill certain. A null killer uses a generic source; otherwise the
        // source is a player attack credited to the killer, so a non-null killer must be a
        // ServerPlayer.
        mob.m_6469_(killer == null ? mob.m_269291_().m_269341_() : mob.m_269291_().m_269075_((ServerPlayer) killer), 1.0E6F);
        int n = 0;
        // Searches the mob's box grown by 1 block on each side, where its drops land.
        for (ItemEntity drop : server().m_129783_().m_45976_(ItemEntity.class, mob.m_20191_().m_82400_(1))) {
            // Sums stack sizes, so a single entity holding several fingers counts each of them.
            if (ForgeRegistries.ITEMS.getKey(drop.m_32055_().m_41720_()).equals(ResourceLocation.fromNamespaceAndPath("jujutsucraft", item))) n += drop.m_32055_().m_41613_();
            // Every drop is removed, matching or not, so later kills start from an empty area;
            // callers pass an id such as x when only the side effects of the kill matter.
            drop.m_146870_();
        }
        return n;
    }

    // Boss drops follow their game-rule chance (0 never, 100 always); forced loot only when mob loot is off.
    @Test
    void bossLootByChanceAndForcedLoot() {
        GameRules rules = server().m_129900_();
        try {
            rules.m_46170_(DordaLinGameRules.SIX_EYES_DROP_CHANCE).m_151489_(0, server());
            // Chance 0: no Six Eyes item drops.
            assertEquals(0, killAndCount(spawn(JujutsucraftModEntities.GOJO_SATORU.get()), null, "item_master_six_eyes"));
            rules.m_46170_(DordaLinGameRules.SIX_EYES_DROP_CHANCE).m_151489_(100, server());
            assertEquals(1, killAndCount(spawn(JujutsucraftModEntities.GOJO_SATORU.get()), null, "item_master_six_eyes"));
            // These are the full finger drops, 15 for Sukuna and 20 for Sukuna-Fushiguro, taken
            // before the finger chance is set to 0.
            assertEquals(15, killAndCount(spawn(JujutsucraftModEntities.SUKUNA.get()), null, "sukuna_finger"));
            assertEquals(20, killAndCount(spawn(JujutsucraftModEntities.SUKUNA_FUSHIGURO.get()), null, "sukuna_finger"));
            rules.m_46170_(DordaLinGameRules.SUKUNA_FINGER_DROP_CHANCE).m_151489_(0, server());
            assertEquals(0, killAndCount(spawn(JujutsucraftModEntities.SUKUNA.get()), null, "sukuna_finger"));

            // With mob loot on, Choso's death painting is left to its loot table, which gives none
            // here.
            assertEquals(0, killAndCount(spawn(JujutsucraftModEntities.CHOSO.get()), null, "death_painting"), "mob loot on: the loot table decides");
            // Turning this rule off forces the painting to drop, one per kill.
            rules.m_46170_(GameRules.f_46135_).m_46246_(false, server());
            assertEquals(1, killAndCount(spawn(JujutsucraftModEntities.CHOSO.get()), null, "death_painting"));
        } finally {
            // Sets the three rules back to these values, so the order in which tests run does not
            // change results.
            rules.m_46170_(DordaLinGameRules.SIX_EYES_DROP_CHANCE).m_151489_(0, server());
            rules.m_46170_(DordaLinGameRules.SUKUNA_FINGER_DROP_CHANCE).m_151489_(100, server());
            rules.m_46170_(GameRules.f_46135_).m_46246_(true, server());
        }
    }

    // The credited killer of a cursed spirit gets fame, the MVP line and the fame and grade advancements.
    @Test
    void killFameMvpLineAndGradeAdvancements() {
        ServerPlayer killer = player("mvp");
        // Starting at 99 fame, the 5 gained brings it to 104.
        vars(killer).PlayerFame = 99;
        Mob spirit = spawn(JujutsucraftModEntities.SUKUNA.get());
        spirit.getPersistentData().m_128379_("CursedSpirit", true);
        // Amplifier 1 gives (1 + 1)^2 + 1 = 5 fame.
        spirit.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 200, 1));
        killAndCount(spirit, killer, "sukuna_finger");

        assertEquals(104, vars(killer).PlayerFame, 1e-9, "(amplifier + 1)^2 + 1 fame");
        assertEquals(List.of("[MVP]Exorcised a cursed spirit: +\u00a7l5\u00a7r fame"),
                killer.standInMessages().stream().map(Component::getString).toList());
        assertTrue(AdvancementService.isAdvancementDone(killer, DordaLinConstants.FAME_3));
        assertTrue(AdvancementService.isAdvancementDone(killer, DordaLinConstants.GRADE_4), "50 fame per difficulty step");
    }

    // No fame for a shikigami, for a kill the host already credited, for an uncategorised victim, or with fame off.
    @Test
    void fameIsOnlyForCreditedCategorisedKills() {
        ServerPlayer killer = player("nofame");
        Mob shikigami = spawn(JujutsucraftModEntities.SUKUNA.get());
        shikigami.getPersistentData().m_128379_("CursedSpirit", true);
        shikigami.getPersistentData().m_128379_("Shikigami", true);
        // The Shikigami flag rules out fame even though the mob is also marked a cursed spirit.
        killAndCount(shikigami, killer, "x");
        Mob credited = spawn(JujutsucraftModEntities.SUKUNA.get());
        // A curse user that targets the killer and has cnt_target set is the kill the host already
        // credited, so no extra fame is given.
        credited.getPersistentData().m_128379_("CurseUser", true);
        credited.m_6710_(killer);
        credited.getPersistentData().m_128347_("cnt_target", 4);
        killAndCount(credited, killer, "x");
        // A mob with no category flag gives no fame.
        killAndCount(spawn(JujutsucraftModEntities.SUKUNA.get()), killer, "x");
        assertEquals(0, vars(killer).PlayerFame);

        Mob user = spawn(JujutsucraftModEntities.SUKUNA.get());
        user.getPersistentData().m_128379_("CurseUser", true);
        killAndCount(user, killer, "x");
        // A plain curse user gives 2, which fits (0 + 1)^2 + 1 with no effect on the victim.
        assertEquals(2, vars(killer).PlayerFame);
        assertFalse(AdvancementService.isAdvancementDone(killer, DordaLinConstants.FAME_4), "fame advancements are for cursed spirits");

        // The host's fame rule; its earlier value is put back in the finally block.
        GameRules.BooleanValue gainFame = server().m_129900_().m_46170_(net.mcreator.jujutsucraft.init.JujutsucraftModGameRules.JUJUTSU_GAIN_FAME);
        boolean before = gainFame.m_46223_();
        try {
            gainFame.m_46246_(false, server());
            Mob other = spawn(JujutsucraftModEntities.SUKUNA.get());
            other.getPersistentData().m_128379_("CurseUser", true);
            killAndCount(other, killer, "x");
            assertEquals(2, vars(killer).PlayerFame);
        } finally {
            gainFame.m_46246_(before, server());
        }
    }

    // Geto absorbs a cursed spirit his domain kills: the death is cancelled and the spirit is his, in a storage slot.
    @Test
    void getoAbsorbsSpiritKilledByHisDomain() {
        ServerPlayer geto = player("geto");
        // 18 is the technique value this test uses for Geto, and DomainAttack marks his hit as
        // coming from the domain.
        vars(geto).PlayerCurseTechnique = 18;
        geto.getPersistentData().m_128379_("DomainAttack", true);
        Mob spirit = spawn(JujutsucraftModEntities.SUKUNA.get());
        spirit.getPersistentData().m_128379_("CursedSpirit", true);
        killAndCount(spirit, geto, "sukuna_finger");

        // Alive with at least 1 health: the lethal damage is cancelled rather than finishing the
        // kill.
        assertTrue(spirit.m_6084_() && spirit.m_21223_() >= 1.0F, "the death is cancelled");
        assertEquals(geto.m_20148_(), spirit.getPersistentData().m_128342_("OWNER_UUID"));
        // Storage slot 1 is filled: its value reaches at least 64 and its name entry holds the
        // spirit's display name.
        assertTrue(geto.getPersistentData().m_128459_("data_cursed_spirit_manipulation1") >= 64);
        assertEquals(spirit.m_7755_().getString(), geto.getPersistentData().m_128461_("data_cursed_spirit_manipulation1_name"));

        // A plain attack (not the domain) kills as usual.
        geto.getPersistentData().m_128379_("attack", true);
        Mob other = spawn(JujutsucraftModEntities.SUKUNA.get());
        other.getPersistentData().m_128379_("CursedSpirit", true);
        // DomainAttack is still set; the added attack flag is what makes this a plain hit, so the
        // spirit dies.
        killAndCount(other, geto, "x");
        assertFalse(other.m_6084_());
    }
}
