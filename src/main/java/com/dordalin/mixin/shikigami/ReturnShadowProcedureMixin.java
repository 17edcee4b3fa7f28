/*
 * Replaces the shadow-return procedure on the server with a selective version. A caller's summons
 * are entities tagged ten_shadows_technique that have the Ambush flag set, are not domain entities
 * and have a friend_num equal to the caller's. A sneaking player returns only the nearest such
 * summon within 4.75 blocks, through TenShadowsTechniqueProcedure.execute. Otherwise the most
 * recently spawned summon gets flag_despawn; if that summon is a Rabbit Escape, every rabbit in
 * the group gets it too. The summons that remain are then weighed, and the total, capped at 2, is
 * written to NUM_TenShadowsTechnique while cnt4 and skill are reset.
 */
package com.dordalin.mixin.shikigami;

import java.util.Comparator;
import java.util.List;

import net.mcreator.jujutsucraft.entity.FushiguroMegumiEntity;
import net.mcreator.jujutsucraft.entity.MaxElephantEntity;
import net.mcreator.jujutsucraft.entity.RabbitEscapeEntity;
import net.mcreator.jujutsucraft.procedures.ReturnShadowProcedure;
import net.mcreator.jujutsucraft.procedures.TenShadowsTechniqueProcedure;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ReturnShadowProcedure.class, remap = false)
public class ReturnShadowProcedureMixin {

    /**
     * Entity-type tag that marks a summon as one of the ten shadows; the sneak filter, the
     * newest-summon filter and the weighing loop each check it.
     */
    private static final TagKey<EntityType<?>> TEN_SHADOWS_TAG = TagKey.m_203882_(
            Registries.f_256939_,
            ResourceLocation.fromNamespaceAndPath("jujutsucraft", "ten_shadows_technique")
    );

    /**
     * Runs at HEAD with require = 0, so if the target method is not found the injection is
     * skipped; cancelling ci stops the original execute from running.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void dordalin$returnShadowOneByOne(
            LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci
    ) {
        // A null caller, a non-Level accessor, the client side or a failing friend_num read all
        // return without cancelling, so the original procedure handles those calls unchanged.
        if (entity == null) return;
        if (!(world instanceof Level)) return;
        Level level = (Level) world;
        if (level.m_5776_()) return; // server authoritative

        final double friendNum;
        try {
            // friend_num ties summons to their caller and is matched exactly with Double.compare
            // in every filter below; a missing key reads as 0.0 and falls into the no-group
            // branch.
            friendNum = entity.getPersistentData().m_128459_("friend_num");
        } catch (Throwable ignored) {
            return;
        }

        // No active group: reset the skill and cancel
        if (friendNum == 0.0D) {
            // Only skill is reset in this branch; cnt4 and NUM_TenShadowsTechnique keep their
            // values.
            entity.getPersistentData().m_128347_("skill", 0.0D);
            ci.cancel();
            return;
        }

        // 1) Sneaking player: return the nearest single shadow
        if (entity instanceof Player plr) {
            try {
                // Candidates lie in the player's bounding box grown by 4.75 blocks on every side,
                // and the one with the smallest squared distance to the player wins.
                if (plr.m_6144_()) {
                    Entity nearest = level.m_6443_(
                            Entity.class,
                            plr.m_20191_().m_82400_(4.75D),
                            e -> true
                    ).stream()
                            .filter(e -> e != null && e != entity)
                            .filter(e -> {
                                try {
                                    // Same membership test as the whole-return filter except that
                                    // flag_despawn is not checked, so a summon already marked for
                                    // despawning can still be picked here.
                                    if (e.m_6095_() == null || !e.m_6095_().m_204039_(TEN_SHADOWS_TAG)) return false;
                                    if (e.getPersistentData().m_128471_("domain_entity")) return false;
                                    if (!e.getPersistentData().m_128471_("Ambush")) return false;
                                    return Double.compare(e.getPersistentData().m_128459_("friend_num"), friendNum) == 0;
                                } catch (Throwable ignored) {
                                    return false;
                                }
                            })
                            .min(Comparator.comparingDouble(e -> e.m_20280_(plr)))
                            .orElse(null);

                    if (nearest != null) {
                        // The chosen summon goes in as the entity and the player as the source;
                        // afterwards only skill is reset, so the weight total and cnt4 are not
                        // recomputed on this path.
                        TenShadowsTechniqueProcedure.execute(
                                world,
                                nearest.m_20185_(),
                                nearest.m_20186_(),
                                nearest.m_20189_(),
                                nearest,
                                plr
                        );

                        entity.getPersistentData().m_128347_("skill", 0.0D);
                        ci.cancel();
                        return;
                    }
                }
            } catch (Throwable ignored) {
                // if something goes wrong, fall back to whole-return logic below
            }
        }

        // 2) Normal whole return: mark the most recent summon as despawning
        final Vec3 center = new Vec3(x, y, z);
        // Every later search uses a cube reaching 128 blocks in each direction from the call
        // position (x, y, z), not from the caller's own position.
        final AABB box = new AABB(center, center).m_82400_(128.0D);

        // pick newest (lowest tickCount) as the one to mark as despawning
        Entity newest = level.m_6443_(Entity.class, box, e -> true).stream()
                .filter(e -> e != null && e != entity)
                .filter(e -> {
                    // Skipping summons already flagged flag_despawn makes repeated returns move on
                    // to the next newest summon instead of picking the same one again.
                    try {
                        if (e.m_6095_() == null || !e.m_6095_().m_204039_(TEN_SHADOWS_TAG)) return false;
                        if (e.getPersistentData().m_128471_("domain_entity")) return false;
                        if (!e.getPersistentData().m_128471_("Ambush")) return false;
                        if (e.getPersistentData().m_128471_("flag_despawn")) return false;
                        return Double.compare(e.getPersistentData().m_128459_("friend_num"), friendNum) == 0;
                    } catch (Throwable ignored) {
                        return false;
                    }
                })
                .min(Comparator.comparingInt(e -> {
                    try {
                        // tickCount counts ticks since the entity was created, so the smallest
                        // value belongs to the most recently spawned summon; a failed read maps to
                        // Integer.MAX_VALUE and ranks that entity last.
                        return e.f_19797_; // tickCount
                    } catch (Throwable ignored) {
                        return Integer.MAX_VALUE;
                    }
                }))
                .orElse(null);

        boolean newestIsRabbit = false;
        // The rabbit sweep matches on the Rabbit Escape class instead of the tag and sets the flag
        // even on rabbits already marked, including the newest one itself.
        if (newest instanceof RabbitEscapeEntity) {
            newestIsRabbit = true;
            // If the newest is a rabbit, despawn ALL rabbits in the same friend_num group
            for (Entity e : level.m_6443_(Entity.class, box, e -> true)) {
                if (!(e instanceof RabbitEscapeEntity)) continue;
                try {
                    if (e.getPersistentData().m_128471_("domain_entity")) continue;
                    if (!e.getPersistentData().m_128471_("Ambush")) continue;
                    if (Double.compare(e.getPersistentData().m_128459_("friend_num"), friendNum) != 0) continue;

                    e.getPersistentData().m_128379_("flag_despawn", true);
                } catch (Throwable ignored) {}
            }
        }

        if (newest != null) {
            try {
                // This only sets the flag; the entity is not removed here.
                newest.getPersistentData().m_128379_("flag_despawn", true);
            } catch (Throwable ignored) {}
        }

        // 3) Reset cnt4 and compute the NUM weights of the remaining summons
        double predictedNum = 0.0D;
        // updatedNum is the running weight total that is finally stored; it only grows while
        // consume stays true.
        double updatedNum = 0.0D;

        // deterministic ordering: closest first; stop counting once the cap is exceeded
        boolean consume = true;

        // Sorting by squared distance to the call position fixes the closest-first order, which
        // decides which summons fit under the cap.
        List<Entity> ordered = level.m_6443_(Entity.class, box, e -> true).stream()
                .sorted(Comparator.comparingDouble(e -> e.m_20238_(center)))
                .toList();

        for (Entity e : ordered) {
            if (e == null || e == entity) continue;
            try {
                if (e.m_6095_() == null || !e.m_6095_().m_204039_(TEN_SHADOWS_TAG)) continue;
                if (e.getPersistentData().m_128471_("domain_entity")) continue;
                if (!e.getPersistentData().m_128471_("Ambush")) continue;
                if (Double.compare(e.getPersistentData().m_128459_("friend_num"), friendNum) != 0) continue;

                // Will be marked despawning -> does not contribute afterwards
                if (e == newest) continue;
                // Summons flagged by the rabbit sweep or by earlier returns carry no weight, since
                // they are already leaving.
                if (e.getPersistentData().m_128471_("flag_despawn")) continue;
                if (newestIsRabbit && (e instanceof RabbitEscapeEntity)) continue; // all cleared

                double w = 1.0D;
                // The weight of 2.0 applies only when the caller is a FushiguroMegumiEntity, so a
                // player's Max Elephant counts as 1; forty rabbits add up to about 1.0.
                if (entity instanceof FushiguroMegumiEntity && e instanceof MaxElephantEntity) {
                    w = 2.0D; // Megumi's Max Elephant counts as 2
                }
                else if (e instanceof RabbitEscapeEntity) {
                    w = 0.025D; // Rabbit = 1/40
                }

                double afterUpdated = updatedNum + w;
                double afterPredicted = predictedNum + w;

                // Once one weight would push the total past 2.0, consume stays false for the rest
                // of the loop and later summons add nothing, even if they would fit. Example for
                // Megumi: a dog nearest (1.0) and then Max Elephant (2.0) gives 3.0 > 2.0, so the
                // total stays 1.0; with the elephant nearest the total is 2.0 and the dog is
                // dropped.
                if (afterUpdated > 2.0D) consume = false;

                updatedNum = consume ? afterUpdated : updatedNum;
                predictedNum = afterPredicted;

            } catch (Throwable ignored) {}
        }

        try {
            entity.getPersistentData().m_128347_("cnt4", 0.0D);
            // weighted total of the remaining summons, capped at 2
            entity.getPersistentData().m_128347_("NUM_TenShadowsTechnique", Math.min(updatedNum, 2.0D));
            entity.getPersistentData().m_128347_("skill", 0.0D);
        } catch (Throwable ignored) {}

        ci.cancel(); // skip vanilla whole return
    }
}
