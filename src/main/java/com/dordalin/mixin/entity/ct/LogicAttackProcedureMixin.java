/*
 * Widens the host mod's attack-permission check so that cursed spirits can hit other cursed
 * spirits when a config switch is on. The handler runs after execute has produced its verdict and
 * can only turn a false result into true, so it never denies an attack. It first finds the player
 * behind the attacker: the attacker itself, or an owner found through OwnableEntity or an
 * OWNER_UUID tag. It then tries the Mahito special cases, and then the rule that both sides must
 * be cursed spirits. The @Unique methods forward to the nested service class, which does every
 * lookup, and any exception leaves the original verdict in place.
 */
package com.dordalin.mixin.entity.ct;

import com.dordalin.system.config.DordaLinConfigs;

import java.util.UUID;

import net.mcreator.jujutsucraft.entity.MahitoEntity;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.LogicAttackProcedure;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = LogicAttackProcedure.class, priority = 1000)
public class LogicAttackProcedureMixin
{
    /**
     * Injected at RETURN so that cir already holds the original verdict; cancellable is needed for
     * setReturnValue to replace it.
     */
    @Inject(method = "execute", at = @At("RETURN"), remap = false, cancellable = true)
    private static void dordalin$allowFriendlyCursedSpiritHits(LevelAccessor world, Entity attacker, Entity target,
                                                                   CallbackInfoReturnable<Boolean> cir)
    {
        try
        {
            if (cir == null)
                return;
            Boolean ret = cir.getReturnValue();
            // A null or true verdict is left alone, so only a denied hit can be reopened.
            if (ret == null || ret.booleanValue())
                return; // attack already allowed
            if (!DordaLinConfigs.ALLOW_CURSED_SPIRIT_FRIENDLY_HITS.get())
                return;

            // Respect explicit ranged-only flag
            try
            {
                // An attacker flagged onlyRanged keeps its denial. If reading its data throws, the
                // flag check is skipped and evaluation goes on.
                if (attacker != null && attacker.getPersistentData().m_128471_("onlyRanged"))
                    return;
            }
            catch (Throwable ignored)
            {
            }

            // owner is the player whose data decides the cursed-spirit rule. A non-player attacker
            // with no player owner that can be resolved ends the hook, and the result stays false.
            Player owner = null;
            if (attacker instanceof Player p)
            {
                owner = p;
            }
            else
            {
                owner = resolveOwnerPlayer(world, attacker);
                if (owner == null)
                    return;
            }

            // If target is a player, do not override JJK logic here
            if (target instanceof Player)
                return;

            // Special-case: Mahito attackers targeting Dolls/Pandas or Stevenson Screens.
            if (shouldAllowMahitoSpecialHits(attacker, owner, target))
            {
                cir.setReturnValue(true);
                return;
            }

            boolean attackerCursedSpirit = false;
            boolean targetCursedSpirit = false;
            try
            {
                // The CursedSpirit flag is read from the owner, not the attacker, so a summon
                // counts as a cursed spirit when its player does. A failed read counts as false.
                attackerCursedSpirit = owner.getPersistentData().m_128471_("CursedSpirit");
            }
            catch (Throwable ignored)
            {
                attackerCursedSpirit = false;
            }
            try
            {
                targetCursedSpirit = target.getPersistentData().m_128471_("CursedSpirit");
            }
            catch (Throwable ignored)
            {
                targetCursedSpirit = false;
            }

            // Both sides must carry the flag. For example, a cursed-spirit owner's attack on an
            // unflagged mob keeps its denial.
            if (!(attackerCursedSpirit && targetCursedSpirit))
                return;

            // Targets owned by the same player stay protected.
            try
            {
                if (isOwnedByPlayer(target, owner))
                    return;
            }
            catch (Throwable ignored)
            {
            }

            // Reached only when owner and target are both flagged, the target is not a player, and
            // the target is not owned by owner.
            cir.setReturnValue(true);
        }
        catch (Throwable ignored)
        {
        }
    }

    @Unique
    private static boolean isOwnedByPlayer(Entity target, Player owner)
    {
        return LogicAttackProcedureMixin.LogicAttackProcedureHookService.isOwnedByPlayer(target, owner);
    }

    @Unique
    private static Player resolveOwnerPlayer(LevelAccessor world, Entity attacker)
    {
        return LogicAttackProcedureMixin.LogicAttackProcedureHookService.resolveOwnerPlayer(world, attacker);
    }

    @Unique
    private static boolean shouldAllowMahitoSpecialHits(Entity attacker, Player owner, Entity target)
    {
        return LogicAttackProcedureMixin.LogicAttackProcedureHookService.shouldAllowMahitoSpecialHits(attacker, owner, target);
    }

    @Unique
    private static boolean isMahitoAttacker(Entity attacker, Player owner)
    {
        return LogicAttackProcedureMixin.LogicAttackProcedureHookService.isMahitoAttacker(attacker, owner);
    }

    @Unique
    private static boolean isIdleTransfigurationActive(Entity attacker, Player owner)
    {
        return LogicAttackProcedureMixin.LogicAttackProcedureHookService.isIdleTransfigurationActive(attacker, owner);
    }

    @Unique
    private static boolean isIdleTransfigurationSkill(Entity entity)
    {
        return LogicAttackProcedureMixin.LogicAttackProcedureHookService.isIdleTransfigurationSkill(entity);
    }

    @Unique
    private static boolean isDollOrPanda(Entity target)
    {
        return LogicAttackProcedureMixin.LogicAttackProcedureHookService.isDollOrPanda(target);
    }

    @Unique
    private static boolean isStevensonScreen(Entity target)
    {
        return LogicAttackProcedureMixin.LogicAttackProcedureHookService.isStevensonScreen(target);
    }

    /**
     * Stateless static helpers. On any error, each one returns false or null instead of throwing.
     */
    private static final class LogicAttackProcedureHookService
    {
        public static boolean isOwnedByPlayer(Entity target, Player owner)
        {
            if (target == null || owner == null)
                return false;
            // An identity match covers the case where the resolved owner is itself the target.
            if (target == owner)
                return true;

            try
            {
                // First ownership source: the OwnableEntity owner UUID, compared with owner's
                // UUID.
                if (target instanceof OwnableEntity ownable)
                {
                    UUID ownerUuid = ownable.m_21805_();
                    if (ownerUuid != null && ownerUuid.equals(owner.m_20148_()))
                        return true;
                }
            }
            catch (Throwable ignored)
            {
            }

            try
            {
                // Second ownership source: the OWNER_UUID string tag. A missing or empty tag means
                // not owned, and a malformed string makes UUID.fromString throw, which is caught
                // as not owned.
                if (!target.getPersistentData().m_128441_("OWNER_UUID"))
                    return false;
                String ownerUuidStr = target.getPersistentData().m_128461_("OWNER_UUID");
                if (ownerUuidStr == null || ownerUuidStr.isEmpty())
                    return false;
                return owner.m_20148_().equals(UUID.fromString(ownerUuidStr));
            }
            catch (Throwable ignored)
            {
                return false;
            }
        }

        public static Player resolveOwnerPlayer(LevelAccessor world, Entity attacker)
        {
            if (attacker == null)
                return null;
            try
            {
                // Turning a UUID into a loaded entity needs a ServerLevel, so on any other
                // LevelAccessor both lookups give up. An entity that is found but is not a Player
                // is ignored.
                if (attacker instanceof OwnableEntity ownable)
                {
                    UUID ownerUuid = ownable.m_21805_();
                    if (ownerUuid != null && world instanceof ServerLevel serverLevel)
                    {
                        Entity owner = serverLevel.m_8791_(ownerUuid);
                        if (owner instanceof Player p)
                            return p;
                    }
                }
            }
            catch (Throwable ignored)
            {
            }

            try
            {
                // Falls back to the OWNER_UUID tag when the OwnableEntity path found no player.
                if (!attacker.getPersistentData().m_128441_("OWNER_UUID") || !(world instanceof ServerLevel serverLevel))
                    return null;
                String ownerUuidStr = attacker.getPersistentData().m_128461_("OWNER_UUID");
                if (ownerUuidStr == null || ownerUuidStr.isEmpty())
                    return null;
                UUID uuid = java.util.UUID.fromString(ownerUuidStr);
                if (uuid == null)
                    return null;
                Entity owner = serverLevel.m_8791_(uuid);
                if (owner instanceof Player p)
                    return p;
            }
            catch (Throwable ignored)
            {
            }
            return null;
        }

        public static boolean shouldAllowMahitoSpecialHits(Entity attacker, Player owner, Entity target)
        {
            if (attacker == null || target == null)
                return false;
            // A Mahito attacker gets two exceptions that bypass the cursed-spirit rule.
            if (!isMahitoAttacker(attacker, owner))
                return false;

            // A doll or panda target is always hittable by a Mahito attacker. A Stevenson screen
            // is hittable only while neither the attacker nor the owner has the skill value that
            // isIdleTransfigurationActive checks.
            if (isDollOrPanda(target))
                return true;
            if (isStevensonScreen(target))
                return !isIdleTransfigurationActive(attacker, owner);

            return false;
        }

        public static boolean isMahitoAttacker(Entity attacker, Player owner)
        {
            // A MahitoEntity qualifies at once. Otherwise the owner, or the attacker when it is
            // itself a player, qualifies if either technique slot rounds to 15.
            if (attacker instanceof MahitoEntity)
                return true;
            Player player = owner;
            if (player == null && attacker instanceof Player p)
                player = p;
            if (player == null)
                return false;
            try
            {
                // When the capability is absent, a fresh PlayerVariables is used, so the check
                // reads its default values instead of failing.
                var vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftModVariables.PlayerVariables());
                return Math.round(vars.PlayerCurseTechnique) == 15L || Math.round(vars.PlayerCurseTechnique2) == 15L;
            }
            catch (Throwable ignored)
            {
                return false;
            }
        }

        public static boolean isIdleTransfigurationActive(Entity attacker, Player owner)
        {
            if (isIdleTransfigurationSkill(attacker))
                return true;
            if (owner != null && isIdleTransfigurationSkill(owner))
                return true;
            return false;
        }

        public static boolean isIdleTransfigurationSkill(Entity entity)
        {
            if (entity == null)
                return false;
            try
            {
                // An exact double comparison with 1505.0, so a nearby value such as 1505.5 does
                // not match.
                return Double.compare(entity.getPersistentData().m_128459_("skill"), 1505.0D) == 0;
            }
            catch (Throwable ignored)
            {
                return false;
            }
        }

        public static boolean isDollOrPanda(Entity target)
        {
            // The entity type is mapped to its registry key. Only the jujutsucraft namespace with
            // path doll_1 or panda_normal matches, so a vanilla panda, whose key is
            // minecraft:panda, returns false.
            if (target == null || target.m_6095_() == null)
                return false;
            try
            {
                ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
                if (key == null)
                    return false;
                if (!"jujutsucraft".equals(key.m_135827_()))
                    return false;
                String path = key.m_135815_();
                return "doll_1".equals(path) || "panda_normal".equals(path);
            }
            catch (Throwable ignored)
            {
                return false;
            }
        }

        public static boolean isStevensonScreen(Entity target)
        {
            // Same registry-key test as isDollOrPanda, but matching only the path
            // stevenson_screen.
            if (target == null || target.m_6095_() == null)
                return false;
            try
            {
                ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
                if (key == null)
                    return false;
                if (!"jujutsucraft".equals(key.m_135827_()))
                    return false;
                return "stevenson_screen".equals(key.m_135815_());
            }
            catch (Throwable ignored)
            {
                return false;
            }
        }
    }
}
