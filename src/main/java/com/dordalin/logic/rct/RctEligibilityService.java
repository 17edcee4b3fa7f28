/*
 * Decides whether an entity may count as being in either of two jujutsucraft reverse cursed
 * technique tags, judged by the namespace and path of the entity's registered type.
 * isEligibleForTag first checks which of the two tags is asked for. It then combines a shared base
 * rule with extra types for each tag. The base rule accepts grade-0 cursed spirit paths and four
 * named paths, plus "dagon" only while its form value is positive. A thread-local slot separately
 * holds one entity per thread between pushContext and popContext.
 */
package com.dordalin.logic.rct;

import java.lang.reflect.Field;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.registries.ForgeRegistries;

public final class RctEligibilityService {
    /**
     * One value per thread: it stays set until popContext runs on that same thread, so each push
     * needs a matching pop.
     */
    private static final ThreadLocal<Entity> CONTEXT = new ThreadLocal<>();
    private static final ResourceLocation RCT_TAG = ResourceLocation.fromNamespaceAndPath("jujutsucraft",
            "can_use_reverse_cursed_technique");
    private static final ResourceLocation RCT_OUTPUT_TAG = ResourceLocation.fromNamespaceAndPath("jujutsucraft",
            "can_use_reverse_cursed_technique_output");

    private RctEligibilityService() {
    }

    public static void pushContext(Entity entity) {
        CONTEXT.set(entity);
    }

    public static void popContext() {
        CONTEXT.remove();
    }

    public static Entity getContextEntity() {
        return CONTEXT.get();
    }

    public static boolean isRctTag(TagKey<?> tag) {
        if (tag == null)
            return false;
        ResourceLocation id = tag.f_203868_();
        // Only the tag id is compared, so any TagKey carrying either id matches, whatever registry
        // it belongs to.
        return RCT_TAG.equals(id) || RCT_OUTPUT_TAG.equals(id);
    }

    public static boolean isAddonEligible(Entity entity) {
        return isBaseEligible(entity);
    }

    public static boolean isEligibleForTag(Entity entity, TagKey<?> tag) {
        if (entity == null || tag == null)
            return false;
        ResourceLocation id = tag.f_203868_();
        // Exactly one of the two flags can be true, because the two ids differ.
        boolean isRct = RCT_TAG.equals(id);
        boolean isOutput = RCT_OUTPUT_TAG.equals(id);
        if (!isRct && !isOutput)
            return false;

        boolean base = isBaseEligible(entity);
        // The input tag also accepts "rika" and "rika_2". The output tag accepts "rika_2" but not
        // "rika", so a "rika" entity passes only the first.
        if (isRct) {
            return base || isRikaEntity(entity) || isRika2Entity(entity);
        }

        return base || isRika2Entity(entity);
    }

    public static boolean isRikaEntity(Entity entity) {
        return isEntityPath(entity, "rika");
    }

    public static boolean isRika2Entity(Entity entity) {
        return isEntityPath(entity, "rika_2");
    }

    private static boolean isEntityPath(Entity entity, String path) {
        if (entity == null || entity.m_6095_() == null || path == null)
            return false;
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        // Both the namespace and the exact path must match, so "rika" does not match a "rika_2"
        // entity.
        return key != null && "jujutsucraft".equals(key.m_135827_()) && path.equals(key.m_135815_());
    }

    private static boolean isBaseEligible(Entity entity) {
        if (entity == null || entity.m_6095_() == null)
            return false;
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (key == null || !"jujutsucraft".equals(key.m_135827_()))
            return false;
        String path = key.m_135815_();
        // This is a prefix test, so any path that begins with this text is accepted.
        if (path.startsWith("cursed_spirit_grade_0"))
            return true;
        if (path.equals("rozetsu") || path.equals("hanami") || path.equals("jogo") || path.equals("mahito"))
            return true;
        // For "dagon" the answer depends on live entity data rather than on the type alone.
        if (path.equals("dagon"))
            return isDagonTransformed(entity);
        return false;
    }

    private static boolean isDagonTransformed(Entity entity) {
        if (entity == null)
            return false;
        try {
            // Matching the exact runtime class name first keeps the field read to entities whose
            // class really is this one.
            if (!"net.mcreator.jujutsucraft.entity.DagonEntity".equals(entity.getClass().getName()))
                return false;
            Class<?> cls = Class.forName("net.mcreator.jujutsucraft.entity.DagonEntity");
            // getField finds only a public field, and get(null) reads it as a static value.
            Field field = cls.getField("DATA_form");
            Object accessor = field.get(null);
            if (!(accessor instanceof EntityDataAccessor<?> dataAccessor))
                return false;
            // The accessor reads the entity's synced data. A positive integer form counts as
            // transformed, and 0 or any non-integer does not.
            Object value = entity.m_20088_().m_135370_(dataAccessor);
            if (!(value instanceof Integer i))
                return false;
            return i > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
