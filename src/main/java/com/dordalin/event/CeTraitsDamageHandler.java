/*
 * Raises damage dealt by server-side players who have the rough CE trait, but only when their
 * main-hand item is not classed as slashing. The source entity is resolved first, and non-player
 * sources or non-positive amounts stop the handler. Lookup failures are logged at debug level and
 * leave the damage unchanged.
 */
package com.dordalin.event;

import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.system.util.PlayerPersistentData;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CeTraitsDamageHandler {
    private CeTraitsDamageHandler() {}

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event == null) return;


        LivingEntity target = event.getEntity();
        if (target == null) return;


        Entity src = null;
        try {
            // If resolving the source throws, src stays null and the instanceof check below
            // returns early.
            src = event.getSource().m_7639_();
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("onLivingHurt: failed to get damage source entity", t);
        }

        if (!(src instanceof ServerPlayer player)) return;


        float amount = event.getAmount();
        if (amount <= 0.0F) return;

        boolean isSlash = isSlashWeapon(player);


        try {
            // Worked example: 8.0 damage with a non-slashing item becomes 8.0 × 1.10 = 8.8. The
            // amount read earlier is the base, so this scales the value as it stood when this
            // handler ran.
            if (PlayerPersistentData.hasCeTraitRough(player) && !isSlash) {
                // Rough trait: +10% damage for non-slashing attacks
                event.setAmount(amount * 1.10F);
            }
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("onLivingHurt: failed to check rough trait", t);
        }
    }

    /**
     * Counts the main-hand stack as slashing if it has the forge:spear tag, or if it has
     * minecraft:swords without also having minecraft:pickaxes. An empty hand or any tag-lookup
     * failure counts as not slashing, so such hits still get the rough-trait boost.
     */
    private static boolean isSlashWeapon(ServerPlayer player) {
        try {
            ItemStack mainhand = player.m_21205_();
            if (mainhand.m_41619_()) return false;


            if (mainhand.m_204117_(TagKey.m_203882_(
                    Registries.f_256913_,
                    ResourceLocation.fromNamespaceAndPath("forge", "spear")
            ))) return true;


            return mainhand.m_204117_(TagKey.m_203882_(
                    Registries.f_256913_,
                    ResourceLocation.fromNamespaceAndPath("minecraft", "swords")
            )) && !mainhand.m_204117_(TagKey.m_203882_(
                    Registries.f_256913_,
                    ResourceLocation.fromNamespaceAndPath("minecraft", "pickaxes")
            ));
        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("isSlashWeapon: failed to check weapon type", t);
            return false;
        }
    }
}
