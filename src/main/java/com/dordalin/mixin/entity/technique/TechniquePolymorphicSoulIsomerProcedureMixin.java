/*
 * Charges a player three human stock for each entity that the polymorphic soul isomer technique
 * spawns, and skips any spawn the player cannot pay for. The HEAD hook seeds three thread-local
 * values: the caster, the spawn count and a blocked flag. The redirect around each
 * ServerLevel.m_7967_ call in execute reads and updates those values. The RETURN hook inspects
 * them and then removes them, and if at least one spawn was refused and none succeeded, it zeroes
 * the caster's skill and cnt1 values.
 */
package com.dordalin.mixin.entity.technique;

import com.dordalin.entity.mahito.HumanStockService;

import net.mcreator.jujutsucraft.procedures.TechniquePolymorphicSoulIsomerProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin: TechniquePolymorphicSoulIsomerProcedure
 *
 * 修改：
 * 1. 玩家施術時，每生成一個實體消耗 3 個人類庫存
 * 2. 庫存不足時不生成該實體
 * 3. 若一個都沒生成，則重置技能狀態
 */
@Mixin(value = TechniquePolymorphicSoulIsomerProcedure.class, remap = false)
public class TechniquePolymorphicSoulIsomerProcedureMixin {

    // === 常量 ===
    
    private static final int COST_PER_ENTITY = 3; // 每個實體消耗的庫存

    // === 線程局部狀態 ===

    /** 施術者 */
    private static final ThreadLocal<Entity> OWNER = new ThreadLocal<>();
    
    /** 已生成數量 */
    private static final ThreadLocal<Integer> SPAWNED = new ThreadLocal<>();
    
    /** 是否因庫存不足而被攔截 */
    private static final ThreadLocal<Boolean> BLOCKED = new ThreadLocal<>();

    // === API ===

    /**
     * 方法開始：記錄施術者並初始化狀態
     */
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$init(LevelAccessor world, Entity entity, CallbackInfo ci) {
        // Thread-locals carry state between these static hooks, which share no instance, and this
        // reset must run before the redirect so that the redirect sees this call's caster and a
        // zero count.
        OWNER.set(entity);
        SPAWNED.set(0);
        BLOCKED.set(false);
    }

    /**
     * 方法結束：如果因庫存不足而未生成任何實體，則清除技能狀態
     */
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jja$cleanup(LevelAccessor world, Entity entity, CallbackInfo ci) {
        try {
            // The reset happens only when nothing spawned at all. For example, with 7 stock, two
            // spawns pay 6 and the third is refused, so SPAWNED is 2 and the skill state is kept.
            if (Boolean.TRUE.equals(BLOCKED.get()) && Integer.valueOf(0).equals(SPAWNED.get())) {
                if (entity != null) {
                    entity.getPersistentData().m_128347_("skill", 0.0);
                    entity.getPersistentData().m_128347_("cnt1", 0.0);
                }
            }
        } finally {
            // The values are removed in finally so that even a thrown exception leaves no stale
            // caster, count or flag on this thread for the next call.
            OWNER.remove();
            SPAWNED.remove();
            BLOCKED.remove();
        }
    }

    /**
     * 攔截實體生成並扣除庫存
     *
     * 玩家施術時先扣除庫存，不足則不生成實體並回傳 false；
     * 否則計數並正常呼叫 m_7967_。
     */
    @Redirect(
        method = "execute",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerLevel;m_7967_(Lnet/minecraft/world/entity/Entity;)Z"
        ),
        remap = false
    )
    private static boolean jja$consumeHumanStock(ServerLevel level, Entity spawned) {
        Entity owner = OWNER.get();
        
        // Non-player casters skip payment and always spawn. For players, consumeUpTo is called
        // only when m_7500_() is true or the counted stock is at least 3; otherwise consumed is 0
        // and the spawn is refused.
        if (owner instanceof Player player) {
            // 嘗試消耗 3 個庫存；不足 3 個時一個也不消耗
            int consumed = player.m_7500_() || HumanStockService.countHumanStock(player) >= COST_PER_ENTITY
                ? HumanStockService.consumeUpTo(player, COST_PER_ENTITY)
                : 0;
            
            // 庫存不足：標記 BLOCKED，不生成此實體
            if (consumed < COST_PER_ENTITY) {
                BLOCKED.set(true);
                // Returning false reports the spawn as failed without ever adding the entity to
                // the level.
                return false;
            }
        }
        
        // 庫存充足，正常生成實體
        SPAWNED.set((SPAWNED.get() == null ? 0 : SPAWNED.get()) + 1);
        // The count rises before m_7967_ runs, so it records paid spawns whatever this call
        // returns.
        return level.m_7967_(spawned);
    }
}
