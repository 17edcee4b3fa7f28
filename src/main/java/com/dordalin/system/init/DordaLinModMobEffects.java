/*
 * Registers six mob effects under this mod's id, each built from its class's no-argument
 * constructor when Forge fires effect registration; register(bus) attaches the register to the mod
 * event bus.
 */
package com.dordalin.system.init;

import com.dordalin.entity.effect.mob.BlackFlashMobEffect;
import com.dordalin.entity.effect.mob.CooldownTimeDollMobEffect;
import com.dordalin.entity.effect.mob.CooldownTimeShadowMobEffect;
import com.dordalin.entity.effect.mob.CooldownTimeTeleportMobEffect;
import com.dordalin.entity.effect.mob.CurtainMobEffect;
import com.dordalin.entity.effect.mob.ShadowsMobEffect;
import com.dordalin.system.constant.DordaLinConstants;

import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * 이 모드에서 추가한 mob effect 등록용 레지스트리
 * @see net.minecraft.world.effect.MobEffect
 */
public final class DordaLinModMobEffects {
    private DordaLinModMobEffects() {}
    public static final DeferredRegister<MobEffect> REGISTRY =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, DordaLinConstants.MOD_ID);

    /**
     * Each string becomes the registry path under MOD_ID, which commands such as /effect refer to;
     * the Java field name is not part of it.
     */
    public static final RegistryObject<MobEffect> COOLDOWN_TIME_TELEPORT =
            REGISTRY.register("cooldown_time_teleport", CooldownTimeTeleportMobEffect::new);

    public static final RegistryObject<MobEffect> BLACK_FLASH =
            REGISTRY.register("black_flash", BlackFlashMobEffect::new);

    public static final RegistryObject<MobEffect> COOLDOWN_TIME_DOLL =
            REGISTRY.register("cooldown_time_doll", CooldownTimeDollMobEffect::new);

    /**
     * The registry path is shadow while the class is ShadowsMobEffect; only the path string
     * identifies the effect outside the code.
     */
    public static final RegistryObject<MobEffect> SHADOW =
            REGISTRY.register("shadow", ShadowsMobEffect::new);

    public static final RegistryObject<MobEffect> COOLDOWN_TIME_SHADOW =
            REGISTRY.register("cooldown_time_shadow", CooldownTimeShadowMobEffect::new);

    /**
     * The path here is curtain_effect, not curtain, so it reads differently from the curtain
     * block's path, though blocks and effects sit in separate registries.
     */
    public static final RegistryObject<MobEffect> CURTAIN =
            REGISTRY.register("curtain_effect", CurtainMobEffect::new);

    public static void register(IEventBus bus) {
        REGISTRY.register(bus);
    }
}
