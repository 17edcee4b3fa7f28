/*
 * Runs the life of one curtain per level. deploy charges the caster's cursed energy and writes the
 * curtain's id, caster, center, radius and flags into CurtainSavedData, and every other method
 * reads that shared state. The sphere shell is built one y layer per generateShellLayer call,
 * while tickDeferredFill retries shell cells that could not be filled yet once a block of the same
 * curtain touches them. Each placed curtain block keeps the replaced block's id, the caster and
 * the curtain id in its block entity; removeCurtain and restoreCurtainBlock use these to put the
 * world back, and removeCurtain then clears the saved data. shouldRemoveCurtainEffect and
 * shouldBlockCurtainBreak read the same saved state to judge shell damage and whether a break is
 * cancelled.
 */
package com.dordalin.world.curtain;

import com.dordalin.block.entity.CurtainBlockEntity;
import com.dordalin.system.init.DordaLinModBlocks;
import com.dordalin.system.util.PlayerPersistentData;
import com.mojang.logging.LogUtils;

import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

public final class CurtainService {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    // 1. 상수 설정
    public static final double CURTAIN_BASE_COST = 100.0;
    /**
     * deploy charges this per block of the stored radius, so a radius of 20 costs 100.
     */
    public static final double COST_PER_RADIUS = 5.0;
    /**
     * canDeploy checks this floor before the radius cost, so even a radius of 1 (cost 5) needs at
     * least 10.
     */
    public static final double MIN_CE_REQUIRED = 10.0;
    public static final int DEPLOY_TICKS = 60;
    public static final int REMOVE_TICKS = 20;
    // 고스트 셀(설치 불가능한 블록) 채우기 시도 전 대기 틱
    public static final int DEFERRED_FILL_DELAY_TICKS = 5;
    private CurtainService() {}

    /**
     * 텐트(Curtain)를 배치할 수 있는지 확인합니다.
     * @param player 시전자
     * @param level 월드
     * @return 배치 가능 여부
     */
    // 2. 배치 가능성 확인
    public static boolean canDeploy(Player player, Level level) {
        if (player == null || level == null) {
            return false;
        }

        // 이미 설치된 텐트가 있는지 확인
        CurtainSavedData data = CurtainSavedData.get(level);
        // This refuses whenever any curtain is already active in this level, since only one is saved.
        if (data.isActive()) {
            return false; // 이미 텐트가 존재함
        }

        // 최소한의 CE 보유 여부 확인 (10 CE 이상)
        if (getCursedEnergy(player) < MIN_CE_REQUIRED) {
            return false;
        }

        return true;
    }

    /**
     * 텐트를 배치합니다.
     * @param player 시전자
     * @param level 월드
     * @return 배치 성공 여부
     */
    // 3. 배치 로직
    public static boolean deploy(Player player, Level level) {
        if (!canDeploy(player, level)) {
            return false;
        }
        // The radius comes from the caster's persistent data, not from an argument; canDeploy only
        // checked the fixed minimum, so the scaled cost is checked here.
        double targetRadius = PlayerPersistentData.getCurtainRadius(player);
        double cost = COST_PER_RADIUS * targetRadius;
        if (getCursedEnergy(player) < cost) {
            return false;
        }

        // deductCursedEnergy reports true unless an exception is thrown, so a missing capability
        // passes here without any energy being taken.
        if (!deductCursedEnergy(player, cost)) {
            return false;
        }

        // The center is fixed at deploy; every later scan works in offsets from it.
        BlockPos center = player.m_20183_();
        // A fresh id for each deployment lets restore and break checks tell this curtain's blocks
        // apart from ones left by another curtain.
        UUID curtainId = UUID.randomUUID();

        // SavedData 초기화
        CurtainSavedData data = CurtainSavedData.get(level);
        data.setCurtainId(curtainId);
        data.setCasterUuid(player.m_20148_());
        data.setCenterPos(center);
        data.setRadius(targetRadius); 
        // 저장된 반경을 시작 Y 레이어로 사용
        data.setCurrentY((int)targetRadius); 
        data.setActive(true);
        data.setCurtainEffectActivated(false);
        data.resetBreakCounter();

        // The value of m_6144_() at deploy time is kept; shouldBlockCurtainBreak XORs it with its
        // inside test.
        data.setBreakInverted(player.m_6144_());

        // 영역 전개가 켜져있다면 강제로 끄기
        MobEffect domainEffect = JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
        if (domainEffect != null && player.m_21023_(domainEffect)) {
            player.m_21195_(domainEffect);
        }

        return true;
    }

    /**
     * 특정 Y 레벨에 구체 껍질(Shell)을 생성합니다.
     */
    public static void generateShellLayer(Level level, BlockPos center, double radius, int yLayer, UUID casterUuid, UUID curtainId) {
        // Only server levels are edited; on any other level the call does nothing.
        if (!(level instanceof ServerLevel)) return;
        
        CurtainSavedData data = CurtainSavedData.get(level);

        // 텐트의 중심 좌표를 기준으로 계산된 yLayer가
        // 구의 반경(radius)을 벗어나면 건축을 즉시 중단합니다.
        int r = (int) Math.round(radius);
        // Layers more than five past the rounded radius are rejected, so radius 10 accepts yLayer
        // from -15 to 15; cells in that band but off the shell then fail the distance test.
        if (yLayer < -r - 5 || yLayer > r + 5) {
            // 텐트 Y좌표 자체가 이상하거나 반경에 비해 너무 위/아래일 경우
            return; 
        }

        // 구의 방정식
        double rMinSq = (radius - 1.0) * (radius - 1.0);
        // The shell band is distance in [radius-1, radius+0.5): radius 10 gives squares from 81 up
        // to under 110.25, so at yLayer 0 with dz 0 the cells at dx 9 (81) and dx 10 (100) are
        // kept and dx 8 (64) is skipped. isShellCoordinate holds the same bounds for the other
        // scans, and both must stay equal so that queuing and counting match what is built.
        double rMaxSq = (radius + 0.5) * (radius + 0.5); 

        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                double distSq = (double)dx * dx + (double)yLayer * yLayer + (double)dz * dz;

                if (distSq < rMinSq || distSq >= rMaxSq) {
                    continue;
                }

                BlockPos pos = center.m_7918_(dx, yLayer, dz);
                BlockState currentState = level.m_8055_(pos);

                // The packed long is the key used by the deferred queue and its counters.
                long posLong = pos.m_121878_();

                if (currentState.m_60713_(DordaLinModBlocks.CURTAIN_BLOCK.get())) {
                    // The cell is already filled, so any stale queue entry is dropped.
                    data.removeDeferredFillPos(posLong);
                    continue;
                }

                // 설치 가능한 블록(Air, Water 등)인 경우에만 배치
                if (isCurtainPlaceable(currentState)) {
                    placeCurtainBlock(level, pos, currentState, casterUuid, curtainId);
                    data.removeDeferredFillPos(posLong);
                } else {
                    // 고스트 셀을 지연 큐에 기록
                    data.trackDeferredFillPos(pos);
                    data.resetDeferredFillCounter(posLong);
                }
            }
        }
    }

    /**
     * Each call first rescans the whole shell to queue every cell not holding a curtain block,
     * then walks the queue. A cell is filled only after it has been placeable and next to a block
     * of this same curtain on DEFERRED_FILL_DELAY_TICKS consecutive calls, so filling spreads from
     * existing curtain blocks rather than starting isolated cells.
     */
    public static void tickDeferredFill(Level level, CurtainSavedData data) {
        if (level == null || data == null || !data.isActive() || data.getCenterPos() == null) {
            return;
        }

        UUID curtainId = data.getCurtainId();
        UUID casterUuid = data.getCasterUuid();
        
        // 아직 채워지지 않은 셸 구역 스캔 및 큐 등록
        collectMissingShellPositions(level, data);

        for (long posLong : data.getDeferredFillPositions()) {
            BlockPos pos = BlockPos.m_122022_(posLong);
            BlockState currentState = level.m_8055_(pos);
            
            // 이미 커튼 블록이 채워져 있으면 지연 큐에서 제거
            if (currentState.m_60713_(DordaLinModBlocks.CURTAIN_BLOCK.get())) {
                data.removeDeferredFillPos(posLong);
                continue;
            }

            boolean placeableNow = isCurtainPlaceable(currentState);
            // Same curtain means a matching curtain id, or a matching caster when ids are missing,
            // as isSameCurtain decides.
            boolean hasAdjacentCurtain = hasAdjacentCurtainBlock(level, pos, curtainId, casterUuid);

            // 설치 조건 충족 및 타이머 처리
            if (placeableNow && hasAdjacentCurtain) {
                // Long key를 사용하는 카운터 갱신
                int nextCounter = data.getDeferredFillCounter(posLong) + 1;
                
                // From a reset counter of 0, calls store 1 through 4 and the fifth consecutive
                // qualifying call reaches 5 and places the block.
                if (nextCounter >= DEFERRED_FILL_DELAY_TICKS) {
                    placeCurtainBlock(level, pos, currentState, casterUuid, curtainId);
                    data.removeDeferredFillPos(posLong);
                } else {
                    data.setDeferredFillCounter(posLong, nextCounter);
                }
                continue;
            }

            // 조건 미충족 시 카운터 리셋
            data.resetDeferredFillCounter(posLong);
        }
    }

    /**
     * 텐트 블록이 너무 많이 부서졌는지 확인합니다.
     * @return 설치 가능한 빈 셸 칸 수가 설치된 커튼 블록 수의 1/10 이상이면 true (효과 해제 필요), 아니면 false
     */
    public static boolean shouldRemoveCurtainEffect(Level level, CurtainSavedData data) {
        // Without an active curtain this never asks for removal.
        if (level == null || data == null || !data.isActive() || data.getCenterPos() == null) {
            return false;
        }

        ShellIntegrity shellIntegrity = countShellIntegrity(level, data);
        return shouldRemoveCurtainEffect(shellIntegrity.placeableShellCount(), shellIntegrity.placedCurtainBlockCount());
    }

    static boolean shouldRemoveCurtainEffect(int placeableShellCount, int placedCurtainBlockCount) {
        // True when empty placeable cells are at least a tenth of the placed blocks: 100 placed
        // with 10 gaps gives 100 >= 100, true; 9 gaps gives 90, false. Multiplying as long keeps
        // large counts from overflowing int, and with both counts zero the result is true.
        return (placeableShellCount * 10L) >= placedCurtainBlockCount;
    }
    
    /**
     * 텐트를 해제하고 블록들을 원래대로 복구합니다.
     * @param level 월드
     */
    // 4. 해제 및 복구 로직
    public static void removeCurtain(Level level) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        CurtainSavedData data = CurtainSavedData.get(level);
        if (!data.isActive() || data.getCenterPos() == null) {
            return;
        }

        BlockPos center = data.getCenterPos();
        double radius = data.getRadius();
        UUID curtainId = data.getCurtainId();
        // The scan covers a cube one block wider than the rounded radius, so radius 10 gives r =
        // 11 and 23^3 = 12,167 positions.
        int r = (int) Math.round(radius) + 1; // 여유 있게 스캔

        // 범위 내의 블록을 스캔하며 복구
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos pos = center.m_7918_(dx, dy, dz);
                    BlockState state = level.m_8055_(pos);

                    if (state.m_60713_(DordaLinModBlocks.CURTAIN_BLOCK.get())) {
                        BlockEntity be = level.m_7702_(pos);
                        if (be instanceof CurtainBlockEntity curtainBe) {
                            // 1) 현재 지정된 Curtain ID와 일치하거나
                            boolean matchesId = curtainId != null && curtainId.equals(curtainBe.getCurtainId());
                            // 2) caster가 일치하는 경우 복구
                            boolean matchesCaster = data.getCasterUuid() != null
                                    && data.getCasterUuid().equals(curtainBe.getCasterUuid());

                            // Either match is enough, so curtain blocks left by another curtain of
                            // the same caster are restored too; curtain blocks without a
                            // CurtainBlockEntity are left in place.
                            if (matchesId || matchesCaster) {
                                String original = curtainBe.getOriginalBlock();
                                restoreBlock(serverLevel, pos, original);
                            }
                        }
                    }
                }
            }
        }

        // 데이터 초기화
        data.clear();
    }

    /**
     * 개별 텐트 블록을 원래 블록으로 복구합니다.
     * 
     * @param level 월드
     * @param pos 블록 위치
     * @param curtainBe 텐트 블록 엔티티
     */
    public static void restoreCurtainBlock(ServerLevel level, BlockPos pos, CurtainBlockEntity curtainBe) {
        if (level == null || pos == null || curtainBe == null) {
            return;
        }
        
        // The cell is restored from the id recorded in the block entity, then cleared to air if it
        // is still a curtain block or falls in the jujutsucraft barrier tag, so a single broken
        // cell never leaves curtain behind.
        String original = curtainBe.getOriginalBlock();
        restoreBlock(level, pos, original);

        // 복구 후에도 커튼/배리어 블록이 남아 있으면 공기로 제거
        if (level.m_8055_(pos).m_60713_(DordaLinModBlocks.CURTAIN_BLOCK.get())
                || level.m_8055_(pos).m_204336_(BlockTags.create(ResourceLocation.fromNamespaceAndPath("jujutsucraft", "barrier")))
        ) {
            level.m_46597_(pos, Blocks.f_50016_.m_49966_());
        }
    }
    
    // 헬퍼 메서드
    private static void restoreBlock(ServerLevel level, BlockPos pos, String blockId) {
        // A null or empty id falls back to air.
        if (blockId == null || blockId.isEmpty()) {
            blockId = "minecraft:air";
        }

        try {
            ResourceLocation loc = ResourceLocation.m_135820_(blockId);
            // If m_135820_ yields null for an id it cannot parse, air is used instead.
            if (loc == null) {
                loc = ResourceLocation.fromNamespaceAndPath("minecraft", "air");
            }

            Block block = ForgeRegistries.BLOCKS.getValue(loc);
            // A lookup that comes back as air for a non-air id is logged, and air is still placed.
            if (block == Blocks.f_50016_ && !blockId.equals("minecraft:air")) {
                LOGGER.warn("Could not resolve block ID: {}, defaulting to AIR", blockId);
            }
            // Only the block id was recorded, so the state placed is m_49966_ of the looked-up
            // block; no properties of the replaced state come back.
            level.m_46597_(pos, block.m_49966_());
        } catch (Exception ex) {
            // Any failure still sets the position to air so no curtain block stays there.
            LOGGER.error("Failed to restore block at {}: {}", pos, blockId, ex);
            level.m_46597_(pos, Blocks.f_50016_.m_49966_());
        }
    }

    /**
     * 설치 가능한 상태인지 체크
     */
    private static boolean isCurtainPlaceable(BlockState state) {
        // Curtain blocks and states for which m_280555_ is true are not placeable; any other
        // state, such as the air and water the comments name, is.
        return state != null && !state.m_60713_(DordaLinModBlocks.CURTAIN_BLOCK.get()) && !state.m_280555_();
    }

    /**
     * 커튼 블록을 실제로 설치합니다.
     */
    private static void placeCurtainBlock(Level level, BlockPos pos, BlockState originalState, UUID casterUuid, UUID curtainId) {
        // The id is read from the state that was passed in; a block with no registry key is
        // recorded as air.
        ResourceLocation originalBlockKey = ForgeRegistries.BLOCKS.getKey(originalState.m_60734_());
        String originalBlockId = originalBlockKey != null ? originalBlockKey.toString() : "minecraft:air";

        // The block entity exists only after the curtain block is set, so it is fetched afterwards
        // and given the caster, original id and curtain id.
        level.m_46597_(pos, DordaLinModBlocks.CURTAIN_BLOCK.get().m_49966_());

        BlockEntity be = level.m_7702_(pos);
        if (be instanceof CurtainBlockEntity curtainBe) {
            curtainBe.setCasterUuid(casterUuid);
            curtainBe.setOriginalBlock(originalBlockId);
            curtainBe.setCurtainId(curtainId);
        }
    }

    /**
     * 주변 6개 방향 중 하나라도 같은 텐트의 블록이 있는지 확인합니다.
     */
    private static boolean hasAdjacentCurtainBlock(Level level, BlockPos pos, UUID curtainId, UUID casterUuid) {
        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = pos.m_121945_(direction);
            BlockState neighborState = level.m_8055_(neighborPos);

            if (neighborState.m_60713_(DordaLinModBlocks.CURTAIN_BLOCK.get())) {
                BlockEntity be = level.m_7702_(neighborPos);
                if (be instanceof CurtainBlockEntity curtainBe && isSameCurtain(curtainBe, curtainId, casterUuid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * CurtainBlockEntity가 현재 진행 중인 커튼과 동일한지 ID 기준으로 판별합니다.
     */
    private static boolean isSameCurtain(CurtainBlockEntity curtainBe, UUID curtainId, UUID casterUuid) {
        if (curtainBe == null) {
            return false;
        }
        UUID beCurtainId = curtainBe.getCurtainId();
        // The curtain id decides whenever both sides have one, so a block of another curtain by
        // the same caster does not match. Without ids the casters are compared, and if neither
        // pair is complete it matches only when the expected id and caster are both null.
        if (curtainId != null && beCurtainId != null) {
            return curtainId.equals(beCurtainId);
        }

        // 예외적으로 curtainId가 없다면 caster 기반으로만 허용
        UUID beCasterUuid = curtainBe.getCasterUuid();
        if (casterUuid != null && beCasterUuid != null) {
            return casterUuid.equals(beCasterUuid);
        }

        return curtainId == null && casterUuid == null;
    }

    /**
     * 아직 채워지지 않은 셸 구역을 스캔하여 지연 큐에 등록합니다.
     */
    private static void collectMissingShellPositions(Level level, CurtainSavedData data) {
        BlockPos center = data.getCenterPos();
        double radius = data.getRadius();

        // A missing center or a non-positive radius queues nothing.
        if (center == null || radius <= 0.0) {
            return;
        }

        int r = (int) Math.round(radius);
        double rMinSq = (radius - 1.0) * (radius - 1.0);
        double rMaxSq = (radius + 0.5) * (radius + 0.5);

        // The whole cube is walked on every call, so the work grows with the cube of the radius;
        // solid shell cells are queued as well.
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    double distSq = (double) dx * dx + (double) dy * dy + (double) dz * dz;
                    if (!isShellCoordinate(distSq, rMinSq, rMaxSq)) {
                        continue;
                    }

                    BlockPos pos = center.m_7918_(dx, dy, dz);
                    BlockState state = level.m_8055_(pos);

                    if (state.m_60713_(DordaLinModBlocks.CURTAIN_BLOCK.get())) {
                        data.removeDeferredFillPos(pos.m_121878_());
                    } else {
                        data.trackDeferredFillPos(pos);
                    }
                }
            }
        }
    }

    // --- 플레이어 CE 관련 헬퍼 ---

    public static double getCursedEnergy(Player player) {
        try {
            // PlayerCursePower is read from the capability, or from a fresh PlayerVariables when
            // the capability is absent; any throwable yields 0, which fails canDeploy's minimum.
            JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());
            return vars.PlayerCursePower;
        } catch (Throwable t) {
            LOGGER.error("Failed to get cursed energy for player {}", player.m_7755_().getString(), t);
            return 0.0;
        }
    }

    private static boolean deductCursedEnergy(Player player, double amount) {
        try {
            player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                JujutsucraftModVariables.PlayerVariables vars = capability;
                // PlayerCursePowerChange에 차감량을 반영하고 동기화
                vars.PlayerCursePowerChange -= amount;
                vars.syncPlayerVariables(player);
            });
            return true; 
        } catch (Throwable t) {
            LOGGER.error("Failed to deduct cursed energy for player {}", player.m_7755_().getString(), t);
            return false;
        }
    }

    /**
     * 텐트 블록 파괴를 차단해야 하는지 판정합니다.
     *
     * @param level 월드
     * @param breaker 파괴를 시도하는 주체
     * @param be 대상 텐트 블록 엔티티
     * @return true이면 이벤트를 취소(차단)해야 함
     */
    public static boolean shouldBlockCurtainBreak(Level level, Entity breaker, CurtainBlockEntity be) {
        if (level == null || breaker == null || be == null) {
            return false;
        }

        CurtainSavedData data = CurtainSavedData.get(level);
        if (!data.isActive() || data.getCenterPos() == null) {
            return false;
        }

        // 1) 먼저 같은 커튼 소유권을 판정합니다.
        // 블록의 커튼 ID가 현재 인식 중인 커튼과 다르면 차단하지 않습니다.
        try {
            // Ownership comes first: differing curtain ids, or differing casters when an id is
            // missing, mean the block is not this curtain's and the break is allowed. If neither
            // pair is complete, the block is treated as this curtain's.
            if (data.getCurtainId() != null && be.getCurtainId() != null) {
                if (!data.getCurtainId().equals(be.getCurtainId())) {
                    return false;
                }
            } else if (data.getCasterUuid() != null && be.getCasterUuid() != null
                    && !data.getCasterUuid().equals(be.getCasterUuid())) {
                // Fallback: curtainId가 없는 경우에는 caster가 다르면 다른 커튼으로 판단합니다.
                return false;
            }
        } catch (Throwable ignored) {
            // 비교 중 예외는 무시하고 거리 판정을 계속합니다.
        }

        // 2) 소유자가 있는 엔티티는 소유자 위치를 기준으로 판정합니다.
        Entity reference = resolveOwnerEntity(level, breaker);
        // An owned entity is judged by its owner's position; an unknown or unloaded owner falls
        // back to the breaker itself.
        if (reference == null) {
            reference = breaker;
        }

        // 파괴 주체가 커튼 범위 안에 있는지 계산
        BlockPos center = data.getCenterPos();
        // A non-positive radius never blocks a break.
        double radius = Math.max(0.0, data.getRadius());
        if (radius <= 0.0) {
            return false;
        }

        double dx = reference.m_20185_() - (center.m_123341_() + 0.5);
        double dy = reference.m_20186_() - (center.m_123342_() + 0.5);
        double dz = reference.m_20189_() - (center.m_123343_() + 0.5);
        // The distance runs from the middle of the center block to the reference entity, and a
        // distance of exactly the radius counts as inside.
        boolean inside = (dx * dx + dy * dy + dz * dz) <= (radius * radius);

        // 기본은 내부에서의 파괴를 차단하고, 반전 시 외부에서의 파괴를 차단합니다.
        boolean inverted = data.isBreakInverted();
        // With inverted false, breaks from inside are blocked and breaks from outside are allowed;
        // inverted swaps this, so inside true with inverted true gives false.
        return inside ^ inverted;
    }

    /**
     * breaker가 일반 엔티티일 수 있으므로 OWNER_UUID를 우선 해석합니다.
     */
    private static Entity resolveOwnerEntity(Level level, Entity entity) {
        if (entity == null || level == null) {
            return null;
        }

        try {
            // The UUID-typed OWNER_UUID is tried first, and its lookup result is returned as it
            // is, even when that result is null.
            if (entity.getPersistentData().m_128403_("OWNER_UUID") && level instanceof ServerLevel serverLevel) {
                UUID uuid = entity.getPersistentData().m_128342_("OWNER_UUID");
                if (uuid != null) {
                    return serverLevel.m_8791_(uuid);
                }
            }

            // Otherwise a string form is required; without it the result is null.
            if (!entity.getPersistentData().m_128441_("OWNER_UUID")) {
                return null;
            }

            String raw = entity.getPersistentData().m_128461_("OWNER_UUID");
            if (raw == null || raw.isEmpty()) {
                return null;
            }

            // On a non-server level no lookup is done and the result is null.
            if (level instanceof ServerLevel serverLevel) {
                try {
                    // A malformed string returns null instead of throwing.
                    UUID uuid = UUID.fromString(raw);
                    if (uuid == null) {
                        return null;
                    }
                    return serverLevel.m_8791_(uuid);
                } catch (IllegalArgumentException ignored) {
                    return null;
                }
            }
        } catch (Throwable ignored) {
            return null;
        }

        return null;
    }

    /**
     * Only shell cells are counted: curtain blocks as placed and placeable non-curtain cells as
     * gaps. Solid cells count as neither, so a shell running through terrain is judged only on its
     * open cells.
     */
    private static ShellIntegrity countShellIntegrity(Level level, CurtainSavedData data) {
        BlockPos center = data.getCenterPos();
        double radius = data.getRadius();

        if (center == null || radius <= 0.0) {
            return ShellIntegrity.EMPTY;
        }

        int placedCurtainBlockCount = 0;
        int placeableShellCount = 0;
        int r = (int) Math.round(radius);
        double rMinSq = (radius - 1.0) * (radius - 1.0);
        double rMaxSq = (radius + 0.5) * (radius + 0.5);

        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    double distSq = (double) dx * dx + (double) dy * dy + (double) dz * dz;
                    if (!isShellCoordinate(distSq, rMinSq, rMaxSq)) {
                        continue;
                    }

                    BlockState state = level.m_8055_(center.m_7918_(dx, dy, dz));
                    if (state.m_60713_(DordaLinModBlocks.CURTAIN_BLOCK.get())) {
                        placedCurtainBlockCount++;
                    } else if (isCurtainPlaceable(state)) {
                        placeableShellCount++;
                    }
                }
            }
        }

        return new ShellIntegrity(placeableShellCount, placedCurtainBlockCount);
    }

    private static boolean isShellCoordinate(double distSq, double rMinSq, double rMaxSq) {
        // The lower bound is inclusive and the upper exclusive, matching the inline test in
        // generateShellLayer.
        return distSq >= rMinSq && distSq < rMaxSq;
    }

    /**
     * Carries the pair of counts from countShellIntegrity to shouldRemoveCurtainEffect; EMPTY
     * stands for a curtain with no center or radius to scan.
     */
    private record ShellIntegrity(int placeableShellCount, int placedCurtainBlockCount) {
        private static final ShellIntegrity EMPTY = new ShellIntegrity(0, 0);
    }
}
