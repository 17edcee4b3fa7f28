// Stand-in for the host mod's mob effect registry: the effects the mod names, as plain effects.
package net.mcreator.jujutsucraft.init;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class JujutsucraftModMobEffects {
    public static final DeferredRegister<MobEffect> REGISTRY = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "jujutsucraft");

    public static final RegistryObject<MobEffect> ATTACKING = effect("attacking");
    public static final RegistryObject<MobEffect> BRAIN_DAMAGE = effect("brain_damage");
    public static final RegistryObject<MobEffect> COMEDIAN = effect("comedian");
    public static final RegistryObject<MobEffect> COOLDOWN_TIME = effect("cooldown_time");
    public static final RegistryObject<MobEffect> COOLDOWN_TIME_COMBAT = effect("cooldown_time_combat");
    public static final RegistryObject<MobEffect> COOLDOWN_TIME_SIMPLE_DOMAIN = effect("cooldown_time_simple_domain");
    public static final RegistryObject<MobEffect> CURSED_TECHNIQUE = effect("cursed_technique");
    public static final RegistryObject<MobEffect> DEEP_CONCENTRATION = effect("deep_concentration");
    public static final RegistryObject<MobEffect> DOMAIN_AMPLIFICATION = effect("domain_amplification");
    public static final RegistryObject<MobEffect> DOMAIN_EXPANSION = effect("domain_expansion");
    public static final RegistryObject<MobEffect> FALLING_BLOSSOM_EMOTION = effect("falling_blossom_emotion");
    public static final RegistryObject<MobEffect> FATIGUE = effect("fatigue");
    public static final RegistryObject<MobEffect> FLY_EFFECT = effect("fly_effect");
    public static final RegistryObject<MobEffect> GUARD = effect("guard");
    public static final RegistryObject<MobEffect> INFINITY_EFFECT = effect("infinity_effect");
    public static final RegistryObject<MobEffect> JACKPOT = effect("jackpot");
    public static final RegistryObject<MobEffect> NEUTRALIZATION = effect("neutralization");
    public static final RegistryObject<MobEffect> PHYSICAL_GIFTED_EFFECT = effect("physical_gifted_effect");
    public static final RegistryObject<MobEffect> PRAYER_SONG = effect("prayer_song");
    public static final RegistryObject<MobEffect> PROJECTION_SORCERY = effect("projection_sorcery");
    public static final RegistryObject<MobEffect> REVERSE_CURSED_TECHNIQUE = effect("reverse_cursed_technique");
    public static final RegistryObject<MobEffect> SIMPLE_DOMAIN = effect("simple_domain");
    public static final RegistryObject<MobEffect> SIX_EYES = effect("six_eyes");
    public static final RegistryObject<MobEffect> SUKUNA_EFFECT = effect("sukuna_effect");
    public static final RegistryObject<MobEffect> UNSTABLE = effect("unstable");
    public static final RegistryObject<MobEffect> ZONE = effect("zone");

    static {
        // Effects the mod looks up only by id.
        effect("stun");
        effect("double_jump_effect");
        effect("instant_spirit_bodyof_distorted_killing_effect");
    }

    private static RegistryObject<MobEffect> effect(String name) {
        return REGISTRY.register(name, HostMobEffect::new);
    }

    /** The host's effects carry their own logic in procedures; here each is a plain effect. */
    private static class HostMobEffect extends MobEffect {
        HostMobEffect() {
            // Every effect here is HARMFUL with colour 0 and ticks no logic, while the host sets a
            // category and colour for each. Anything that checks an effect's category sees HARMFUL
            // for all of them.
            super(MobEffectCategory.HARMFUL, 0);
        }
    }
}
