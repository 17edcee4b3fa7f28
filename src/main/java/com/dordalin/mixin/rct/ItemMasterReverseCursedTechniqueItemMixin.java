package com.dordalin.mixin.rct;

import net.mcreator.jujutsucraft.item.ItemMasterReverseCursedTechniqueItem;
import net.mcreator.jujutsucraft.procedures.MasterSkillsProcedure;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Blocks usage of the "Master Reverse Cursed Technique" item when the player is in CursedSpirit mode.
 *<p>
 * Prevents CursedSpirit mode from activating RCT Master Perk through item usage.
 * Returns a pass result early without running the item behavior; otherwise runs
 * {@link MasterSkillsProcedure} on the server and returns a sided success.
 */
@Mixin(value = ItemMasterReverseCursedTechniqueItem.class, remap = false)
public class ItemMasterReverseCursedTechniqueItemMixin {

	/**
	 * require = 0 lets the game load even if this method is not found; the guard is then simply
	 * absent. Setting a return value at HEAD cancels the original body.
	 */
	@Inject(
			method = "m_7203_(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/InteractionHand;)Lnet/minecraft/world/InteractionResultHolder;",
			at = @At("HEAD"),
			cancellable = true,
			remap = false,
			require = 0
	)
	private void dordalin$blockUseForCursedSpirit(
			Level world,
			Player player,
			InteractionHand hand,
			CallbackInfoReturnable<InteractionResultHolder<ItemStack>> cir
	) {
		// A null player falls through to the original item behaviour.
		if (player == null) return;

		boolean cursedSpirit = false;
		try {
			// If reading the flag throws, cursedSpirit stays false and the item works normally.
			cursedSpirit = player.getPersistentData().m_128471_("CursedSpirit");
		} catch (Throwable ignored) {}

		ItemStack stack;
		try {
			stack = player.m_21120_(hand);
		} catch (Throwable ignored) {
			// Falls back to the empty stack so the result holder never carries null.
			stack = ItemStack.f_41583_;
		}

		if (cursedSpirit) {
			cir.setReturnValue(InteractionResultHolder.m_19098_(stack));
			return;
		}

		// For every non-null player a return value is set below, so the item's own body never
		// runs; this block and the one after replace it. Procedure failures are swallowed so the
		// result is still set.
		try {
			if (!world.m_5776_()) {
				MasterSkillsProcedure.execute(world, player.m_20185_(), player.m_20186_(), player.m_20189_(), player, stack);
			}
		} catch (Throwable ignored) {}

		try {
			cir.setReturnValue(InteractionResultHolder.m_19092_(stack, world.m_5776_()));
		} catch (Throwable ignored) {
			cir.setReturnValue(InteractionResultHolder.m_19098_(stack));
		}
	}
}
