/*
 * Turns a Geto player's domain kill of a cursed spirit into an absorption: the death is cancelled
 * and the spirit is parked in the jujutsucraft cursed-spirit manipulation dimension as that
 * player's spirit. onLivingDeath checks the spirit's CursedSpirit flag, the killer's technique
 * slots and attack flags, the UNSTABLE effect and the spirit's select value. It calls
 * applyDirectFriendFromDomainKill only for a domain-only kill by a ServerPlayer. That method files
 * the spirit under a numbered slot in the player's persistent data, moves it with server commands,
 * recounts the spirits at that slot and refreshes the player's techniques.
 */
package com.dordalin.event;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.system.util.TranslationKeyComponentService;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Lets Geto absorb a cursed spirit killed by a domain attack instead of letting it die.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
@SuppressWarnings("null")
public final class GetoAbsorbOnDeathHandler {

    private GetoAbsorbOnDeathHandler() {}

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        try {
            if (event == null || event.getEntity() == null || event.getSource() == null) return;

            Entity dead = event.getEntity();
            // The credited source entity is treated as the host, and a death with no such entity
            // is ignored.
            Entity src  = event.getSource().m_7639_();
            if (dead == null || src == null) return;

            // Gate 3 pre-check: is the dead entity a cursed spirit at all?
            try {
                // This is a cheap early exit before any capability lookup; a failing tag read also
                // returns.
                if (!dead.getPersistentData().m_128471_("CursedSpirit")) return;
            } catch (Throwable ignored) { return; }

            // Gate 1: host must be Geto (technique 18 on either slot)
            boolean isGeto = false;
            try {
                // A non-player source, or a player without the capability, gets a freshly built
                // variables object, so the comparison below runs on its defaults instead of
                // throwing.
                JujutsucraftModVariables.PlayerVariables hostVars = src instanceof Player p
                        ? p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())
                        : new JujutsucraftModVariables.PlayerVariables();
                // Technique id 18 in either slot qualifies. Double.compare returning 0 requires an
                // exact match, so 18.0 passes and 18.5 does not.
                if (hostVars != null
                        && (Double.compare(hostVars.PlayerCurseTechnique,  18) == 0
                        || Double.compare(hostVars.PlayerCurseTechnique2, 18) == 0)) {
                    isGeto = true;
                }
            } catch (Throwable t) {
                if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get())
                    DordaLinConstants.LOGGER.debug("GetoAbsorbOnDeath: host vars check failed", t);
            }
            if (!isGeto) return;

            // Gate 2: attack or domain-attack must be flagged on the source entity
            boolean wasAttack = false, domainAttack = false;
            try { wasAttack    = src.getPersistentData().m_128471_("attack"); } catch (Throwable ignored) {}
            try { domainAttack = src.getPersistentData().m_128471_("DomainAttack"); } catch (Throwable ignored) {}
            if (!wasAttack && !domainAttack) return;

            // Gate 3: source must be a player without the unstable effect;
            // dead must be a living cursed spirit with select == 0
            try {
                // The source is re-checked as a Player here because gate 1 only looked at
                // variables. The spirit flag is read again, and select must be exactly 0.
                if (!(src instanceof Player)) return;
                if (!(dead instanceof LivingEntity)) return;
                if (((LivingEntity) src).m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())) return;
                if (!dead.getPersistentData().m_128471_("CursedSpirit")) return;
                if (dead.getPersistentData().m_128459_("select") != 0) return;
            } catch (Throwable t) {
                if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get())
                    DordaLinConstants.LOGGER.debug("GetoAbsorbOnDeath: precondition check failed", t);
                return;
            }

            // Only a kill flagged as a domain attack and not as a normal attack is absorbed. A
            // plain attack passes the gates above but ends here.
            if (!wasAttack && domainAttack && src instanceof ServerPlayer sp) {
                applyDirectFriendFromDomainKill(event, dead, sp);
            }

        } catch (Throwable t) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get())
                DordaLinConstants.LOGGER.debug("GetoAbsorbOnDeath: outer handler failed", t);
        }
    }

    private static void cancelDeathAndHeal(LivingDeathEvent event, Entity dead) {
        // Cancelling stops the death, and health is raised to at least 1: a spirit at -3.0 is set
        // to 1.0, while a positive value is kept.
        try { if (event != null && event.isCancelable()) event.setCanceled(true); } catch (Throwable ignored) {}
        try {
            if (dead instanceof LivingEntity living)
                living.m_21153_(Math.max(1.0F, living.m_21223_()));
        } catch (Throwable ignored) {}
    }

    private static boolean applyDirectFriendFromDomainKill(LivingDeathEvent event, Entity dead, ServerPlayer player) {
        if (!(dead instanceof LivingEntity living) || player == null || player.m_20194_() == null) return false;
        try {
            cancelDeathAndHeal(event, living);
            // The target dimension is looked up among the server's levels; if that lookup yields
            // null, the method returns false.
            ResourceKey<Level> dimensionKey = ResourceKey.m_135785_(
                    Registries.f_256858_,
                    ResourceLocation.fromNamespaceAndPath(
                            "jujutsucraft",
                            "cursed_spirit_manipulation_dimension"));
            ServerLevel targetLevel = player.m_20194_().m_129880_(dimensionKey);
            if (targetLevel == null) return false;

            String name = TranslationKeyComponentService.toKeyOrString(living.m_7755_());
            if (name.isEmpty()) name = "No Name";
            // A friend_num of 0 means no id has been set yet, so a random id is stored once and
            // then written onto each spirit this player absorbs.
            if (player.getPersistentData().m_128459_("friend_num") == 0)
                player.getPersistentData().m_128347_("friend_num", Math.random());
            double friendNum = player.getPersistentData().m_128459_("friend_num");
            // The default height is 64 plus up to 64 more, so a random 0.5 gives 96. Reusing a
            // slot replaces this with that slot's stored height.
            double yPos = 64 + player.m_217043_().m_188500_() * 64;
            String slotKey = null;

            // Slots are scanned from 1 upward, and the first empty slot (stored 0) ends the search
            // unless an earlier slot already holds the same name, which is then reused. Example:
            // slots 1 and 2 hold spirits A and B; another B takes slot 2 and its height, while a
            // new C takes slot 3.
            for (int i = 1; i <= 10000; i++) {
                String key = "data_cursed_spirit_manipulation" + i;
                double existing = player.getPersistentData().m_128459_(key);
                if (existing == 0) {
                    slotKey = key;
                    break;
                }
                if (TranslationKeyComponentService.equalsKeyOrLocalized(name,
                        player.getPersistentData().m_128461_(key + "_name"))) {
                    slotKey = key;
                    yPos = existing;
                    break;
                }
            }
            if (slotKey == null) return false;

            // Owner name, UUID and friend id tie the spirit to this player. friend_num_worker is
            // the value the count below compares against.
            living.getPersistentData().m_128359_("owner_name_data", player.m_7755_().getString());
            living.getPersistentData().m_128362_("OWNER_UUID", player.m_20148_());
            living.getPersistentData().m_128347_("friend_num", friendNum);
            living.getPersistentData().m_128347_("friend_num_worker", friendNum);
            // Commands run only on the server, as the spirit itself at permission level 4, so @s
            // selects the spirit. It is first made invulnerable, persistent and AI-less, then
            // teleported to x 0, z 0 at the rounded height; for example, 96.4 becomes 96.
            if (!living.m_9236_().m_5776_() && living.m_20194_() != null) {
                CommandSourceStack source = new CommandSourceStack(
                        CommandSource.f_80164_, living.m_20182_(), living.m_20155_(),
                        living.m_9236_() instanceof ServerLevel sl ? sl : player.m_284548_(), 4,
                        living.m_7755_().getString(), living.m_5446_(), living.m_20194_(), living);
                living.m_20194_().m_129892_().m_230957_(source,
                        "data merge entity @s {Invulnerable:1b,PersistenceRequired:1b,NoAI:1b}");
                living.m_20194_().m_129892_().m_230957_(source,
                        "execute in jujutsucraft:cursed_spirit_manipulation_dimension run tp @s 0 "
                                + Math.round(yPos) + " 0");
            }
            // The slot stores the height and name, and its count is reset to 0 so the loop below
            // recounts from scratch.
            player.getPersistentData().m_128347_(slotKey, yPos);
            player.getPersistentData().m_128359_(slotKey + "_name", name);
            player.getPersistentData().m_128347_(slotKey + "_num", 0);

            // Count living spirits of the same name and owner already parked at this slot
            Vec3 center = new Vec3(0, yPos, 0);
            // The search box is the point (0, yPos, 0) grown by 0.5 each way. Each live entity
            // other than this player that matches the name and has the same friend id adds one to
            // the slot's _num.
            for (Entity e : targetLevel.m_6443_(Entity.class,
                    new AABB(center, center).m_82400_(0.5), ent -> true)) {
                if (e != player && e.m_6084_()
                        && TranslationKeyComponentService.equalsKeyOrLocalized(name,
                        TranslationKeyComponentService.toKeyOrString(e.m_7755_()))
                        && Double.compare(e.getPersistentData().m_128459_("friend_num_worker"), friendNum) == 0) {
                    player.getPersistentData().m_128347_(slotKey + "_num",
                            player.getPersistentData().m_128459_(slotKey + "_num") + 1);
                }
            }
            // UpdateSkills is flagged and noChangeTechnique is set and synced via
            // syncPlayerVariables. The mod's change-technique procedure is then run at the
            // player's position.
            player.getPersistentData().m_128379_("UpdateSkills", true);
            player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                var cap = capability;
                cap.noChangeTechnique = true;
                cap.syncPlayerVariables(player);
            });
            KeyChangeTechniqueOnKeyPressedProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(),
                    player.m_20189_(), player);
            return true;
        } catch (Throwable t) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get())
                DordaLinConstants.LOGGER.debug("GetoAbsorbOnDeath: domain friend failed", t);
            return false;
        }
    }
}
