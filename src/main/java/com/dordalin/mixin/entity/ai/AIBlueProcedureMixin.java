/*
 * Changes how the mod's Blue entity behaves each tick when its charge (cnt6) is at least 5 and its
 * owner is a Gojo with six eyes under the Zone effect. The first HEAD inject tries to fuse it with
 * a nearby charged Red into a Hollow Purple emitter. Failing that, it stretches the Blue's
 * lifetime to twenty times the base value, steering the Blue itself and cancelling the mod's
 * procedure while it does. A second HEAD inject launches the Blue along the owner's look direction
 * and keeps one Blue per owner. Redirects drop the procedure's own movement calls while addon
 * flags are set, and the procedure's 30 and 45 constants are scaled by Zone. The private wrappers
 * forward all decisions to the nested AIBlueProcedureHookService.
 */
package com.dordalin.mixin.entity.ai;

import com.dordalin.entity.ct.GojoSixEyesService;
import com.dordalin.entity.ct.HollowPurpleSeedService;
import com.dordalin.entity.technique.TechniqueRoleService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.mcreator.jujutsucraft.entity.BlueEntity;
import net.mcreator.jujutsucraft.entity.GojoSatoruEntity;
import net.mcreator.jujutsucraft.entity.GojoSatoruSchoolDaysEntity;
import net.mcreator.jujutsucraft.entity.RedEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.AIBlueProcedure;
import net.mcreator.jujutsucraft.procedures.BlockDestroyAllDirectionProcedure;
import net.mcreator.jujutsucraft.procedures.LogicOwnerExistProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 1. Zone 버프 적용 시 파란 기술 지속 시간 20배 연장.
 * 2. null 예외 처리
 */
@Mixin(value = AIBlueProcedure.class, remap = false)
public class AIBlueProcedureMixin {

    /**
     * Charge level (cnt6) that a Blue, and any Red it meets, must reach before extension or fusion
     * applies.
     */
    private static final double MAX_CHARGE_THRESHOLD = 5.0;

	@Inject(
	        method = "execute",
	        at = @At("HEAD"),
	        cancellable = true,
	        remap = false
	)
    private static void jjaddon$extendBlueLifetime(
            LevelAccessor world, double x, double y, double z, Entity entity,
            CallbackInfo ci
    ) {
        if (entity == null) {
            return;
        }

        try {
            if (shouldBypassAddon(world, entity)) {
                return;
            }

            if (!shouldExtendBlue(world, entity)) {
                return;
            }

            // Fusion is checked before any lifetime handling; when a Red is consumed, both
            // entities are discarded and the mod's procedure is cancelled for this tick.
            if (tryTriggerPurpleOnRedEnter(world, entity)) {
                ci.cancel();
                return;
            }

            double cnt6 = entity.getPersistentData().m_128459_("cnt6");
            // Worked example: cnt6 5, no circle flag and Zone amplifier 0 give a base of 30 × 1.2
            // × 1.5 = 54 ticks and an extended limit of 1080.
            double baseLifetime = getBaseLifetime(world, entity, cnt6);
            
            double extendedLifetime = baseLifetime * 20.0;

            // cnt1 acts as the tick counter; the incremented value is written back only once the
            // addon takes over past the base lifetime.
            double nextCnt1 = entity.getPersistentData().m_128459_("cnt1") + 1.0;

			// Three phases. Up to the base lifetime the mod's procedure runs untouched. Between
			// base and twenty times base the addon stores the counter, moves the Blue itself and
			// cancels the procedure. At or beyond the extended limit it falls through to the
			// expiry steps below.
			if (nextCnt1 > baseLifetime && nextCnt1 < extendedLifetime) {
			    entity.getPersistentData().m_128347_("cnt1", nextCnt1);
			    handleCustomBlueMovement(world, entity, nextCnt1 > baseLifetime);
			    ci.cancel();
			    return;
			} else if (nextCnt1 <= baseLifetime) {
			    return;
			}

			entity.getPersistentData().m_128347_("cnt1", nextCnt1);

			// Past the extended limit a nearly stopped Blue (speed under 0.3) is halted and, on
			// the server side, discarded. The procedure is not cancelled here, so it still runs
			// this tick.
			if (entity.m_20184_().m_82553_() < 0.3) {
			    entity.m_20334_(0, 0, 0);
			}

			if (nextCnt1 >= extendedLifetime) {
			    if (!entity.m_9236_().m_5776_()) {
			        entity.m_146870_();
			    }
			}
        } catch (Throwable ignored) { }
    }
	
    /**
     * These private wrappers forward to the nested service with the same arguments, keeping all
     * Blue rules in one place.
     */
    private static boolean shouldExtendBlue(LevelAccessor world, Entity entity) {
        return AIBlueProcedureHookService.shouldExtendBlue(world, entity);
    }

	private static double getZoneMultiplier(LevelAccessor world, Entity entity) {
	    return AIBlueProcedureHookService.getZoneMultiplier(world, entity);
	}
    
    private static double getBaseLifetime(LevelAccessor world, Entity entity, double cnt6) {
        return AIBlueProcedureHookService.getBaseLifetime(world, entity, cnt6);
    }
    
    private static boolean isGojoOwner(Entity owner) {
        return AIBlueProcedureHookService.isGojoOwner(owner);
    }
	
	private static Entity getOwner(LevelAccessor world, Entity entity) {
	    return AIBlueProcedureHookService.getOwner(world, entity);
	}

	private static boolean tryTriggerPurpleOnRedEnter(LevelAccessor world, Entity blue) {
	    return AIBlueProcedureHookService.tryTriggerPurpleOnRedEnter(world, blue);
	}
    
	@Inject(
	        method = "execute",
	        at = @At("HEAD"),
	        cancellable = true,
	        remap = false
	)
    private static void jjaddon$launchBlueFromHand(
            LevelAccessor world, double x, double y, double z, Entity entity,
            CallbackInfo ci
    ) {
        if (entity == null) {
            return;
        }

        try {
            if (shouldBypassAddon(world, entity)) {
                return;
            }

            // Launching uses the same gate as extension (charge, Gojo owner with six eyes, Zone
            // active) and additionally needs a living owner.
            if (!shouldLaunchBlueFromHand(world, entity)) {
                return;
            }

            Entity owner = getOwner(world, entity);
            if (owner == null) {
                return;
            }

            // Other Blues of the same owner are resolved first. If this Blue loses, it is
            // discarded, and the removed check below stops any further work on it.
            ensureSingleBlueInstance(world, entity, owner);

            if (entity.m_213877_()) {
                return;
            }

            // Once the owner crouches, the Blue is marked stopped and stays still on every later
            // tick, even after the owner stands, since nothing in this file clears the flag.
            boolean isStopped = entity.getPersistentData().m_128471_("jjaddon_blue_stopped");
            if (isStopped || (owner instanceof LivingEntity && ((LivingEntity) owner).m_6047_())) {
                entity.getPersistentData().m_128379_("jjaddon_blue_stopped", true);
                entity.m_20334_(0, 0, 0);
                return;
            }

            Vec3 bluePos = entity.m_20182_();
            Vec3 dir = owner.m_20154_();
            // Each tick the step is rebuilt as 1.5 blocks along the owner's current look
            // direction, so the Blue follows where the owner aims.
            Vec3 step = dir.m_82541_().m_82490_(1.5);

            if (world instanceof Level level) {
                // The bounding box is shifted by the full step and tested for block collisions;
                // any hit stops the Blue for this tick without moving it.
                AABB destAABB = entity.m_20191_().m_82383_(step);
                boolean collided = level.m_186434_(entity, destAABB).iterator().hasNext();
                if (collided) {
                    entity.m_20334_(0, 0, 0);
                    return;
                }
            }

            // The 0.05 deceleration is applied once to a fresh 1.5 step, giving 1.45 blocks per
            // tick. It never accumulates, because the step is rebuilt from the look vector on each
            // tick.
            double speed = step.m_82553_();
            if (speed > 0) {
                double decel = 0.05;
                speed = Math.max(0, speed - decel);
                step = step.m_82541_().m_82490_(speed);
            }

            // Yaw is atan2(z, x) in degrees minus 90, and pitch is the negated elevation angle. A
            // look vector of (0, 0, 1) gives yaw 0 and pitch 0, and an upward one gives a negative
            // pitch.
            double yaw = Math.toDegrees(Math.atan2(dir.f_82481_, dir.f_82479_)) - 90;
            double pitch = -Math.toDegrees(Math.atan2(dir.f_82480_, Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_)));

            entity.m_7678_(bluePos.f_82479_ + step.f_82479_, bluePos.f_82480_ + step.f_82480_, bluePos.f_82481_ + step.f_82481_, (float) yaw, (float) pitch);
            entity.m_20256_(step);
            entity.m_146922_((float) yaw);
            entity.m_146926_((float) pitch);
            entity.m_5616_((float) yaw);

            // Blocks are destroyed around the Blue's new position, after it has moved.
            BlockDestroyAllDirectionProcedure.execute(
                    world,
                    entity.m_20185_(),
                    entity.m_20186_(),
                    entity.m_20189_(),
                    entity
            );
        } catch (Throwable ignored) {
        }
    }


	@Redirect(
	        method = "execute",
	        at = @At(
	                value = "INVOKE",
	                target = "Lnet/minecraft/world/entity/Entity;m_20256_(Lnet/minecraft/world/phys/Vec3;)V"
	        ),
	        require = 0
	)
	private static void jjaddon$redirectSetDeltaMovement(Entity instance, Vec3 vec3) {
	    if (shouldBypassAddon(instance.m_9236_(), instance)) {
	        instance.m_20256_(vec3);
	        return;
	    }

	    // While any of the three flags is set, velocity writes from the mod's procedure are
	    // dropped so they cannot override the addon's own movement. Non-Blue entities and
	    // unflagged Blues pass through unchanged.
	    if (instance instanceof BlueEntity blue) {
	        if (blue.getPersistentData().m_128471_("jjaddon_flying") || 
	            blue.getPersistentData().m_128471_("force_movement") || 
	            blue.getPersistentData().m_128471_("jjaddon_blue_stopped")) {
	            return;
	        }
	    }
	    instance.m_20256_(vec3);
	}

	@Redirect(
	        method = "execute",
	        at = @At(
	                value = "INVOKE",
	                target = "Lnet/minecraft/world/entity/Entity;m_7678_(DDDFF)V"
	        ),
	        require = 0
	)
	private static void jjaddon$redirectMoveTo(Entity instance, double x, double y, double z, float yaw, float pitch) {
	    if (shouldBypassAddon(instance.m_9236_(), instance)) {
	        instance.m_7678_(x, y, z, yaw, pitch);
	        return;
	    }
	    // Uses the same flag test as the velocity redirect, here applied to the procedure's direct
	    // position updates.
	    if (instance instanceof BlueEntity blue) {
	        if (blue.getPersistentData().m_128471_("jjaddon_flying") || 
	            blue.getPersistentData().m_128471_("force_movement") ||
	            blue.getPersistentData().m_128471_("jjaddon_blue_stopped")) {
	            return;
	        }
	    }
	    instance.m_7678_(x, y, z, yaw, pitch);
	}
    
	private static void handleCustomBlueMovement(LevelAccessor world, Entity entity, boolean isDecayed) {
	    AIBlueProcedureHookService.handleCustomBlueMovement(world, entity, isDecayed);
	}

	private static void ensureSingleBlueInstance(LevelAccessor world, Entity current, Entity owner) {
	    AIBlueProcedureHookService.ensureSingleBlueInstance(world, current, owner);
	}
		
	private static boolean shouldLaunchBlueFromHand(LevelAccessor world, Entity entity) {
	    return AIBlueProcedureHookService.shouldLaunchBlueFromHand(world, entity);
	}

	private static boolean hasImpactWithEntity(LevelAccessor world, Entity projectile, Entity owner) {
	    return AIBlueProcedureHookService.hasImpactWithEntity(world, projectile, owner);
	}

	private static boolean shouldBypassAddon(LevelAccessor world, Entity entity) {
	    return AIBlueProcedureHookService.shouldBypassAddon(world, entity);
	}
	
	private static boolean isGojoWithoutSixEyesOwner(LevelAccessor world, Entity entity) {
	    return AIBlueProcedureHookService.isGojoWithoutSixEyesOwner(world, entity);
	}

    /**
     * Applies to every 30.0 and 45.0 double literal in the procedure, the same numbers
     * getBaseLifetime starts from. With Zone amplifier 1 and a Gojo player without six eyes, 30
     * becomes 30 × 1.3 × 0.5 = 19.5.
     */
    @ModifyConstant(
            method = "execute",
            constant = {
                    @Constant(doubleValue = 30.0),
                    @Constant(doubleValue = 45.0)
            },
            remap = false,
            require = 0
    )
    private static double jjaddon$modifyBlueLifetimeConstants(
            double original,
            LevelAccessor world,
            double x,
            double y,
            double z,
            Entity entity
    ) {
        // 1. 기본적으로 Zone 배율 적용
        double val = original * getZoneMultiplier(world, entity);
        
        // 2. 육안 없는 고죠 소유자 패널티(50%) 추가 적용
        if (isGojoWithoutSixEyesOwner(world, entity)) {
            val *= 0.5;
        }

        // 3. 수정된 값을 메소드로 반환!
        return val;
    }
    
    /**
     * Stateless holder for the Blue rules; its methods read the Blue's persistent data, owner and
     * world on each call and keep nothing between ticks.
     */
    private static final class AIBlueProcedureHookService {
        private AIBlueProcedureHookService() {}

		public static boolean shouldExtendBlue(LevelAccessor world, Entity entity) {
		    // 1. 기본 차지량 확인 (모든 차단 및 연장의 기본)
		    double cnt6 = entity.getPersistentData().m_128459_("cnt6");
		    // Below charge 5 nothing is extended, whoever the owner is, and the owner lookup is
		    // skipped entirely.
		    if (cnt6 < MAX_CHARGE_THRESHOLD) {
		        return false;
		    }
		
		    Entity owner = getOwner(world, entity);
		    // The check fails for a missing or non-living owner. It also fails for a non-Gojo
		    // owner, a Gojo player without six eyes, a null Zone effect, a missing Zone effect, or
		    // a failed effect lookup.
		    if (owner instanceof LivingEntity living) {
		
		        // ✅ 2. 고죠 소유자가 아니면 연장 금지
		        if (!isGojoOwner(owner)) {
		            return false;
		        }
		
		        // 2-1. 용안(육안) 없는 고죠 → 파란 연장 금지
		        if (isGojoWithoutSixEyesOwner(world, entity)) {
		            return false;
		        }
		        // 2-2. ZONE 이펙트가 없으면 → 차단, 있으면 연장 허용
		        try {
		            MobEffect zone = JujutsucraftModMobEffects.ZONE.get();
		            if (zone == null || !living.m_21023_(zone)) {
		                return false;
		            }
		            return true;
		        } catch (Throwable ignored) {
		            // 이펙트 접근 실패 시 안전하게 차단
		            return false;
		        }
		    }
		    return false;
		}
		
		/**
		 * Zone gives 1.2 plus 0.1 per amplifier level, so amplifier 0 yields 1.2 and amplifier 2
		 * yields 1.4. A missing owner, a missing effect or any error yields 1.0, leaving values
		 * unchanged.
		 */
		public static double getZoneMultiplier(LevelAccessor world, Entity entity) {
		    try {
		        Entity owner = getOwner(world, entity);
		        if (!(owner instanceof LivingEntity living)) {
		            return 1.0;
		        }
		        MobEffect zone = JujutsucraftModMobEffects.ZONE.get();
		        if (zone == null || !living.m_21023_(zone)) {
		            return 1.0;
		        }
		        MobEffectInstance inst = living.m_21124_(zone);
		        int amp = inst.m_19564_(); 
		        return 1.2 + 0.1 * amp;
		    } catch (Throwable ignored) {
		        return 1.0;
		    }
		}
        
        public static double getBaseLifetime(LevelAccessor world, Entity entity, double cnt6) {
            boolean circle = entity.getPersistentData().m_128471_("circle");
            // ✅ ZONE 배율 적용
            double zoneMult = getZoneMultiplier(world, entity);

            double base;
            // A Blue with the circle flag uses a fixed 45 ticks scaled by Zone. Otherwise 30 ticks
            // is scaled by Zone and by 1 + 0.1 per charge, so cnt6 10 doubles it. The six-eyes
            // penalty then halves either result.
            if (circle) {
                base = 45.0 * zoneMult;
            } else {
                double chargeBonus = 1.0 + (cnt6 * 0.1);
                base = 30.0 * zoneMult * chargeBonus;
            }

            // ✅ 육안 없는 고죠는 유지 시간 50%
            if (isGojoWithoutSixEyesOwner(world, entity)) {
                return base * 0.5;
            }

            return base;
        }
        
        public static boolean isGojoOwner(Entity owner) {
            // Players are judged by their technique role; for any other entity, only the two Gojo
            // mob classes count.
            if (owner instanceof ServerPlayer player) {
                return TechniqueRoleService.isGojo(player);
            }
            return owner instanceof GojoSatoruEntity
                    || owner instanceof GojoSatoruSchoolDaysEntity;
        }
    
        public static Entity getOwner(LevelAccessor world, Entity entity) {
            try {
                // The owner comes from the OWNER_UUID string, looked up only after the mod's
                // owner-exists check passes and only on a server level. An empty string, a
                // malformed UUID or any error gives null.
                if (!LogicOwnerExistProcedure.execute(world, entity)) {
                    return null;
                }
    
                String uuid = entity.getPersistentData().m_128461_("OWNER_UUID");
    
                if (uuid == null || uuid.isEmpty()) {
                    return null;
                }
    
                if (!(world instanceof ServerLevel serverLevel)) {
                    return null;
                }
    
                return serverLevel.m_8791_(UUID.fromString(uuid));
            } catch (Throwable ignored) {
                return null;
            }
        }
		
		public static boolean tryTriggerPurpleOnRedEnter(LevelAccessor world, Entity blue) {
		    if (!(world instanceof net.minecraft.world.level.Level level)) {
		        return false;
		    }
		
		    if (isGojoWithoutSixEyesOwner(world, blue)) {
		        return false;
		    }
		
		    double cnt6 = blue.getPersistentData().m_128459_("cnt6");
		    // The search radius grows with charge: cnt6 5 gives 20, so the Blue's box is grown by
		    // 10 on each side. A charge of 0.25 or less still gives radius 1, a growth of 0.5.
		    double radius = Math.max(1.0, 4.0 * cnt6);
		
		    AABB area = blue.m_20191_().m_82400_(radius / 2.0);
		    for (RedEntity red : level.m_45976_(RedEntity.class, area)) {
		
		        // Only Reds charged to at least 5 can fuse, and the first one that qualifies ends
		        // the search.
		        if (red.getPersistentData().m_128459_("cnt6") < MAX_CHARGE_THRESHOLD) {
		            continue;
		        }
		
		        // On the client the fusion is reported without any side effects, so the caller
		        // still cancels the procedure there while the server does the actual work.
		        if (blue.m_9236_().m_5776_()) {
		            return true;
		        }
		
		        Entity owner = getOwner(world, blue);
		
				// The emitter is placed at the midpoint between the Blue and the Red.
				double cx = (blue.m_20185_() + red.m_20185_()) / 2.0;
				double cy = (blue.m_20186_() + red.m_20186_()) / 2.0;
				double cz = (blue.m_20189_() + red.m_20189_()) / 2.0;
		
				try {
		            double currentCnt1 = blue.getPersistentData().m_128459_("cnt1");
		            double baseLifetime = getBaseLifetime(world, blue, cnt6);
		            double extendedLifetime = baseLifetime * 20.0; // ZONE 연장 수명
		            // The emitter inherits the Blue's remaining extended lifetime, rounded up and
		            // never negative, along with its elapsed ticks and charge. With a 1080-tick
		            // limit and cnt1 at 100, remaining is 980. A failure here is ignored, and both
		            // entities are still discarded.
		            int remaining = (int) Math.max(0, Math.ceil(extendedLifetime - currentCnt1));
		            HollowPurpleSeedService.instance().addEmitter(
		                    world, owner, cx, cy, cz, remaining, (int) currentCnt1, cnt6
		            );
				} catch (Throwable ignored) {
				}
		
		        red.m_146870_();
		        blue.m_146870_();
		        return true;
		    }
		
		    return false;
		}
		
	    public static void handleCustomBlueMovement(LevelAccessor world, Entity entity, boolean isDecayed) {
	        if (entity == null || entity.m_213877_()) return;

	        // The Blue continues along its current velocity, losing 0.05 of speed per tick. A
	        // speed of 0.5 takes about ten ticks to stop, and any speed at or below 0.05 becomes
	        // the zero vector at once.
	        Vec3 bluePos = entity.m_20182_();
	        Vec3 currentDelta = entity.m_20184_();
	        Vec3 step = currentDelta;
	        double speed = step.m_82553_();
	        if (speed > 0) {
	            double decel = 0.05;
	            speed = Math.max(0, speed - decel);
	            if (speed == 0) {
	                step = Vec3.f_82478_;
	            } else {
	                step = step.m_82541_().m_82490_(speed);
	            }
	        }

	        if (world instanceof net.minecraft.world.level.Level level) {
	            // A block collision at the destination halts the Blue without moving it.
	            AABB destAABB = entity.m_20191_().m_82383_(step);
	            // 블록 충돌 감지
	            boolean blocked = level.m_186434_(entity, destAABB).iterator().hasNext();
	            if (blocked) {
	                entity.m_20334_(0, 0, 0);
	                return;
	            }
	        }

	        // Rotation is updated only for a visible step, so a zero step keeps the previous yaw
	        // and pitch rather than snapping to the angle a zero vector would give.
	        if (step.m_82556_() > 0.0001) {
	            double yaw = Math.toDegrees(Math.atan2(step.f_82481_, step.f_82479_)) - 90;
	            double pitch = -Math.toDegrees(Math.atan2(step.f_82480_, Math.sqrt(step.f_82479_ * step.f_82479_ + step.f_82481_ * step.f_82481_)));
	            entity.m_146922_((float) yaw);
	            entity.m_146926_((float) pitch);
	            entity.m_5616_((float) yaw);
	        }

	        entity.m_7678_(bluePos.f_82479_ + step.f_82479_, bluePos.f_82480_ + step.f_82480_, bluePos.f_82481_ + step.f_82481_, entity.m_146908_(), entity.m_146909_());
	        entity.m_20256_(step);

	        BlockDestroyAllDirectionProcedure.execute(world, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
	    }
	
	    /**
	     * Scans every entity in the server level for other live Blues whose OWNER_UUID matches
	     * this owner. The youngest Blue (lowest tick count, with ties going to the higher entity
	     * id) survives.
	     */
	    public static void ensureSingleBlueInstance(LevelAccessor world, Entity current, Entity owner) {
	        if (!(world instanceof ServerLevel level)) return;
	        if (current.m_213877_()) return;
	 
	        UUID ownerUuid = owner.m_20148_();

	        List<Entity> toRemove = new ArrayList<>();
	        for (Entity other : level.m_8583_()) {
	            if (!(other instanceof BlueEntity)) continue;
	            if (other == current) continue;
	            if (other.m_213877_()) continue;

	            String otherOwnerStr = other.getPersistentData().m_128461_("OWNER_UUID");
	            if (!ownerUuid.toString().equals(otherOwnerStr)) continue;
	 
	            // Example: if the current Blue is at tick 10 and another at tick 40, the other is
	            // queued for removal. If the current Blue is at 40 and another at 10, the current
	            // one is discarded and the method returns at once.
	            if (other.f_19797_ >= current.f_19797_ &&
	                    (other.f_19797_ != current.f_19797_ || other.m_19879_() <= current.m_19879_())) {
	                toRemove.add(other);
	            } else {
	                current.m_146870_();
	                return;
	            }
	        }
 
	        for (Entity e : toRemove) {
	            e.m_146870_();
	        }
	    }
	
	    public static boolean shouldLaunchBlueFromHand(LevelAccessor world, Entity entity) {
	        // 이 로직이 false를 반환하면 mixin 함수가 즉시 종료됩니다 (return).
	        if (!shouldExtendBlue(world, entity)) {
	            return false;
	        }

	        // Passes only when the extension gate passes and the owner resolves to a living
	        // entity; the owner's health is not checked.
	        Entity owner = getOwner(world, entity);

	        // 소유자가 LivingEntity이면 생존 여부와 관계없이 블루를 유지하고 이동시킵니다.
	        if (owner instanceof LivingEntity) {
	            return true;
	        }

	        return false;
	    }
	
	    public static boolean hasImpactWithEntity(LevelAccessor world, Entity projectile, Entity owner) {
	        if (!(world instanceof net.minecraft.world.level.Level level)) {
	            return false;
	        }
	
	        try {
	            List<Entity> hits = level.m_6249_(
	                    projectile,
	                    projectile.m_20191_().m_82400_(0.5D),
	                    other -> other != owner
	                            && other != projectile
	                            && !(other instanceof BlueEntity)
	                            && !other.m_213877_()
	            );
	            return !hits.isEmpty();
	        } catch (Throwable ignored) {
	            return false;
	        }
	    }
	
	    public static boolean shouldBypassAddon(LevelAccessor world, Entity entity) {
	        return false;
	    }

	    public static boolean isGojoWithoutSixEyesOwner(LevelAccessor world, Entity entity) {
	        try {
	            // Only player owners can lack six eyes; mob owners, missing owners and any error
	            // all return false.
	            Entity owner = getOwner(world, entity);
	            if (!(owner instanceof Player)) {
	                return false;
	            }
	
	            return GojoSixEyesService.isGojoWithoutSixEyes(owner);
	        } catch (Throwable ignored) {
	            return false;
	        }
	    }
	}
}
