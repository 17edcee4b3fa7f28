package com.dordalin.entity.ct;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/*
  Server emitter manager for the Gojo combo.

  We drive the timing server-side and spawn particles on server so clients that are
  nearby will receive them.
 */
public class HollowPurpleSeedService {
    /**
     * onServerTick is an instance method, so this shared instance must be registered on the event
     * bus for emitters to tick.
     */
    private static final HollowPurpleSeedService INSTANCE = new HollowPurpleSeedService();

    public static HollowPurpleSeedService instance() {
        return INSTANCE;
    }

    /**
     * Level, position and owner are fixed at creation. Only the counters change each tick.
     */
    private static class Emitter {
        final ServerLevel level;
        final double x, y, z;
        final java.util.UUID ownerUuid;
        int ticksLeft;
        int cnt1;
        double cnt6; // modeled seed size; scales the particle count
        boolean cnt6Upgraded;

        Emitter(ServerLevel level, double x, double y, double z, int ticksLeft, int startCnt1, double cnt6,
                java.util.UUID ownerUuid) {
            this.level = level;
            this.x = x;
            this.y = y;
            this.z = z;
            this.ticksLeft = ticksLeft;
            this.cnt1 = startCnt1;
            this.cnt6 = cnt6;
            this.cnt6Upgraded = false;
            this.ownerUuid = ownerUuid;
        }
    }

    /**
     * The list is copy-on-write, so the tick loop and the remove calls can remove entries while
     * iterating. Each loop walks a snapshot, which means removals never throw
     * ConcurrentModificationException.
     */
    private final List<Emitter> emitters = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Start an emitter with a lifetime (ticks) and initial cnt values.
     * 
     * @param world          the level
     * @param owner          the Gojo player (owner)
     * @param durationTicks  lifetime in ticks (20 = 1 sec)
     * @param startCnt1      initial seed timer value
     * @param cnt6           initial seed size
     */
    public void addEmitter(LevelAccessor world, Entity owner, double x, double y, double z, int durationTicks, int startCnt1,
            double cnt6) {
        // Calls with a non-server level add nothing.
        if (world instanceof ServerLevel S) {
            // An emitter with a zero or negative lifetime would expire on its first tick, so it is
            // rejected.
            if (durationTicks <= 0)
                return;
            // With a null owner, no owner-based lookup, removal or detonation can reach the
            // emitter. It ends only by expiry or removeEmitterAt.
            java.util.UUID ownerUuid = owner != null ? owner.m_20148_() : null;
            emitters.add(new Emitter(S, x, y, z, durationTicks, startCnt1, cnt6, ownerUuid));
        }
    }

    /**
     * Remove any active emitters that match the given position (within small
     * tolerance).
     */
    public void removeEmitterAt(LevelAccessor world, double x, double y, double z) {
        if (!(world instanceof ServerLevel))
            return;
        ServerLevel S = (ServerLevel) world;
        try {
            for (Emitter e : emitters) {
                if (e.level != S)
                    continue;
                // Matches within half a block on each axis. Every match is removed, not just the
                // first.
                if (Math.abs(e.x - x) < 0.5 && Math.abs(e.y - y) < 0.5 && Math.abs(e.z - z) < 0.5) {
                    emitters.remove(e);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Remove any active emitters owned by the given entity.
     */
    public void removeEmittersForOwner(Entity owner) {
        if (owner == null)
            return;

        java.util.UUID ownerUuid = owner.m_20148_();

        try {
            // Emitters with no owner never match.
            emitters.removeIf(e -> ownerUuid.equals(e.ownerUuid));
        } catch (Throwable ignored) {
        }
    }

    public boolean hasEmitterForOwner(Entity owner) {
        if (owner == null)
            return false;
        java.util.UUID ownerUuid = owner.m_20148_();
        try {
            for (Emitter e : emitters) {
                if (ownerUuid.equals(e.ownerUuid))
                    return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Only the first emitter found for this owner is consumed. Any others keep ticking.
     */
    public boolean detonateEmitterForOwner(Entity owner) {
        if (owner == null)
            return false;
        java.util.UUID ownerUuid = owner.m_20148_();
        Emitter toDetonate = null;

        try {
            for (Emitter e : emitters) {
                if (ownerUuid.equals(e.ownerUuid)) {
                    toDetonate = e;
                    break;
                }
            }
        } catch (Throwable ignored) {
        }

        if (toDetonate == null)
            return false;

        try {
            // The emitter is removed before spawning, so a failed spawn still consumes it and
            // returns false.
            emitters.remove(toDetonate);
            ServerLevel level = toDetonate.level;
            double x = toDetonate.x;
            double y = toDetonate.y;
            double z = toDetonate.z;

            // Spawn a Purple entity at the emitter position, facing the owner's direction.
            net.minecraft.world.entity.EntityType<?> purpleType = JujutsucraftModEntities.PURPLE.get();
            net.minecraft.world.entity.Entity purpleEntity = purpleType.m_262451_(level, (net.minecraft.nbt.CompoundTag) null,
                    null, net.minecraft.core.BlockPos.m_274561_(x, y, z),
                    net.minecraft.world.entity.MobSpawnType.MOB_SUMMONED, false, false);
            if (purpleEntity == null)
                return false;
            purpleEntity.m_146922_(owner.m_146908_());
            purpleEntity.m_146926_(owner.m_146909_());
            purpleEntity.m_5616_(purpleEntity.m_146908_());
            purpleEntity.m_5618_(purpleEntity.m_146908_());

            // Assign ranged-ammo data from the owner to the purple
            net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure.execute(owner, purpleEntity);

            // Scale HP with the owner's Strength amplifier
            int strengthAmplifier = 0;
            if (owner instanceof LivingEntity) {
                final LivingEntity livingOwner = (LivingEntity) owner;
                if (livingOwner.m_21023_(MobEffects.f_19600_)) {
                    strengthAmplifier = livingOwner.m_21124_(MobEffects.f_19600_).m_19564_();
                }
            }
            // Worked example: Strength amplifier 2 gives 400 + 2 * 40 = 480 HP. Without the effect
            // the purple has 400 HP.
            double hp = 400.0D + (double) strengthAmplifier * 40.0D;
            if (purpleEntity instanceof LivingEntity) {
                LivingEntity purpleLiving = (LivingEntity) purpleEntity;

                // Set base and current health
                purpleLiving.m_21051_(Attributes.f_22276_).m_22100_(hp);
                // Current health is set after max health so it is not capped by the old maximum.
                purpleLiving.m_21153_((float) hp);
            }

            // Seed the purple's size counter and explosion flag
            purpleEntity.getPersistentData().m_128347_("cnt6", 6.0D);
            purpleEntity.getPersistentData().m_128379_("explode", true);

            // If the size attribute is missing or fails, the purple keeps its default size and
            // still spawns.
            try {
                final net.minecraft.world.entity.ai.attributes.Attribute sizeAttr = JujutsucraftModAttributes.SIZE.get();
                if (purpleEntity instanceof LivingEntity pl && pl.m_21204_().m_22171_(sizeAttr)) {
                    pl.m_21051_(sizeAttr).m_22100_(28.0D);
                }
            } catch (Throwable ignored) {
            }

            // Add the purple entity to the level
            level.m_7967_(purpleEntity);

            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END)
            return;
        if (emitters.isEmpty())
            return;
        for (Emitter e : emitters) {
            try {
                if (e.level.m_5776_()) {
                    emitters.remove(e);
                    continue;
                }

                // Mirror seed lifecycle: increment cnt1, produce particle burst at activation,
                // then ramp. Use separate values to avoid mutating original seed count.
                e.cnt1++;
                // cnt1 counts up from startCnt1. With startCnt1 0 the burst falls on the tenth
                // tick. A startCnt1 of 10 or more skips it entirely.
                if (e.cnt1 == 10) {
                    // activation burst like seed
                    net.minecraft.core.particles.SimpleParticleType thunder = JujutsucraftModParticleTypes.PARTICLE_THUNDER_PURPLE
                            .get();
                    net.minecraft.core.particles.SimpleParticleType thunderMini = thunder; // same particle type on
                                                                                           // server
                    e.level.m_8767_(thunder, e.x, e.y, e.z, 5, 0.25D, 0.25D, 0.25D, 0);
                    e.level.m_8767_(thunderMini, e.x + 0.5D, e.y, e.z + 0.5D, 5, 0.25D, 0.25D, 0.25D, 0);
                }

                // Mirror seed ramping particles: spawn faster particles at later ticks.
                try {
                    net.minecraft.core.particles.SimpleParticleType thunder = JujutsucraftModParticleTypes.PARTICLE_THUNDER_PURPLE
                            .get();
                    net.minecraft.core.particles.SimpleParticleType thunderMini = thunder;
                    // Worked example: cnt6 2.7 gives 1 + 2 = 3 particles. A negative cnt6 still
                    // gives at least 1.
                    int scaledCount = Math.max(1, 1 + (int) Math.floor(e.cnt6));
                    if (e.cnt1 < 10) {
                        e.level.m_8767_(thunderMini, e.x, e.y, e.z, Math.max(1, scaledCount), 0.12D, 0.12D, 0.12D, 0.1D);
                    }
                    // On tick 10 only the activation burst spawns. Ramping particles resume at 11.
                    if (e.cnt1 > 10 && e.cnt1 < 19) {
                        e.level.m_8767_(thunder, e.x, e.y, e.z, Math.max(1, scaledCount), 0.25D, 0.25D, 0.25D, 1.0D);
                    }
                    if (e.cnt1 >= 19) {
                        e.level.m_8767_(thunder, e.x, e.y, e.z, scaledCount, 0.25D, 0.25D, 0.25D, 1.0D);
                    }
                } catch (Throwable ignored) {
                }

                // One-time upgrade burst once the modeled seed size reaches 4
                if (!e.cnt6Upgraded && e.cnt6 >= 4.0D) {
                    // cnt6 never changes after creation, so this burst fires on the first tick or
                    // not at all.
                    e.cnt6Upgraded = true;
                    net.minecraft.core.particles.SimpleParticleType thunder = JujutsucraftModParticleTypes.PARTICLE_THUNDER_PURPLE
                            .get();
                    e.level.m_8767_(thunder, e.x, e.y, e.z, 10, 0.25D, 0.25D, 0.25D, 1.5D);
                    // play sound for nearby clients
                    net.minecraft.sounds.SoundEvent s = net.minecraftforge.registries.ForgeRegistries.SOUND_EVENTS
                            .getValue(net.minecraft.resources.ResourceLocation.parse("jujutsucraft:electric_shock"));
                    // If the sound is not registered, it is skipped silently.
                    if (s != null)
                        e.level.m_6263_(null, e.x, e.y, e.z, s, net.minecraft.sounds.SoundSource.NEUTRAL, 1.0F, 1.0F);
                }

                // Play a light-weight electric sound near nearby clients periodically to mimic
                // seed sound
                if (e.cnt1 >= 19 && Math.random() < 0.10D) {
                    // Fires on about one tick in ten from cnt1 19 onward, roughly twice a second
                    // at 20 ticks per second.
                    net.minecraft.sounds.SoundEvent s = net.minecraftforge.registries.ForgeRegistries.SOUND_EVENTS
                            .getValue(net.minecraft.resources.ResourceLocation.parse("jujutsucraft:electric_shock"));
                    if (s != null)
                        e.level.m_6263_(null, e.x, e.y, e.z, s, net.minecraft.sounds.SoundSource.NEUTRAL, 1.0F, 1.0F);
                }

                // Every tick counts, including the first. durationTicks 40 gives exactly 40 ticks
                // of particles.
                e.ticksLeft--;
                if (e.ticksLeft <= 0) {
                    // Expired emitters are dropped without detonating.
                    emitters.remove(e);
                }
            } catch (Throwable t) {
                // An exception drops only this emitter. The rest keep ticking.
                emitters.remove(e);
            }
        }
    }
}
