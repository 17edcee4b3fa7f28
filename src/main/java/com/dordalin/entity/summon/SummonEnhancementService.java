/*
 * Scales up the health of summoned living entities when the summoning player has the enhancement
 * toggle on, and charges the extra strength in curse power. The scale factor compares the
 * summoner's max health and Strength level with the summon's default max health, and it is never
 * below 1. Before a skill is cast, the selected cost is raised by (multiplier - 1) times the
 * summon's base HP, taken from a skill table or, for spirits released by technique 18, from the
 * stored spirit in a separate dimension. At spawn time the same multiplier is applied to the
 * entity's max and current health. Doll spawns pay their cost directly, and released spirits are
 * marked in NBT so that the boost is not stacked.
 */
package com.dordalin.entity.summon;

import com.dordalin.system.util.PlayerPersistentData;
import com.dordalin.system.util.TranslationKeyComponentService;

import java.util.Map;
import java.util.UUID;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.LazyOptional;

public final class SummonEnhancementService
{
    /**
     * Tolerance for the double comparisons of health, attack and the spirit group number.
     */
    private static final double EPS = 1e-6;
    private static final String GETO_MANIP_DIMENSION_ID = "jujutsucraft:cursed_spirit_manipulation_dimension";

    /**
     * Technique ids are compared only after Math.round, so a stored 5.6 or 6.4 both count as 6.
     */
    private static final double TECHNIQUE_MEGUMI = 6.0;
    private static final double TECHNIQUE_DAGON = 8.0;
    private static final double TECHNIQUE_GETO = 18.0;
    private static final double TECHNIQUE_YAGA = 33.0;
    private static final double TECHNIQUE_JUNPEI = 35.0;
    private static final double TECHNIQUE_DHRUV = 37.0;
    private static final double TECHNIQUE_ROZETSU = 43.0;

    // Skill id (technique * 100 + selected skill) -> base max health of the summoned entity
    private static final Map<Double, Double> ENHANCEABLE_SUMMON_SKILL_BASE_HP = Map.ofEntries(
            Map.entry(605.0, 60.0),
            Map.entry(606.0, 60.0),
            Map.entry(607.0, 150.0),
            Map.entry(608.0, 125.0),
            Map.entry(609.0, 200.0),
            Map.entry(610.0, 65.0),
            Map.entry(611.0, 300.0),
            Map.entry(613.0, 200.0),
            Map.entry(614.0, 220.0),
            Map.entry(615.0, 180.0),
            Map.entry(617.0, 280.0),
            Map.entry(618.0, 480.0),
            Map.entry(806.0, 15.0),
            Map.entry(807.0, 40.0),
            Map.entry(1812.0, 100.0),
            Map.entry(3306.0, 60.0),
            Map.entry(3310.0, 60.0),
            Map.entry(3315.0, 60.0),
            Map.entry(3505.0, 100.0),
            Map.entry(3705.0, 300.0),
            Map.entry(3706.0, 80.0),
            Map.entry(4305.0, 80.0),
            Map.entry(4306.0, 120.0),
            Map.entry(4307.0, 150.0)
    );

    /**
     * Persistent-data flag set on a released spirit once its health has been multiplied, so that
     * later releases only charge the cost and do not scale it again.
     */
    private static final String ENHANCED_MARKER_KEY = "jja.summon_enhancement_applied";

    private SummonEnhancementService() {}

    /**
     * Enhancement applies only to players with the toggle stored as on, so mobs and null summoners
     * always get a multiplier path returning 1.
     */
    public static boolean isEnabledForSummoner(Entity summoner)
    {
        return summoner instanceof Player player && PlayerPersistentData.getSummonEnhancementEnabled(player);
    }

    /**
     * Adds the enhancement surcharge to the cost of the currently selected technique in place;
     * every guard exits without touching the cost, so disabled players, unsupported techniques and
     * the excluded selection pay the normal price.
     */
    public static void applySurchargeToSelectedCost(Player player, JujutsucraftModVariables.PlayerVariables cap)
    {
        if(player == null || cap == null || !isEnabledForSummoner(player))
        {
            return;
        }
        if(!isSupportedTechnique(cap))
        {
            return;
        }
        if(isPiercingBloodSelection(cap))
        {
            return;
        }

        // A result of 0 (unknown skill, or no matching stored spirit) means no surcharge.
        double h0 = resolveSelectedBaseHp(player, cap);
        if(h0 <= 0.0)
        {
            return;
        }
        double multiplier = computeMultiplierFromSummoner(player, h0);
        if(multiplier <= 1.0)
        {
            return;
        }

        // Example: base HP 60 and multiplier 2.0 give an extra 60, so a base cost of 100 becomes
        // 160.
        double extraCost = (multiplier - 1.0) * h0;
        // A negative stored cost is treated as 0 before the surcharge is added, and the sum is
        // rounded to a whole number.
        double baseCost = Math.max(0.0, cap.PlayerSelectCurseTechniqueCost);
        cap.PlayerSelectCurseTechniqueCost = Math.round(baseCost + extraCost);
    }

    /**
     * Finds the default max health of what the selected skill would summon, or 0 when none is
     * known.
     */
    private static double resolveSelectedBaseHp(Player player, JujutsucraftModVariables.PlayerVariables cap)
    {
        if(player == null || cap == null)
        {
            return 0.0;
        }

        double currentTechnique = cap.SecondTechnique ? cap.PlayerCurseTechnique2 : cap.PlayerCurseTechnique;
        double roundedTechnique = Math.round(currentTechnique);
        // Technique 18 summons whichever spirit the player has stored, so its HP comes from that
        // spirit rather than from the table.
        if(roundedTechnique == TECHNIQUE_GETO)
        {
            double getoBaseHp = resolveGetoBaseHpBySelectedName(player, cap.PlayerSelectCurseTechniqueName);
            if(getoBaseHp > 0.0)
            {
                return getoBaseHp;
            }
            return 0.0;
        }

        // Example: technique 6 with skill 7 selected gives key 607, which maps to 150.
        double skill = resolveCurrentSelectedSkill(cap);
        Double h0 = ENHANCEABLE_SUMMON_SKILL_BASE_HP.get(roundSkill(skill));
        return h0 == null ? 0.0 : h0;
    }

    /**
     * Looks up the stored spirit whose name matches the selection and returns that entity type's
     * default max health; only works on the server, and returns 0 on any missing piece.
     */
    private static double resolveGetoBaseHpBySelectedName(Player player, String selectedName)
    {
        if(!(player instanceof ServerPlayer serverPlayer))
        {
            return 0.0;
        }
        // The selected name may carry a count suffix, which stored names do not have, so it is
        // removed before comparing.
        String selectedBaseName = toBaseName(selectedName);
        if(selectedBaseName.isEmpty())
        {
            return 0.0;
        }

        ResourceKey<Level> manipulationKey;
        try
        {
            // Any failure to build the dimension key is treated as "no stored spirit" rather than
            // propagated.
            manipulationKey = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(GETO_MANIP_DIMENSION_ID));
        }
        catch (Throwable ignored)
        {
            return 0.0;
        }
        // If that dimension is not present on the server, no spirit can be found.
        ServerLevel manipulationLevel = serverPlayer.f_8924_.m_129880_(manipulationKey);
        if(manipulationLevel == null)
        {
            return 0.0;
        }

        // Stored spirits are kept at (0, yPos, 0) in the manipulation dimension
        double friendNum = player.getPersistentData().m_128459_("friend_num");
        // Slots are numbered from 1 and read in order; the first slot with a y value of 0 ends the
        // scan, so slots after a gap are never reached. The loop is capped at 9999 slots.
        for(int index = 1; index < 10000; index++)
        {
            String key = "data_cursed_spirit_manipulation" + index;
            double yPos = player.getPersistentData().m_128459_(key);
            if(yPos == 0.0)
            {
                break;
            }
            String storedName = player.getPersistentData().m_128461_(key + "_name");
            if(storedName == null || storedName.isBlank())
            {
                continue;
            }
            // A stored name counts as a match if it equals the selection directly or when one is
            // the translation key and the other its localized text.
            if(!(TranslationKeyComponentService.equalsKeyOrLocalized(selectedBaseName, storedName) ||
                    selectedBaseName.equals(storedName)))
            {
                continue;
            }

            // Searches a 1.2-block box around the stored spirit's position for live entities.
            Vec3 center = new Vec3(0.0, yPos, 0.0);
            AABB box = new AABB(center, center).m_82400_(0.6);
            for(Entity candidate : manipulationLevel.m_6443_(Entity.class, box, Entity::m_6084_))
            {
                if(!(candidate instanceof LivingEntity living))
                {
                    continue;
                }
                // The candidate's display name must equal the stored name exactly, which filters
                // out other spirits stored near the same height.
                if(!storedName.equals(candidate.m_7755_().getString()))
                {
                    continue;
                }
                // When the player has a group number, only spirits tagged with the same number
                // within EPS are accepted; a player value of 0 skips this check.
                if(friendNum != 0.0)
                {
                    double worker = candidate.getPersistentData().m_128459_("friend_num_worker");
                    if(Math.abs(worker - friendNum) > EPS)
                    {
                        continue;
                    }
                }

                // The first accepted candidate with a positive default health decides the result.
                BaseStats baseStats = resolveBaseStats(living);
                if(baseStats != null && baseStats.baseMaxHealth > 0.0)
                {
                    return baseStats.baseMaxHealth;
                }
            }
        }

        return 0.0;
    }

    // Strips a trailing " ×count" suffix from the selected name
    private static String toBaseName(String selectedName)
    {
        if(selectedName == null)
        {
            return "";
        }
        String trimmed = selectedName.trim();
        if(trimmed.isEmpty())
        {
            return "";
        }
        // Example: "Spirit ×3" becomes "Spirit"; a name that does not contain " ×" after its first
        // character is returned trimmed but otherwise unchanged.
        int sep = trimmed.indexOf(" \u00D7");
        if(sep > 0)
        {
            return trimmed.substring(0, sep).trim();
        }
        return trimmed;
    }

    /**
     * Enhances the entity before adding it to the level, so it enters the world with its scaled
     * health; returns the level's spawn result.
     */
    public static boolean applyEnhancementAndSpawn(ServerLevel level, Entity spawned, Entity summoner)
    {
        applyEnhancement(spawned, summoner);
        return level.m_7967_(spawned);
    }

    /**
     * Returns the multiplier actually applied, or 1 when nothing changed.
     */
    public static double applyEnhancement(Entity spawned, Entity summoner)
    {
        return applyEnhancementInternal(spawned, summoner, true);
    }

    /**
     * When requireHostAdjustedStats is true, an entity whose health and attack still equal its
     * type's defaults is left alone; the spirit-release path passes false to skip that check.
     */
    private static double applyEnhancementInternal(Entity spawned, Entity summoner, boolean requireHostAdjustedStats)
    {
        if(!(spawned instanceof LivingEntity spawnedLiving))
        {
            return 1.0;
        }
        if(!isEnabledForSummoner(summoner))
        {
            return 1.0;
        }

        BaseStats baseStats = resolveBaseStats(spawnedLiving);
        if(baseStats == null || baseStats.baseMaxHealth <= 0.0)
        {
            return 1.0;
        }

        // Without a max health attribute nothing can be scaled.
        AttributeInstance healthAttr = spawnedLiving.m_21051_(Attributes.f_22276_);
        if(healthAttr == null)
        {
            return 1.0;
        }
        AttributeInstance attackAttr = spawnedLiving.m_21051_(Attributes.f_22281_);
        double currentHealth = healthAttr.m_22115_();
        double currentAttack = attackAttr != null ? attackAttr.m_22115_() : 0.0;
        // Both health and attack must equal the defaults for the skip; if either value already
        // differs, the entity is scaled.
        if(requireHostAdjustedStats && approximatelyEqual(currentHealth, baseStats.baseMaxHealth) &&
                approximatelyEqual(currentAttack, baseStats.baseAttackDamage))
        {
            return 1.0;
        }

        // The multiplier is based on the type's default health, but it is applied to the entity's
        // current max health value.
        double multiplier = computeMultiplierFromSummoner(summoner, baseStats.baseMaxHealth);
        if(multiplier <= 1.0)
        {
            return 1.0;
        }

        double nextMaxHealth = currentHealth * multiplier;
        healthAttr.m_22100_(nextMaxHealth);
        // Current health is scaled by the same factor and capped at the new maximum. Example: max
        // 100 and health 50 with multiplier 2 give max 200 and health 100.
        spawnedLiving.m_21153_((float) Math.min(nextMaxHealth, spawnedLiving.m_21223_() * multiplier));
        return multiplier;
    }

    // multiplier = summonerMaxHealth * (strengthAmplifier + 1) / (5 * baseMaxHealth), at least 1
    public static double computeMultiplierFromSummoner(Entity summoner, double baseMaxHealth)
    {
        // Example: summoner max health 200 with Strength amplifier 2 against a base of 60 gives
        // 200 * 3 / 300 = 2.0; with no Strength it gives about 0.67, which is raised to 1.
        if(!(summoner instanceof LivingEntity living))
        {
            return 1.0;
        }
        if(baseMaxHealth <= 0.0)
        {
            return 1.0;
        }
        double summonerMaxHealth = Math.max(0.0, living.m_21233_());
        int strengthAmpPlusOne = 1;
        if(living.m_21023_(MobEffects.f_19600_))
        {
            // If reading the effect fails, the code falls back to the no-Strength factor of 1.
            try
            {
                MobEffectInstance instance = living.m_21124_(MobEffects.f_19600_);
                strengthAmpPlusOne = instance != null ? (instance.m_19564_() + 1) : 1;
            }
            catch (Throwable ignored)
            {
                strengthAmpPlusOne = 1;
            }
        }

        double value = (summonerMaxHealth * Math.max(1, strengthAmpPlusOne)) / (5.0 * baseMaxHealth);
        return Math.max(1.0, value);
    }

    /**
     * Doll spawns charge the full cost at spawn time: the base HP (at least 1) plus any
     * enhancement surcharge, rounded. If the player lacks that much curse power, they get a
     * message and nothing spawns; summoners that are not players spawn with no charge.
     */
    public static boolean spawnYagaDollWithCost(ServerLevel level, Entity spawned, Entity summoner, double baseHp)
    {
        if(summoner instanceof Player player)
        {
            double h0 = Math.max(1.0, baseHp);
            double extra = 0.0;
            if(isEnabledForSummoner(player))
            {
                double multiplier = computeMultiplierFromSummoner(player, h0);
                if(multiplier > 1.0)
                {
                    extra = (multiplier - 1.0) * h0;
                }
            }
            double consume = Math.round(h0 + extra);
            // The cost is taken before spawning, so a failed spawn after a successful charge still
            // keeps the curse power spent.
            if(!consumeCursePower(player, consume))
            {
                if(player instanceof ServerPlayer serverPlayer)
                {
                    serverPlayer.m_5661_(Component.m_237115_("jujutsu.message.dont_use"), true);
                }
                return false;
            }
            return applyEnhancementAndSpawn(level, spawned, summoner);
        }
        return applyEnhancementAndSpawn(level, spawned, summoner);
    }

    /**
     * Enhances a spirit released by its owner and returns the extra curse-power cost to charge, or
     * 0 if the spirit is not flagged as a cursed spirit, is not owned by this player, or the
     * toggle is off.
     */
    public static double applyGetoReleaseEnhancementAndComputeExtraCost(LivingEntity releasedSpirit, Player summoner)
    {
        if(releasedSpirit == null || summoner == null)
        {
            return 0.0;
        }
        if(!releasedSpirit.getPersistentData().m_128471_("CursedSpirit"))
        {
            return 0.0;
        }
        if(!isOwnedBySummoner(releasedSpirit, summoner))
        {
            return 0.0;
        }

        BaseStats baseStats = resolveBaseStats(releasedSpirit);
        if(baseStats == null || baseStats.baseMaxHealth <= 0.0)
        {
            return 0.0;
        }
        double h0 = Math.max(1.0, baseStats.baseMaxHealth);
        // A marker left on a spirit whose max health is back at or below its default no longer
        // matches its stats, so it is cleared and the spirit can be scaled again.
        if(releasedSpirit.getPersistentData().m_128471_(ENHANCED_MARKER_KEY) &&
                isGetoEnhancementMarkerStale(releasedSpirit, h0))
        {
            releasedSpirit.getPersistentData().m_128473_(ENHANCED_MARKER_KEY);
        }

        boolean enhancementEnabled = isEnabledForSummoner(summoner);
        if(enhancementEnabled)
        {
            if(!releasedSpirit.getPersistentData().m_128471_(ENHANCED_MARKER_KEY))
            {
                // The default-stats check is skipped here because a released spirit may still have
                // exactly default stats and should still be scaled.
                double appliedMultiplier = applyEnhancementInternal(releasedSpirit, summoner, false);
                if(appliedMultiplier > 1.0)
                {
                    releasedSpirit.getPersistentData().m_128379_(ENHANCED_MARKER_KEY, true);
                }
            }
        }
        if(!enhancementEnabled)
        {
            return 0.0;
        }

        // The cost is returned whenever the multiplier exceeds 1, even if the marker meant no
        // scaling happened on this release.
        double multiplier = computeMultiplierFromSummoner(summoner, h0);
        if(multiplier <= 1.0)
        {
            return 0.0;
        }
        return Math.round((multiplier - 1.0) * h0);
    }

    /**
     * Charges the extra cost by lowering the pending curse-power change and syncing the player;
     * exceptions and an absent capability leave the player unchanged.
     */
    public static void applyExtraCostToCursePowerChange(Player player, double extraCost)
    {
        if(player == null || extraCost <= 0.0)
        {
            return;
        }
        try
        {
            player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                JujutsucraftModVariables.PlayerVariables cap = capability;
                cap.PlayerCursePowerChange -= extraCost;
                cap.syncPlayerVariables(player);
            });
        }
        catch (Throwable ignored)
        {
        }
    }

    /**
     * Returns true without charging when the amount is 0 or less; returns false when the
     * capability is missing, the balance is too low or an error occurs.
     */
    private static boolean consumeCursePower(Player player, double amount)
    {
        if(player == null || amount <= 0.0)
        {
            return true;
        }
        try
        {
            LazyOptional<JujutsucraftModVariables.PlayerVariables> opt =
                    player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null);
            if(!opt.isPresent())
            {
                return false;
            }
            JujutsucraftModVariables.PlayerVariables vars = opt.orElse(new JujutsucraftModVariables.PlayerVariables());
            if(vars.PlayerCursePower < amount)
            {
                return false;
            }
            // The balance is clamped at 0 and synced to the client right after the deduction.
            vars.PlayerCursePower = Math.max(0.0, vars.PlayerCursePower - amount);
            vars.syncPlayerVariables(player);
            return true;
        }
        catch (Throwable ignored)
        {
            return false;
        }
    }

    // Reads default health and attack from a freshly created entity of the same type
    private static BaseStats resolveBaseStats(LivingEntity spawnedLiving)
    {
        // Defaults are read from a new entity of the same type in the same level, so later changes
        // to the spawned entity's attributes do not affect the base values.
        EntityType<?> type = spawnedLiving.m_6095_();
        if(type == null)
        {
            return null;
        }
        Entity defaultEntity = type.m_20615_(spawnedLiving.m_9236_());
        if(defaultEntity instanceof LivingEntity defaultLiving)
        {
            AttributeInstance baseHealthAttr = defaultLiving.m_21051_(Attributes.f_22276_);
            if(baseHealthAttr == null)
            {
                return null;
            }
            AttributeInstance baseAttackAttr = defaultLiving.m_21051_(Attributes.f_22281_);
            // Types without an attack attribute report 0 attack, which is what the default-stats
            // check in applyEnhancementInternal compares against.
            double baseAttack = baseAttackAttr != null ? baseAttackAttr.m_22115_() : 0.0;
            return new BaseStats(baseHealthAttr.m_22115_(), baseAttack);
        }
        return null;
    }

    /**
     * Treats the marker as stale when the spirit is missing, the base is not positive, there is no
     * health attribute, or max health is not above base + EPS.
     */
    private static boolean isGetoEnhancementMarkerStale(LivingEntity releasedSpirit, double baseMaxHealth)
    {
        if(releasedSpirit == null || baseMaxHealth <= 0.0)
        {
            return true;
        }
        AttributeInstance healthAttr = releasedSpirit.m_21051_(Attributes.f_22276_);
        if(healthAttr == null)
        {
            return true;
        }
        return healthAttr.m_22115_() <= baseMaxHealth + EPS;
    }

    /**
     * Ownership is checked first against the UUID form of OWNER_UUID, then against its string
     * form, either as the exact text or as a parsed UUID; errors in the first check fall through
     * to the second, and errors in the second return false.
     */
    private static boolean isOwnedBySummoner(LivingEntity releasedSpirit, Player summoner)
    {
        if(releasedSpirit == null || summoner == null)
        {
            return false;
        }
        UUID summonerId = summoner.m_20148_();
        if(summonerId == null)
        {
            return false;
        }
        CompoundTag tag = releasedSpirit.getPersistentData();
        try
        {
            if(tag.m_128403_("OWNER_UUID") && summonerId.equals(tag.m_128342_("OWNER_UUID")))
            {
                return true;
            }
        }
        catch (Throwable ignored)
        {
        }

        try
        {
            if(!tag.m_128441_("OWNER_UUID"))
            {
                return false;
            }
            String raw = tag.m_128461_("OWNER_UUID");
            if(raw == null || raw.isBlank())
            {
                return false;
            }
            if(summonerId.toString().equals(raw))
            {
                return true;
            }
            // A string that is not a valid UUID throws, which the catch turns into false.
            return summonerId.equals(UUID.fromString(raw));
        }
        catch (Throwable ignored)
        {
            return false;
        }
    }

    private static boolean approximatelyEqual(double a, double b)
    {
        return Math.abs(a - b) < EPS;
    }

    /**
     * Boxes the rounded value as a Double so that it matches the map's Double keys.
     */
    private static Double roundSkill(double skill)
    {
        return (double) Math.round(skill);
    }

    /**
     * Builds the table key as rounded technique * 100 + rounded selected skill; example: technique
     * 35 with skill 5 gives 3505.
     */
    private static double resolveCurrentSelectedSkill(JujutsucraftModVariables.PlayerVariables cap)
    {
        if(cap == null)
        {
            return 0.0;
        }
        double currentTechnique = cap.SecondTechnique ? cap.PlayerCurseTechnique2 : cap.PlayerCurseTechnique;
        double selected = Math.round(cap.PlayerSelectCurseTechnique);
        return Math.round(currentTechnique) * 100.0 + selected;
    }

    /**
     * Decides whether the toggle is offered: only when the capability is present and the active
     * technique is one of the supported ones.
     */
    public static boolean canToggleFor(Player player)
    {
        if(player == null)
        {
            return false;
        }
        try
        {
            JujutsucraftModVariables.PlayerVariables vars = player
                    .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(null);
            return vars != null && isSupportedTechnique(vars);
        }
        catch (Throwable ignored)
        {
            return false;
        }
    }

    /**
     * Chooses the translation key used to name what the toggle affects: the doll key for technique
     * 33, the cursed-spirit key for 18 and 43, and the shikigami key for everything else or on
     * error.
     */
    public static String resolveToggleTargetLabelKey(Player player)
    {
        if(player == null)
        {
            return "jja.label.shikigami";
        }
        try
        {
            JujutsucraftModVariables.PlayerVariables vars = player
                    .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(null);
            if(vars == null)
            {
                return "jja.label.shikigami";
            }
            double currentTechnique = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
            double rounded = Math.round(currentTechnique);
            if(rounded == TECHNIQUE_YAGA)
            {
                return "item.jujutsucraft.item_doll";
            }
            if(rounded == TECHNIQUE_GETO || rounded == TECHNIQUE_ROZETSU)
            {
                return "gui.jujutsucraft.select_technique.cursed_spirit";
            }
        }
        catch (Throwable ignored)
        {
        }
        return "jja.label.shikigami";
    }

    /**
     * The active technique is the second one when SecondTechnique is set, otherwise the first.
     */
    private static boolean isSupportedTechnique(JujutsucraftModVariables.PlayerVariables cap)
    {
        if(cap == null)
        {
            return false;
        }
        double currentTechnique = cap.SecondTechnique ? cap.PlayerCurseTechnique2 : cap.PlayerCurseTechnique;
        double rounded = Math.round(currentTechnique);
        return rounded == TECHNIQUE_MEGUMI ||
                rounded == TECHNIQUE_DAGON ||
                rounded == TECHNIQUE_GETO ||
                rounded == TECHNIQUE_YAGA ||
                rounded == TECHNIQUE_JUNPEI ||
                rounded == TECHNIQUE_DHRUV ||
                rounded == TECHNIQUE_ROZETSU;
    }

    /**
     * Matches the selection by either its raw translation key or its localized text; if
     * translation throws, only the raw key is checked.
     */
    private static boolean isPiercingBloodSelection(JujutsucraftModVariables.PlayerVariables cap)
    {
        if(cap == null)
        {
            return false;
        }
        String name = cap.PlayerSelectCurseTechniqueName;
        if(name == null || name.isBlank())
        {
            return false;
        }
        try
        {
            String piercingBlood = Component.m_237115_("jujutsu.technique.choso3").getString();
            return name.equals("jujutsu.technique.choso3") || name.equals(piercingBlood);
        }
        catch (Throwable ignored)
        {
            return name.equals("jujutsu.technique.choso3");
        }
    }

    /**
     * Default max health and attack damage of an entity type, as read by resolveBaseStats.
     */
    private record BaseStats(double baseMaxHealth, double baseAttackDamage) {}
}
