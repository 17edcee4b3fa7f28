/*
 * Handles a player using a Sukuna finger on an Itadori or Fushiguro entity. A stack item is used
 * up, and a Sukuna or Sukuna Fushiguro entity is spawned at the target's position and rotation. If
 * the player had the Sukuna effect, the effect is removed and their BodyItem variable is cleared
 * and synced. The target is then removed and the interaction is cancelled with a success result.
 * Each game call is wrapped so that a failure in one step does not stop the later ones.
 */
package com.dordalin.event;

import net.mcreator.jujutsucraft.entity.FushiguroMegumiEntity;
import net.mcreator.jujutsucraft.entity.FushiguroMegumiShibuyaEntity;
import net.mcreator.jujutsucraft.entity.ItadoriYujiEntity;
import net.mcreator.jujutsucraft.entity.ItadoriYujiShibuyaEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class SukunaFingerPriorityInteractHandler {
    private SukunaFingerPriorityInteractHandler() {}

    /**
     * Registers at highest priority, so this runs before most other entity-interact handlers;
     * cancelling here stops later handlers that don't receive cancelled events.
     */
    @Mod.EventBusSubscriber(modid = "dordalin", bus = Mod.EventBusSubscriber.Bus.FORGE)
    private static final class Subscriber {
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
            SukunaFingerPriorityInteractHandler.onEntityInteract(event);
        }
    }

    static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (event == null) return;
        if (event.getLevel().m_5776_()) return;
        // Only the main hand is handled, so the off-hand interaction of the same click never runs
        // this logic a second time.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        Entity target = event.getTarget();
        if (!(target instanceof LivingEntity)) return;

        boolean playerHadSukunaEffect = false;
        // Read before anything changes, so the later cleanup depends on the state at the moment of
        // use.
        try {
            playerHadSukunaEffect = player.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
        } catch (Throwable ignored) {
            playerHadSukunaEffect = false;
        }

        ItemStack held = player.m_21205_();
        if (held.m_41619_()) return;

        try {
            if (held.m_41720_() != JujutsucraftModItems.SUKUNA_FINGER.get()) {
                return;
            }
        } catch (Throwable ignored) {
            return;
        }

        // Both the normal and Shibuya variants of each character are accepted; any other target
        // leaves the event untouched.
        boolean isItadori = target instanceof ItadoriYujiEntity || target instanceof ItadoriYujiShibuyaEntity;
        boolean isFushiguro = target instanceof FushiguroMegumiEntity || target instanceof FushiguroMegumiShibuyaEntity;
        if (!isItadori && !isFushiguro) {
            return;
        }

        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;

        try {
            // The held stack shrinks by one unless the player's abilities flag is set.
            if (!player.m_150110_().f_35937_) {
                held.m_41774_(1);
            }
        } catch (Throwable ignored) {
        }

        try {
            // An Itadori target yields SUKUNA, and a Fushiguro target yields SUKUNA_FUSHIGURO.
            net.minecraft.world.entity.EntityType<?> typeToSpawn = isItadori
                    ? (net.minecraft.world.entity.EntityType<?>) JujutsucraftModEntities.SUKUNA.get()
                    : (net.minecraft.world.entity.EntityType<?>) JujutsucraftModEntities.SUKUNA_FUSHIGURO.get();

            Entity spawned = typeToSpawn.m_20615_(serverLevel);
            if (spawned != null) {
                // The new entity takes the target's position and yaw and pitch, so it appears
                // where the target stood, facing the same way.
                spawned.m_7678_(target.m_20185_(), target.m_20186_(), target.m_20189_(),
                        target.m_146908_(), target.m_146909_());
                serverLevel.m_7967_(spawned);
            }
        } catch (Throwable ignored) {
        }

        if (playerHadSukunaEffect) {
            try {
                player.m_21195_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
            } catch (Throwable ignored) {
            }

            try {
                final ItemStack empty = ItemStack.f_41583_;
                player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                    final JujutsucraftModVariables.PlayerVariables variables = capability;
                    // BodyItem is set to a copy of the empty stack, and the sync sends the changed
                    // variables to the client.
                    variables.BodyItem = empty.m_41777_();
                    variables.syncPlayerVariables(player);
                });
            } catch (Throwable ignored) {
            }
        }

        try {
            // The second call is tried only if the first throws.
            target.m_6074_();
        } catch (Throwable ignored) {
            try {
                target.m_146870_();
            } catch (Throwable ignoredAgain) {
            }
        }

        event.setCanceled(true);
        // Cancelling with SUCCESS reports the interaction as handled, so the default interaction
        // with the target doesn't also run.
        event.setCancellationResult(InteractionResult.SUCCESS);
    }
}
