/*
 * Tests the mixin hooks on the host's all-direction block destruction procedure by calling each
 * handler directly through TestSupport. The hooks are driven with a player, a projectile or a
 * Purple entity. Each blow first writes BlockRange and BlockDamage into the entity's persistent
 * data, where the hooks read them. It then fires a HEAD injector at the block centre and reports
 * whether that injector cancelled the host procedure. The tests place curtain blocks, blocks with
 * set m_60913_ values and tagged blocks in the server level, then check which ones the hooks
 * removed. The curtain saved data they change is shared level state, so it is restored in a
 * finally block.
 */
package com.dordalin.mixin.block.destroy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordalin.TestSupport;
import com.dordalin.mixin.DomainTestSupport;
import com.dordalin.system.init.DordaLinModBlocks;
import com.dordalin.world.curtain.CurtainSavedData;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** Block destruction with curtains: the hooks on the host's BlockDestroyAllDirectionProcedure. */
class BlockDestroyAllDirectionProcedureMixinTest {
    /**
     * Every test looks up this mixin's handlers by name, so renaming a handler in the mixin must
     * be mirrored in the strings used here.
     */
    private static final Class<?> MIXIN = BlockDestroyAllDirectionProcedureMixin.class;
    /**
     * This injector lets a blow break curtain blocks outside the host's own logic. The Purple test
     * also runs it to show that it leaves curtains alone for a Purple.
     */
    private static final String OUTSIDE = "jjaddon$allowCurtainBreakOutsideLogic";

    private static ServerLevel level() { return TestSupport.server().m_129783_(); }

    private static BlockState curtain() { return DordaLinModBlocks.CURTAIN_BLOCK.get().m_49966_(); }

    /**
     * True only when the block at pos is the mod's curtain block. The tests use it to see whether
     * a blow removed that block.
     */
    private static boolean isCurtain(BlockPos pos) { return level().m_8055_(pos).m_60713_(DordaLinModBlocks.CURTAIN_BLOCK.get()); }

    /** A HEAD injector of execute(world, x, y, z, entity) at the middle of the block; true when it cancelled. */
    private static boolean blow(String injector, BlockPos at, Entity entity, double range, double damage) {
        // Range and damage reach the hooks through persistent data, not through arguments, so they
        // must be written before the injection runs.
        entity.getPersistentData().m_128347_("BlockRange", range);
        entity.getPersistentData().m_128347_("BlockDamage", damage);
        // The position is shifted by 0.5 on each axis to the block centre: block (3, 64, -2) is
        // hit at (3.5, 64.5, -1.5). The result is true when the injector cancelled the host
        // procedure.
        return TestSupport.inject(MIXIN, injector, level(), at.m_123341_() + 0.5, at.m_123342_() + 0.5, at.m_123343_() + 0.5, entity).isCancelled();
    }

    /** A projectile (not a living entity) of the given type. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Entity projectile(EntityType<?> type) {
        // An empty anonymous subclass gives a Projectile of the given type. The barrier check then
        // sees a non-living entity whose owner it must resolve through OWNER_UUID.
        return new Projectile((EntityType) type, level()) {};
    }

    private static void gifted(ServerPlayer p) {
        // Amplifier 4 for 1000 ticks is what the tests treat as fully gifted. This state blocks
        // curtain breaking unless the breaker holds a cursed tool.
        p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get(), 1000, 4));
    }

    private static ItemStack cursedTool() {
        // A nail whose CursePower tag is 1. The blow test uses it as the cursed tool that lets a
        // gifted breaker break curtains again.
        ItemStack stack = new ItemStack(JujutsucraftModItems.NAIL.get());
        stack.m_41784_().m_128347_("CursePower", 1);
        return stack;
    }

    // A blow of 0.1+ block damage breaks curtain blocks within half its range; not for a fully gifted breaker
    // without a cursed tool, nor from the side the active curtain protects.
    @Test
    void blowsBreakCurtainBlocks() {
        ServerPlayer p = DomainTestSupport.player("mx5blow");
        BlockPos c = p.m_20183_();
        // The offsets are 1 block on x, 2 blocks on z, and 2 blocks on every axis. With range 2
        // the test expects the first two to break and the diagonal corner to survive.
        BlockPos near = c.m_7918_(1, 0, 0), edge = c.m_7918_(0, 0, -2), corner = c.m_7918_(-2, -2, -2);
        for (BlockPos pos : new BlockPos[] {near, edge, corner}) level().m_7731_(pos, curtain(), 3);
        // Damage 0.05 is under the 0.1 floor, so the handler neither cancels nor breaks anything.
        assertFalse(blow(OUTSIDE, c, p, 2, 0.05));
        assertTrue(isCurtain(near), "under 0.1 damage");
        gifted(p);
        // A gifted breaker with an empty hand: the blow must leave the curtain in place.
        blow(OUTSIDE, c, p, 2, 5);
        assertTrue(isCurtain(near), "gifted without a cursed tool");
        p.m_21008_(InteractionHand.MAIN_HAND, cursedTool());

        // All four curtain fields are captured here and restored in finally even when an assertion
        // fails. Otherwise the active curtain would stay on for later tests that share the level.
        CurtainSavedData data = CurtainSavedData.get(level());
        boolean active = data.isActive(), inverted = data.isBreakInverted();
        BlockPos center = data.getCenterPos();
        double radius = data.getRadius();
        try {
            // A curtain centred on the breaker, with radius 10 and non-inverted breaking, puts the
            // breaker on the side it protects.
            data.setActive(true);
            data.setCenterPos(c);
            data.setRadius(10);
            data.setBreakInverted(false);
            blow(OUTSIDE, c, p, 2, 5);
            assertTrue(isCurtain(near), "breaker inside the active curtain");
        } finally {
            data.setActive(active);
            data.setCenterPos(center);
            data.setRadius(radius);
            data.setBreakInverted(inverted);
        }
        // With the curtain restored and the cursed tool held, blocks break but the handler still
        // does not cancel, so the host procedure runs on after it.
        assertFalse(blow(OUTSIDE, c, p, 2, 5));
        assertFalse(isCurtain(near) || isCurtain(edge));
        // The corner block lies diagonally 2 blocks away on every axis and survives a range-2
        // blow.
        assertTrue(isCurtain(corner), "outside half the range");
    }

    // Hollow Purple (flag_purple) replaces the procedure: softer blocks and curtains break, its range and damage spent.
    @Test
    void purpleBlowBreaksSofterBlocksAndCurtains() {
        ServerPlayer owner = DomainTestSupport.player("mx5purple");
        // The Purple is tied to the player by OWNER_UUID and marked with flag_purple, the flag
        // that sends the hooks down the Purple path.
        Entity purple = JujutsucraftModEntities.PURPLE.get().m_20615_(level());
        purple.getPersistentData().m_128359_("OWNER_UUID", owner.m_20148_().toString());
        purple.getPersistentData().m_128379_("flag_purple", true);
        BlockPos c = owner.m_20183_();
        BlockPos soft = c.m_7918_(-1, 0, 0), hard = c.m_7918_(0, 0, -1), unbreakable = c.m_7918_(-1, -1, -1), wall = c.m_7918_(0, -1, 0);
        // The three plain blocks differ only in the m_60913_ values 1, 50 and -1. The test expects
        // only the first one to break.
        level().m_7731_(soft, new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1, 1)).m_49966_(), 3);
        level().m_7731_(hard, new Block(BlockBehaviour.Properties.m_284310_().m_60913_(50, 50)).m_49966_(), 3);
        level().m_7731_(unbreakable, new Block(BlockBehaviour.Properties.m_284310_().m_60913_(-1, 1)).m_49966_(), 3);
        level().m_7731_(wall, curtain(), 3);

        // The outside-logic injector runs first to show it skips a Purple and leaves the curtain
        // for the lightweight hook.
        blow(OUTSIDE, c, purple, 1, 10);
        assertTrue(isCurtain(wall), "left to the purple hook");
        // The Purple hook cancels the host procedure and does the breaking itself.
        assertTrue(blow("jjaddon$lightweightWhenPurple", c, purple, 1, 10));
        assertTrue(level().m_46859_(soft) && level().m_46859_(wall));
        assertFalse(level().m_46859_(hard) || level().m_46859_(unbreakable));
        // BlockRange and BlockDamage are zeroed after the Purple blow, so the spent values cannot
        // drive another destruction.
        assertEquals(0.0, purple.getPersistentData().m_128459_("BlockRange"));
        assertEquals(0.0, purple.getPersistentData().m_128459_("BlockDamage"));
    }

    // Owned entities count as ranged ammo; barriers are no barriers to a fully gifted breaker without a cursed tool.
    @Test
    void ownedProjectilesAndGiftedBreakers() {
        ServerPlayer p = DomainTestSupport.player("mx5ammo");
        EntityType<?> type = JujutsucraftModEntities.BLUE.get();
        Entity blue = type.m_20615_(level());
        // The forge ranged_ammo entity tag. The redirect replaces the host's tag test and answers
        // for the entity passed as the last argument.
        TagKey<EntityType<?>> ammo = TagKey.m_203882_(Registries.f_256939_, ResourceLocation.fromNamespaceAndPath("forge", "ranged_ammo"));
        String isAmmo = "jjaddon$useOwnerForRangedAmmoCheck";
        double x = p.m_20185_(), y = p.m_20186_(), z = p.m_20189_();
        // Without OWNER_UUID the Blue is not counted as ranged ammo. Once its owner's UUID is
        // stored, the next call counts it.
        assertEquals(false, TestSupport.invoke(MIXIN, isAmmo, type, ammo, level(), x, y, z, blue));
        blue.getPersistentData().m_128359_("OWNER_UUID", p.m_20148_().toString());
        assertEquals(true, TestSupport.invoke(MIXIN, isAmmo, type, ammo, level(), x, y, z, blue));

        TagKey<Block> barrier = TagKey.m_203882_(Registries.f_256747_, ResourceLocation.fromNamespaceAndPath("jujutsucraft", "barrier"));
        // addTag attaches the barrier tag to this block, so the state passed to the barrier check
        // carries it.
        BlockState state = new Block(BlockBehaviour.Properties.m_284310_()).addTag(barrier).m_49966_();
        String isBarrier = "jjaddon$denyBarrierBreakWithoutCursePowerTag";
        // For an ungifted player the barrier check answers true, so the barrier still stops the
        // break. Once the player is gifted without a cursed tool, it answers false.
        assertEquals(true, TestSupport.invoke(MIXIN, isBarrier, state, barrier, level(), x, y, z, p));
        gifted(p);
        assertEquals(false, TestSupport.invoke(MIXIN, isBarrier, state, barrier, level(), x, y, z, p));
        Entity shot = projectile(type);
        shot.getPersistentData().m_128359_("OWNER_UUID", p.m_20148_().toString());
        // A projectile is judged through its owner: with the gifted player's UUID in OWNER_UUID,
        // it also gets false.
        assertEquals(false, TestSupport.invoke(MIXIN, isBarrier, state, barrier, level(), x, y, z, shot), "a projectile through its owner");
    }
}
