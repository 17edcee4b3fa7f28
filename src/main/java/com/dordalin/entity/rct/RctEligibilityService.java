/*
 * Decides whether an entity may use reverse cursed technique when the jujutsucraft RCT tags are
 * queried, and keeps a per-thread current entity for code running during such a query. Entity
 * types are classified once per type from their jujutsucraft registry path and cached. Dagon also
 * needs its form data above zero, read through a field found by reflection. Output eligibility is
 * separate: only server players with the feature enabled, the rct_output advancement, output
 * toggled on and an active trigger qualify. pushContext and popContext must be paired around the
 * work that reads getContextEntity.
 */
package com.dordalin.entity.rct;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.util.AdvancementCacheService;
import com.dordalin.system.util.PlayerPersistentData;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * RCT eligibility and context resolution.
 */
public final class RctEligibilityService {

    /**
     * The value is per thread, so checks on different threads do not see each other's entity. It
     * holds one entity only, so nested pushes overwrite rather than stack.
     */
    private static final ThreadLocal<Entity> CONTEXT = new ThreadLocal<>();
    private static final ResourceLocation RCT_TAG = ResourceLocation.fromNamespaceAndPath("jujutsucraft",
            "can_use_reverse_cursed_technique");
    private static final ResourceLocation RCT_OUTPUT_TAG = ResourceLocation.fromNamespaceAndPath("jujutsucraft",
            "can_use_reverse_cursed_technique_output");
    /**
     * Classification depends only on the type's registry key, so each entity type is computed once
     * and then reused.
     */
    private static final ConcurrentMap<EntityType<?>, EligibilityKind> TYPE_KIND_CACHE = new ConcurrentHashMap<>();

    /**
     * The accessor is written before the resolved flag, so a thread that sees the flag set also
     * sees the accessor, or null if the lookup failed.
     */
    private static volatile EntityDataAccessor<Integer> dagonFormAccessor;
    private static volatile boolean dagonFormAccessorResolved;

    /**
     * NONE is never eligible and BASE_ALWAYS always is. DAGON depends on the form value, and the
     * two Rika kinds pass only the general RCT tag check.
     */
    private enum EligibilityKind {
        NONE,
        BASE_ALWAYS,
        DAGON,
        RIKA,
        RIKA_2
    }

    private RctEligibilityService() {
    }

    public static void pushContext(Entity entity) {
        CONTEXT.set(entity);
    }

    /**
     * Removes the entry rather than setting null, so nothing stays tied to the thread after the
     * scope ends.
     */
    public static void popContext() {
        CONTEXT.remove();
    }

    public static Entity getContextEntity() {
        return CONTEXT.get();
    }

    /**
     * Matches by tag id only, so a tag key from any registry with this id counts.
     */
    public static boolean isRctTag(TagKey<?> tag) {
        if (tag == null) {
            return false;
        }
        ResourceLocation id = tag.f_203868_();
        return RCT_TAG.equals(id);
    }

    public static boolean isRctOutputTag(TagKey<?> tag) {
        if (tag == null) {
            return false;
        }
        ResourceLocation id = tag.f_203868_();
        return RCT_OUTPUT_TAG.equals(id);
    }

    /**
     * Unlike isEligibleForTag, this excludes the Rika kinds.
     */
    public static boolean isAddonEligible(Entity entity) {
        return isBaseEligible(entity);
    }

    /**
     * Cached eligibility path for RCT tag checks.
     */
    public static boolean isEligibleForTag(Entity entity, TagKey<?> tag) {
        // Only the general RCT tag qualifies; for it, an entity passes if it is base-eligible or
        // of a Rika kind.
        if (entity == null || tag == null) {
            return false;
        }

        ResourceLocation id = tag.f_203868_();
        if (!RCT_TAG.equals(id)) {
            return false;
        }

        EligibilityKind kind = resolveEligibilityKind(entity);
        boolean base = isBaseEligible(entity, kind);
        return base || kind == EligibilityKind.RIKA || kind == EligibilityKind.RIKA_2;
    }

    public static boolean isEligibleForOutputTag(Entity entity, TagKey<?> tag) {
        if (entity == null || tag == null || !isRctOutputTag(tag)) {
            return false;
        }

        if (!(entity instanceof ServerPlayer player)) {
            return false;
        }

        // If the config value cannot be read, the check carries on as if the feature were enabled.
        try {
            if (!DordaLinConfigs.ENABLE_RCT_OUTPUT.get()) {
                return false;
            }
        } catch (Throwable ignored) {
        }

        // All three must hold, and the advancement is checked through AdvancementCacheService
        // rather than the player's live progress.
        return AdvancementCacheService.hasAdvancement(player, "dordalin", "rct_output")
                && PlayerPersistentData.getRctOutputEnabled(player)
                && hasOutputActivationTrigger(player);
    }

    /**
     * Any one trigger suffices: the PRESS_M persistent flag, auto RCT, the JACKPOT effect or
     * SUKUNA_EFFECT. Each is guarded separately, so one failing lookup does not block the others.
     */
    private static boolean hasOutputActivationTrigger(ServerPlayer player) {
        if (player == null) {
            return false;
        }

        try {
            if (player.getPersistentData().m_128471_("PRESS_M")) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        try {
            if (PlayerPersistentData.getAutoRCT(player)) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        try {
            MobEffect jackpot = JujutsucraftModMobEffects.JACKPOT.get();
            if (jackpot != null && player.m_21023_(jackpot)) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        try {
            MobEffect sukunaEffect = JujutsucraftModMobEffects.SUKUNA_EFFECT.get();
            return sukunaEffect != null && player.m_21023_(sukunaEffect);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isRikaEntity(Entity entity) {
        return resolveEligibilityKind(entity) == EligibilityKind.RIKA;
    }

    public static boolean isRika2Entity(Entity entity) {
        return resolveEligibilityKind(entity) == EligibilityKind.RIKA_2;
    }

    private static boolean isBaseEligible(Entity entity) {
        return isBaseEligible(entity, resolveEligibilityKind(entity));
    }

    private static boolean isBaseEligible(Entity entity, EligibilityKind kind) {
        if (entity == null || kind == null) {
            return false;
        }

        return switch (kind) {
            case BASE_ALWAYS -> true;
            case DAGON -> isDagonTransformed(entity);
            default -> false;
        };
    }

    private static EligibilityKind resolveEligibilityKind(Entity entity) {
        if (entity == null) {
            return EligibilityKind.NONE;
        }

        EntityType<?> type = entity.m_6095_();
        if (type == null) {
            return EligibilityKind.NONE;
        }

        return TYPE_KIND_CACHE.computeIfAbsent(type, RctEligibilityService::computeEligibilityKind);
    }

    /**
     * Only types under the jujutsucraft namespace are classified; any other namespace or an
     * unlisted path gives NONE. For example, jujutsucraft:jogo gives BASE_ALWAYS and
     * jujutsucraft:rika_2 gives RIKA_2.
     */
    private static EligibilityKind computeEligibilityKind(EntityType<?> type) {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (key == null || !"jujutsucraft".equals(key.m_135827_())) {
            return EligibilityKind.NONE;
        }

        String path = key.m_135815_();
        if (path == null) {
            return EligibilityKind.NONE;
        }

        if (path.equals("rozetsu") || path.equals("hanami") || path.equals("jogo") || path.equals("mahito")) {
            return EligibilityKind.BASE_ALWAYS;
        }

        if (path.equals("dagon")) {
            return EligibilityKind.DAGON;
        }

        if (path.equals("rika")) {
            return EligibilityKind.RIKA;
        }

        if (path.equals("rika_2")) {
            return EligibilityKind.RIKA_2;
        }

        return EligibilityKind.NONE;
    }

    /**
     * Double-checked lazy lookup: the fast path skips locking once resolved, and the re-check
     * inside the lock stops two threads from both running the reflection.
     */
    @SuppressWarnings("unchecked")
    private static EntityDataAccessor<Integer> getDagonFormAccessor() {
        if (dagonFormAccessorResolved) {
            return dagonFormAccessor;
        }

        synchronized (RctEligibilityService.class) {
            if (dagonFormAccessorResolved) {
                return dagonFormAccessor;
            }

            try {
                Class<?> cls = Class.forName("net.mcreator.jujutsucraft.entity.DagonEntity");
                Field field = cls.getField("DATA_form");
                Object accessor = field.get(null);
                if (accessor instanceof EntityDataAccessor<?> dataAccessor) {
                    dagonFormAccessor = (EntityDataAccessor<Integer>) dataAccessor;
                }
            } catch (Throwable ignored) {
            } finally {
                // The flag is set in finally so a failed lookup is not retried; the accessor then
                // stays null and Dagon never counts as transformed.
                dagonFormAccessorResolved = true;
            }
            return dagonFormAccessor;
        }
    }

    /**
     * Any form value above zero counts as transformed; zero, a non-Integer value or a failed read
     * do not.
     */
    private static boolean isDagonTransformed(Entity entity) {
        if (entity == null) {
            return false;
        }

        EntityDataAccessor<Integer> accessor = getDagonFormAccessor();
        if (accessor == null) {
            return false;
        }

        try {
            Object value = entity.m_20088_().m_135370_(accessor);
            if (!(value instanceof Integer form)) {
                return false;
            }
            return form > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
