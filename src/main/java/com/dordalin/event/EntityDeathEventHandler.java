/*
 * Hands out extra items when certain jujutsucraft entities die, and runs after all other death
 * handlers. Each death is filtered to the jujutsucraft namespace, and a Sukuna death is first
 * reported to the spectate service; the entity's registry path then picks one switch branch. Gojo
 * and the two Sukuna types roll a chance read from an addon game rule. The other branches drop an
 * item only when their force-loot config flag is on and isNoLootScenario finds the boolean game
 * rule off. Exceptions from this work are caught and logged rather than thrown back into the death
 * event.
 */
package com.dordalin.event;

import com.dordalin.entity.sukuna.SukunaSpectateService;
import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.system.init.DordaLinGameRules;
import com.dordalin.system.util.LootHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Spawns addon boss drops and, when mob loot is disabled, the configured forced loot.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
@SuppressWarnings("null")
public final class EntityDeathEventHandler {

    private EntityDeathEventHandler() {}

    /**
     * LOWEST priority makes this run after normal-priority handlers, so the cancel check below
     * skips deaths that another handler has undone, such as a cursed spirit that
     * GetoAbsorbOnDeathHandler cancelled and healed.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        try {
            if (event == null || event.isCanceled()) return;

            Entity entity = event.getEntity();
            if (entity == null) return;

            // An entity whose type has no registry key, or whose key namespace is not
            // jujutsucraft, gets nothing.
            ResourceLocation entKey = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
            if (entKey == null || !"jujutsucraft".equals(entKey.m_135827_())) {
                return;
            }

            String path = entKey.m_135815_();
            Level level = entity.m_9236_();

            // Notify the spectate service when Sukuna dies
            if ("sukuna".equals(path) && level instanceof ServerLevel) {
                // Sukuna is notified here and still reaches its finger drop in the switch below,
                // because a throwing spectate call is swallowed.
                try {
                    SukunaSpectateService.onSukunaEntityDeath((ServerLevel) level, entity);
                } catch (Throwable ignored) {
                    // Spectate failures are ignored.
                }
            }

            // ── Boss drops ─────────────────────────────────────────────────────────────
            switch (path) {

                // Arrow cases never fall through, so each path runs one branch at most. A failed
                // roll or spawn in the two chance branches is swallowed locally.
                case "gojo_satoru" -> {
                    try {
                        int chance = level.m_46469_().m_46215_(DordaLinGameRules.SIX_EYES_DROP_CHANCE);
                        if (LootHelper.rollChance(level, chance)) {
                            LootHelper.spawnDrop(entity,
                                    "jujutsucraft",
                                    "item_master_six_eyes");
                        }
                    } catch (Throwable ignored) {}
                }

                case "sukuna", "sukuna_fushiguro" -> {
                    try {
                        int chance = level.m_46469_().m_46215_(DordaLinGameRules.SUKUNA_FINGER_DROP_CHANCE);
                        if (LootHelper.rollChance(level, chance)) {
                            // The fused form drops more: sukuna_fushiguro gives 20 fingers and
                            // plain sukuna gives 15, both in a single spawn call.
                            int count = path.equals("sukuna_fushiguro") ? 20 : 15;
                            LootHelper.spawnDrop(entity,
                                    "jujutsucraft",
                                    "sukuna_finger",
                                    count);
                        }
                    } catch (Throwable ignored) {}
                }

                // From here on, branches ignore game-rule chances and call spawnDrop without a
                // count, and only when isForceLootEnabled is true. Their exceptions reach the
                // outer catch.
                case "cursed_spirit_grade_01" -> {
                    if (isForceLootEnabled(level, DordaLinConfigs.FORCE_INSECT_LOOT.get())) {
                        LootHelper.spawnDrop(entity,
                                "jujutsucraft",
                                "sukuna_finger");
                    }
                }

                case "kechizu", "eso", "choso" -> {
                    if (isForceLootEnabled(level, DordaLinConfigs.FORCE_DEATH_PAINTING_LOOT.get())) {
                        LootHelper.spawnDrop(entity,
                                "jujutsucraft",
                                "death_painting");
                    }
                }

                case "miguel" -> {
                    if (isForceLootEnabled(level, DordaLinConfigs.FORCE_MIGUEL_LOOT.get())) {
                        LootHelper.spawnDrop(entity,
                                "jujutsucraft",
                                "black_rope");
                    }
                }

                case "fushiguro_toji_bug" -> {
                    if (isForceLootEnabled(level, DordaLinConfigs.FORCE_TOJI_ZENIN_LOOT.get())) {
                        LootHelper.spawnDrop(entity,
                                "jujutsucraft",
                                "playful_cloud");
                    }
                }

                case "fushiguro_toji" -> {
                    if (isForceLootEnabled(level, DordaLinConfigs.FORCE_TOJI_FUSHIGURO_LOOT.get())) {
                        String[] pool = {
                                "playful_cloud",
                                "inverted_spear_of_heaven",
                                "soul_split_katana"
                        };
                        // The level random picks one pool index. For example, index 1 gives
                        // inverted_spear_of_heaven.
                        String pick = pool[level.m_213780_().m_188503_(pool.length)];
                        LootHelper.spawnDrop(entity, "jujutsucraft", pick);
                    }
                }

                default -> {
                    // no-op
                }
            }

        } catch (Throwable t) {
            // With debug logging on, the full stack trace goes to the debug log; otherwise only
            // the exception's simple class name is logged as a warning.
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("[DordaLin] EntityDeathEventHandler failed", t);
            } else {
                DordaLinConstants.LOGGER.warn("[DordaLin] EntityDeathEventHandler failed: {}",
                        t.getClass().getSimpleName());
            }
        }
    }

    // ── Private helpers ──────────────────────────────────────────────────────────
    private static boolean isNoLootScenario(Level level) {
        // A throwing game-rule lookup counts as loot not disabled, so forced drops are skipped in
        // that case.
        try {
            return !level.m_46469_().m_46207_(GameRules.f_46135_);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Both conditions must hold. For example, rule off and flag true gives true, while rule on
     * gives false whatever the flag is.
     */
    private static boolean isForceLootEnabled(Level level, boolean forceFlag) {
        return isNoLootScenario(level) && forceFlag;
    }
}
