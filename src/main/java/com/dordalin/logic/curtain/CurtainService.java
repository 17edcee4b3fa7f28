package com.dordalin.logic.curtain;

import com.dordalin.block.entity.CurtainBlockEntity;
import com.dordalin.init.DordaLinModBlocks;
import com.dordalin.init.DordaLinModMobEffects;
import com.dordalin.util.PlayerPersistentData;
import com.mojang.logging.LogUtils;

import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Static utility service for Curtain logic.
 */
public final class CurtainService {

    private static final Logger LOGGER = LogUtils.getLogger();

    private CurtainService() {}

    // Constants
    public static final double CURTAIN_BASE_COST = 100.0; 
    /**
     * Multiplied by the target radius; radius 20 gives a base cost of 100 before discounts.
     */
    public static final double COST_PER_RADIUS = 5.0; 
    /**
     * Only this floor is checked before deploying; the computed cost itself is not compared with
     * the current energy.
     */
    public static final double MIN_CE_REQUIRED = 10.0; 
    /**
     * Applied once per amplifier step plus one: amplifier 0 gives ×0.1, amplifier 1 gives ×0.01.
     */
    public static final double SIX_EYES_COST_MULTIPLIER = 0.1; 
    
    // Animation Constants
    public static final int DEPLOY_TICKS = 60; 
    public static final int REMOVE_TICKS = 20; 

    /**
     * Checks if a player can deploy the Curtain domain.
     */
    public static boolean canDeploy(Player player, Level level) {
        if (player == null || level == null) return false;
        
        // Check if curtain is already active
        CurtainSavedData data = CurtainSavedData.get(level);
        // The per-level record holds one curtain, so any active curtain refuses a new deploy.
        if (data.isActive()) {
            return false; // A curtain is already active in this level
        }

        double ce = getCursedEnergy(player);
        return ce >= MIN_CE_REQUIRED;
    }

    /**
     * Deploys the Curtain domain.
     */
    public static boolean deploy(Player player, Level level) {
        if (!canDeploy(player, level)) {
            return false;
        }

        // 1. Determine target radius from the player's persistent data
        double targetRadius = PlayerPersistentData.getCurtainRadius(player);

        // 2. Calculate Cost
        double cost = targetRadius * COST_PER_RADIUS;

        // 3. Apply Six Eyes Discount
        if (player.m_21023_(JujutsucraftModMobEffects.SIX_EYES.get())) {
            int amplifier = player.m_21124_(JujutsucraftModMobEffects.SIX_EYES.get()).m_19564_();
            // Radius 20 with amplifier 0: 100 × 0.1 = 10.
            cost *= Math.pow(SIX_EYES_COST_MULTIPLIER, amplifier + 1);
        }

        // 3b. Apply Curse Efficiency Modifier
        double efficiency = PlayerPersistentData.getCeEfficiency(player);
        // Efficiency 2 halves the cost; zero or negative efficiency leaves the cost unchanged
        // rather than dividing by zero.
        if (efficiency > 0) {
            cost = cost / efficiency;
        }

        // 4. Deduct Cursed Energy
        if (!deductCursedEnergy(player, cost)) {
            // Energy is deducted before any curtain state is written, so a failed deduction leaves
            // no record behind.
            return false;
        }

        // 5. Initialize curtain data
        BlockPos center = player.m_20183_();
        // A fresh ID per deployment lets removal and break checks tell this curtain's blocks from
        // those of earlier curtains.
        UUID curtainId = UUID.randomUUID();
        CurtainSavedData data = CurtainSavedData.get(level);
        data.setCurtainId(curtainId);
        data.setCasterUuid(player.m_20148_());
        data.setCenterPos(center);
        data.setRadius(targetRadius); 
        // Stored as an offset from the centre, the same relative form generateShellLayer takes;
        // radius 12.7 starts at layer 12.
        data.setCurrentY((int) targetRadius); // Start at top
        data.setActive(true);
        data.resetBreakCounter();
        
        // Invert break logic if Sneaking (Shift)
        data.setBreakInverted(player.m_6144_());

        // 6. Wipe conflicting effects
        MobEffect domainEffect = JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
        if (domainEffect != null && player.m_21023_(domainEffect)) {
            player.m_21195_(domainEffect);
        }

        // 7. Apply Curtain Effect
        MobEffect curtainEffect = DordaLinModMobEffects.CURTAIN.get();
        if (curtainEffect != null) {
            // A duration of -1 keeps the effect until it is removed.
            player.m_7292_(new MobEffectInstance(curtainEffect, -1, 0, false, false, false));
        }

        return true;
    }

    /**
     * Generates only the "Shell" (surface) of the sphere. 
     * Replaces existing blocks with CurtainBlocks (Passable).
     */
    public static void generateShellLayer(Level level, BlockPos center, double radius, int yLayer, UUID casterUuid, UUID curtainId) {
        if (!(level instanceof ServerLevel serverLevel)) return;

        // Calculate projection of sphere onto this Y plane
        int r = (int) Math.round(radius);
        // yLayer is an offset from the centre, not an absolute Y.
        int dy = yLayer; // Passed as relative offset

        // Optimization: Quick exit if layer is out of sphere bounds
        if (dy < -r - 5 || dy > r + 5) return;

        // Shell band: squared distance in [(radius−1)², (radius+0.5)²). For radius 10 that is [81,
        // 110.25), about 1.5 blocks thick, so the surface has no gaps between layers.
        double rMinSq = (radius - 1.0) * (radius - 1.0);
        double rMaxSq = (radius + 0.5) * (radius + 0.5);
        
        // Scan XZ grid
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                double distSq = (double) dx * dx + (double) dy * dy + (double) dz * dz;

                // Check if on the shell (between inner and outer 'thickness')
                if (distSq >= rMinSq && distSq < rMaxSq) {
                    BlockPos pos = center.m_7918_(dx, dy, dz);
                    BlockState currentState = level.m_8055_(pos);

                    // 1. Skip solid blocks; only non-solid positions are replaced
                    if (currentState.m_280555_()) continue;

                    // 2. CACHE: Store original block ID
                    String originalBlockId = ForgeRegistries.BLOCKS.getKey(currentState.m_60734_()).toString();

                    // 3. REPLACE: Lay down the Curtain Block
                    level.m_46597_(pos, DordaLinModBlocks.CURTAIN_BLOCK.get().m_49966_());

                    // 4. METADATA: Set owner, original block, AND CURTAIN ID
                    BlockEntity be = level.m_7702_(pos);
                    if (be instanceof CurtainBlockEntity curtainBe) {
                        curtainBe.setCasterUuid(casterUuid);
                        curtainBe.setOriginalBlock(originalBlockId);
                        curtainBe.setCurtainId(curtainId); 
                    }
                }
            }
        }
    }

    /**
     * Restores all blocks within the curtain's area.
     * SAFE: Checks ID before restoring overlapped curtains.
     * ROBUST: Sweeps the entire bounding box to catch orphaned blocks (ghost curtains).
     */
    public static void removeCurtain(Level level) {
        if (!(level instanceof ServerLevel serverLevel)) return;

        CurtainSavedData data = CurtainSavedData.get(level);
        if (!data.isActive() || data.getCenterPos() == null) return;

        BlockPos center = data.getCenterPos();
        double radius = data.getRadius();
        UUID curtainId = data.getCurtainId();

        // One extra block of margin covers the shell band, which reaches radius + 0.5; radius 10.6
        // scans −12..12 on each axis.
        int r = (int) Math.round(radius) + 1;

        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos pos = center.m_7918_(dx, dy, dz);
                    
                    if (level.m_8055_(pos).m_60713_(DordaLinModBlocks.CURTAIN_BLOCK.get())) {
                        BlockEntity be = level.m_7702_(pos);
                        if (be instanceof CurtainBlockEntity curtainBe) {
                            // Check ID match OR Caster match (fallback)
                            boolean matchesId = curtainId != null && curtainId.equals(curtainBe.getCurtainId());
                            // The caster fallback also restores blocks from other curtains by the
                            // same caster that lie inside the scanned box.
                            boolean matchesCaster = data.getCasterUuid() != null && data.getCasterUuid().equals(curtainBe.getCasterUuid());
                            
                            if (matchesId || matchesCaster) {
                                String original = curtainBe.getOriginalBlock();
                                restoreBlock(serverLevel, pos, original);
                            }
                        }
                    }
                }
            }
        }
        // Cleared only after the sweep, since the sweep reads the centre, radius and IDs from this
        // record.
        data.clear();
    }
    
    /**
     * Restores a single curtain block to its original state.
     */
    public static void restoreCurtainBlock(ServerLevel level, BlockPos pos, CurtainBlockEntity curtainBe) {
        if (level == null || pos == null || curtainBe == null) return;
        String original = curtainBe.getOriginalBlock();
        restoreBlock(level, pos, original);
        
        // Safety: If it's still our block or barrier, force air
        if (level.m_8055_(pos).m_60713_(DordaLinModBlocks.CURTAIN_BLOCK.get()) || 
            level.m_8055_(pos).m_204336_(BlockTags.create(ResourceLocation.fromNamespaceAndPath("jujutsucraft", "barrier")))) {
                // If the stored original was itself a curtain or barrier block, restoring puts one
                // back; air is forced instead.
                level.m_46597_(pos, Blocks.f_50016_.m_49966_());
        }
    }
    
    /**
     * Helper to restore a block from string ID.
     */
    private static void restoreBlock(ServerLevel level, BlockPos pos, String blockId) {
        // A null or empty stored ID restores air.
        if (blockId == null || blockId.isEmpty()) blockId = "minecraft:air";
        try {
            ResourceLocation loc = ResourceLocation.m_135820_(blockId);
            if (loc == null) loc = ResourceLocation.fromNamespaceAndPath("minecraft", "air");
            
            Block block = ForgeRegistries.BLOCKS.getValue(loc);
            // An air result for a non-air ID is logged as unresolved before air is placed.
            if (block == Blocks.f_50016_ && !blockId.equals("minecraft:air")) {
                LOGGER.warn("Could not resolve block ID: {}, defaulting to AIR", blockId);
            }
            level.m_46597_(pos, block.m_49966_());
        } catch (Exception e) {
            LOGGER.error("Failed to restore block at {}: {}", pos, blockId, e);
            // Any parse or placement failure still clears the position to air.
            level.m_46597_(pos, Blocks.f_50016_.m_49966_());
        }
    }

    /**
     * Gets the player's current Cursed Energy from capability.
     */
    public static double getCursedEnergy(Player player) {
        try {
            JujutsucraftModVariables.PlayerVariables vars = player.getCapability(
                JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
            return vars.PlayerCursePower;
        } catch (Throwable e) {
            LOGGER.error("Failed to get cursed energy for player {}", player.m_7755_().getString(), e);
            return 0;
        }
    }

    /**
     * Deducts Cursed Energy from the player.
     */
    private static boolean deductCursedEnergy(Player player, double amount) {
        try {
            player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(capability -> {
                    JujutsucraftModVariables.PlayerVariables vars = 
                        (JujutsucraftModVariables.PlayerVariables) capability;
                    // Energy is clamped at zero, so a cost larger than the balance empties it
                    // instead of going negative.
                    vars.PlayerCursePower = Math.max(0, vars.PlayerCursePower - amount);
                    vars.syncPlayerVariables(player);
                });
            return true;
        } catch (Throwable e) {
            LOGGER.error("Failed to deduct cursed energy for player {}", player.m_7755_().getString(), e);
            return false;
        }
    }

    // Break Logic Helpers

    /**
     * Checks if a curtain block should block break attempts.
     * Logic: if breaker is inside and !inverted -> block break.
     * If breaker is inside and inverted -> allow.
     */
    public static boolean shouldBlockCurtainBreak(Level level, Entity breaker, CurtainBlockEntity be) {
        if (level == null || breaker == null || be == null) return false;

        CurtainSavedData data = CurtainSavedData.get(level);
        // Only the single curtain record of this level is consulted.
        if (!data.isActive()) return false;
        
        if (data.getCenterPos() == null) return false;

        // Robust Match: Check ID or Caster
        try {
            // The curtain ID is compared when both sides have one; otherwise the caster is
            // compared. If neither pair is complete, the block counts as belonging to this
            // curtain.
            if (data.getCurtainId() != null && be.getCurtainId() != null) {
                if (!data.getCurtainId().equals(be.getCurtainId())) {
                    return false;
                }
            } else if (data.getCasterUuid() != null && be.getCasterUuid() != null) {
                if (!data.getCasterUuid().equals(be.getCasterUuid())) {
                    return false;
                }
            }
        } catch (Throwable e) {
            // Ignore match errors
        }

        // Entities carrying OWNER_UUID are judged by their owner's position; when no owner entity
        // is found, the breaker's own position is used.
        Entity reference = resolveOwnerEntity(level, breaker);
        if (reference == null) reference = breaker;

        BlockPos center = data.getCenterPos();
        double radius = Math.max(0, data.getRadius());
        if (radius <= 0) return false;

        // Distance is measured to the centre of the centre block, hence the +0.5 offsets.
        double dx = reference.m_20185_() - (center.m_123341_() + 0.5);
        double dy = reference.m_20186_() - (center.m_123342_() + 0.5);
        double dz = reference.m_20189_() - (center.m_123343_() + 0.5);

        boolean inside = dx * dx + dy * dy + dz * dz <= (radius * radius);
        boolean inverted = data.isBreakInverted();

        // Inside and not inverted blocks the break; outside and inverted also blocks it; the other
        // two cases allow it.
        return inside ^ inverted;
    }

    private static Entity resolveOwnerEntity(Level level, Entity entity) {
        if (entity == null || level == null) return null;
        try {
            // Two stored forms are accepted: the first branch reads OWNER_UUID with m_128342_,
            // otherwise it is parsed from a string, and a malformed string resolves to no owner.
            if (entity.getPersistentData().m_128403_("OWNER_UUID")) {
                if (!(level instanceof ServerLevel serverLevel)) return null;
                UUID uuid = entity.getPersistentData().m_128342_("OWNER_UUID");
                return uuid != null ? serverLevel.m_8791_(uuid) : null;
            }
            if (!entity.getPersistentData().m_128441_("OWNER_UUID")) return null;
            String raw = entity.getPersistentData().m_128461_("OWNER_UUID");
            if (raw == null || raw.isEmpty()) return null;
            if (!(level instanceof ServerLevel serverLevel)) return null;
            try {
                UUID uuid = UUID.fromString(raw);
                return uuid != null ? serverLevel.m_8791_(uuid) : null;
            } catch (IllegalArgumentException ex) {
                return null;
            }
        } catch (Throwable e) {
            return null;
        }
    }
}
