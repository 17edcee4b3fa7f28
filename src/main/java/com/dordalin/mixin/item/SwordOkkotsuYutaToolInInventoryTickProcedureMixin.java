package com.dordalin.mixin.item;

import com.dordalin.system.constant.DordaLinConstants;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.procedures.SwordOkkotsuYutaToolInInventoryTickProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps the Copied Cursed Technique item from being removed from a
 * player's inventory by this procedure in some cases.
 *
 * We intercept itemstack.shrink(...) via Mixin @Redirect and skip
 * the shrink when the item is Copied Cursed Technique and:
 * - On client side (server handles removal)
 * - Player has not completed the "skill_curseis_lifted" advancement
 *
 * This mixin TARGETS the original ItemStack.m_41774_() call and redirects
 * it, NOT replicating the full method. Only overrides shrink behavior.
 */
@Mixin(value = SwordOkkotsuYutaToolInInventoryTickProcedure.class, remap = false)
public class SwordOkkotsuYutaToolInInventoryTickProcedureMixin {

    /** Captures the entity reference during execute(). */
    private static final ThreadLocal<Entity> jja$current = new ThreadLocal<>();

    /** Capture entity at method start. */
    @Inject(
            method = {"execute"},
            at = {@At("HEAD")}
    )
    private static void jja$onExecuteHead(LevelAccessor world, Entity entity, ItemStack itemstack, CallbackInfo ci) {
        // Stored per thread so the redirect, which only receives the stack and amount, can see
        // which entity execute() is running for. HEAD overwrites it on every call, so a value left
        // behind by an exceptional exit is replaced before it is read again.
        jja$current.set(entity);
    }

    /** Clean up ThreadLocal at method end. */
    @Inject(
            method = {"execute"},
            at = {@At("RETURN")}
    )
    private static void jja$onExecuteReturn(LevelAccessor world, Entity entity, ItemStack itemstack, CallbackInfo ci) {
        // Removed on normal return so the entity reference is not held on the thread between
        // calls.
        jja$current.remove();
    }

    /**
     * Intercept itemstack.m_41774_ call.
     * Skip shrink when we should NOT remove the item.
     */
    @Redirect(
            method = {"execute"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/ItemStack;m_41774_(I)V")
    )
    @Unique
    private static void jja$redirectShrink(ItemStack instance, int amount) {
        SwordOkkotsuYutaToolInInventoryTickProcedureHookService.redirectShrink(instance, amount);
    }

    private static final class SwordOkkotsuYutaToolInInventoryTickProcedureHookService {
        public static void redirectShrink(ItemStack instance, int amount) {
            // Null when nothing was captured; the stack then always shrinks.
            Entity entity = jja$current.get();
            boolean shouldShrink = true;

            try {
                // Only affect Copied Cursed Technique with a known entity
                if (instance.m_41720_() == JujutsucraftModItems.COPIED_CURSED_TECHNIQUE.get() && entity != null) {
                    // The item is never shrunk on the client side.
                    if (entity.m_9236_().m_5776_()) {
                        // Client side: server handles removal
                        shouldShrink = false;
                    } else if (entity instanceof ServerPlayer serverPlayer && serverPlayer.f_8924_ != null) {
                        // Only allow removal if player has the advancement
                        Advancement advancement =
                                serverPlayer.f_8924_.m_129889_().m_136041_(
                                        ResourceLocation.fromNamespaceAndPath(
                                                "jujutsucraft", "skill_curseis_lifted"));
                        // An unknown advancement leaves shouldShrink true, so the item is removed.
                        if (advancement != null) {
                            boolean hasAdvancement = serverPlayer.m_8960_()
                                    .m_135996_(advancement).m_8193_();
                            if (!hasAdvancement) {
                                shouldShrink = false;
                            }
                        }
                        // If advancement doesn't exist, keep old behavior
                    }
                }
            } catch (Throwable t) {
                // A throw keeps whatever shouldShrink held at that point. If it had already been
                // set false, the item is kept; otherwise it shrinks.
                DordaLinConstants.LOGGER.debug(
                        "SwordOkkotsuYutaToolInInventoryTickProcedureMixin: shrink check failed", t);
            }

            // The amount is passed through unchanged. Only the Copied Cursed Technique, on the
            // client or held by a player lacking the advancement, skips this.
            if (shouldShrink) {
                instance.m_41774_(amount);
            }
            // If !shouldShrink, skip — item is preserved
        }
    }
}
