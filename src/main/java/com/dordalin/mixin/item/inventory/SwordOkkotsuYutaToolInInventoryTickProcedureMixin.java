/*
 * Decides whether the stack shrinks made inside the sword's inventory-tick procedure actually
 * happen, and keeps the COPIED_CURSED_TECHNIQUE stack in some cases. The HEAD injection stores the
 * ticking entity in a thread-local. The redirect replaces each m_41774_ call in execute and reads
 * that entity to decide whether to pass the call on. The RETURN injection then clears the entity,
 * so the redirect depends on running between those two injections on the same thread.
 */
package com.dordalin.mixin.item.inventory;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.procedures.SwordOkkotsuYutaToolInInventoryTickProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SwordOkkotsuYutaToolInInventoryTickProcedure.class, remap = false)
public class SwordOkkotsuYutaToolInInventoryTickProcedureMixin {

    /**
     * Holds the entity of the execute call in progress on this thread; it is null outside execute,
     * and a null entity makes the redirect shrink unconditionally.
     */
    private static final ThreadLocal<Entity> currentEntity = new ThreadLocal<>();

    @Inject(method = "execute", at = @At("HEAD"))
    private static void onExecuteHead(LevelAccessor world, Entity entity, ItemStack itemstack, CallbackInfo ci) {
        currentEntity.set(entity);
    }

    @Inject(method = "execute", at = @At("RETURN"))
    private static void onExecuteReturn(LevelAccessor world, Entity entity, ItemStack itemstack, CallbackInfo ci) {
        // An exception thrown out of execute skips this RETURN injection, which leaves the value
        // set until the next HEAD call overwrites it.
        currentEntity.remove();
    }

    @Redirect(method = "execute", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/ItemStack;m_41774_(I)V"))
    private static void redirectShrink(ItemStack instance, int count) {
        SwordOkkotsuYutaToolInInventoryTickProcedureHookService.redirectShrink(instance, count);
    }

    private static final class SwordOkkotsuYutaToolInInventoryTickProcedureHookService {
        public static void redirectShrink(ItemStack instance, int count) {
            Entity entity = currentEntity.get();
            // Shrinking is the default, so any other item, a missing entity or a check that throws
            // early keeps the procedure's original behavior.
            boolean shouldShrink = true;

            try {
                if (instance.m_41720_() == JujutsucraftModItems.COPIED_CURSED_TECHNIQUE.get() && entity != null) {
                    // When the entity's level returns true from m_5776_, the shrink is skipped
                    // without any advancement check.
                    if (entity.m_9236_().m_5776_()) {
                        shouldShrink = false;
                    } else if (entity instanceof ServerPlayer player && player.f_8924_ != null) {
                        // For a server player the stack is kept until the jujutsucraft
                        // skill_curseis_lifted advancement is done; if that advancement is not
                        // registered, the shrink goes ahead.
                        Advancement advancement = player.f_8924_.m_129889_()
                                .m_136041_(ResourceLocation.fromNamespaceAndPath("jujutsucraft", "skill_curseis_lifted"));
                        if (advancement != null) {
                            boolean isDone = player.m_8960_().m_135996_(advancement).m_8193_();
                            if (!isDone) {
                                shouldShrink = false;
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                // The failure is only logged at debug level, and shouldShrink keeps whatever value
                // it had when the exception was thrown.
                com.dordalin.system.constant.DordaLinConstants.LOGGER.debug("SwordOkkotsuYutaToolInInventoryTickProcedureMixin: shrink check failed", t);
            }

            if (shouldShrink) {
                instance.m_41774_(count);
            }
        }
    }
}
