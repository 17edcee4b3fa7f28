/*
 * Holds per-thread slots recording which entity started a given procedure, plus two flags, so code
 * deeper in the same call can read them without extra parameters. Each slot is a plain
 * ThreadLocal, so a value stays on that thread until it is set or removed again.
 */
package com.dordalin.util;

import net.minecraft.world.entity.Entity;

public final class CallerContext {

    private CallerContext() {
    }

    // KeyReverse 発動者
    public static final ThreadLocal<Entity> KEYREVERSE_CURRENT = new ThreadLocal<>();

    // KeyReverse 自動RCT発動か
    public static final ThreadLocal<Boolean> KEYREVERSE_FROM_AUTO_RCT = new ThreadLocal<>();

    // RCT 発動者
    public static final ThreadLocal<Entity> RCT_CURRENT = new ThreadLocal<>();

    // Player Physical 起動者
    public static final ThreadLocal<Entity> PLAYER_PHYSICAL_CURRENT = new ThreadLocal<>();

    // Domain Create Barrier 起動者
    public static final ThreadLocal<Entity> DOMAIN_CREATE_BARRIER_CURRENT = new ThreadLocal<>();

    // ゾーンのチャージ調整を無効化するか
    public static final ThreadLocal<Boolean> DISABLE_ZONE_CHARGE_ADJUST = new ThreadLocal<>();

    // 現在コンテキストの "値を保存したいエンティティ"
    public static final ThreadLocal<Entity> PERSISTENT_DATA_ENTITY = new ThreadLocal<>();
}
