// Stand-in for the host mod's entity type registry: the types the mod names, each making its entity class.
package net.mcreator.jujutsucraft.init;

import net.mcreator.jujutsucraft.entity.BlueEntity;
import net.mcreator.jujutsucraft.entity.DagonEntity;
import net.mcreator.jujutsucraft.entity.EntityWombProfusionEntity;
import net.mcreator.jujutsucraft.entity.GojoSatoruEntity;
import net.mcreator.jujutsucraft.entity.MahitoEntity;
import net.mcreator.jujutsucraft.entity.NueEntity;
import net.mcreator.jujutsucraft.entity.PurpleEntity;
import net.mcreator.jujutsucraft.entity.RabbitEscapeEntity;
import net.mcreator.jujutsucraft.entity.Rika2Entity;
import net.mcreator.jujutsucraft.entity.RikaEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class JujutsucraftModEntities {
    public static final DeferredRegister<EntityType<?>> REGISTRY = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "jujutsucraft");

    public static final RegistryObject<EntityType<EntityWombProfusionEntity>> ENTITY_WOMB_PROFUSION = REGISTRY.register("entity_womb_profusion",
            () -> EntityType.Builder.<EntityWombProfusionEntity>m_20704_(EntityWombProfusionEntity::new, MobCategory.MONSTER).m_20712_("entity_womb_profusion"));
    public static final RegistryObject<EntityType<PurpleEntity>> PURPLE = REGISTRY.register("purple",
            () -> EntityType.Builder.<PurpleEntity>m_20704_(PurpleEntity::new, MobCategory.MONSTER).m_20712_("purple"));
    public static final RegistryObject<EntityType<RikaEntity>> RIKA = REGISTRY.register("rika",
            () -> EntityType.Builder.<RikaEntity>m_20704_(RikaEntity::new, MobCategory.MONSTER).m_20712_("rika"));
    public static final RegistryObject<EntityType<Rika2Entity>> RIKA_2 = REGISTRY.register("rika_2",
            () -> EntityType.Builder.<Rika2Entity>m_20704_(Rika2Entity::new, MobCategory.MONSTER).m_20712_("rika_2"));
    // Told apart by their registry names when the mod decides who may use reverse cursed technique.
    public static final RegistryObject<EntityType<DagonEntity>> DAGON = REGISTRY.register("dagon",
            () -> EntityType.Builder.<DagonEntity>m_20704_(DagonEntity::new, MobCategory.MONSTER).m_20712_("dagon"));
    public static final RegistryObject<EntityType<MahitoEntity>> MAHITO = REGISTRY.register("mahito",
            () -> EntityType.Builder.<MahitoEntity>m_20704_(MahitoEntity::new, MobCategory.MONSTER).m_20712_("mahito"));
    // Made by the host's summoning procedures (stand-ins here), which the mod hooks.
    public static final RegistryObject<EntityType<BlueEntity>> BLUE = REGISTRY.register("blue",
            () -> EntityType.Builder.<BlueEntity>m_20704_(BlueEntity::new, MobCategory.MONSTER).m_20712_("blue"));
    public static final RegistryObject<EntityType<NueEntity>> NUE = REGISTRY.register("nue",
            () -> EntityType.Builder.<NueEntity>m_20704_(NueEntity::new, MobCategory.MONSTER).m_20712_("nue"));
    public static final RegistryObject<EntityType<RabbitEscapeEntity>> RABBIT_ESCAPE = REGISTRY.register("rabbit_escape",
            () -> EntityType.Builder.<RabbitEscapeEntity>m_20704_(RabbitEscapeEntity::new, MobCategory.MONSTER).m_20712_("rabbit_escape"));
    public static final RegistryObject<EntityType<HostMob>> ENTITY_PROJECTION_SORCERY = hostMob("entity_projection_sorcery");
    public static final RegistryObject<EntityType<HostMob>> SEA_SERPENT_MINI = hostMob("sea_serpent_mini");
    public static final RegistryObject<EntityType<HostMob>> SUKUNA = hostMob("sukuna");
    public static final RegistryObject<EntityType<HostMob>> SUKUNA_FUSHIGURO = hostMob("sukuna_fushiguro");
    // Bosses whose deaths drop the mod's loot (named only by id there).
    public static final RegistryObject<EntityType<GojoSatoruEntity>> GOJO_SATORU = REGISTRY.register("gojo_satoru",
            () -> EntityType.Builder.<GojoSatoruEntity>m_20704_(GojoSatoruEntity::new, MobCategory.MONSTER).m_20712_("gojo_satoru"));
    public static final RegistryObject<EntityType<HostMob>> CHOSO = hostMob("choso");
    // Looked up by its registry name by /jja ct itadori.
    public static final RegistryObject<EntityType<HostMob>> TODO_AOI = hostMob("todo_aoi");
    // A planted Nyoi staff: Kashimo's staff recall finds it by its registry name.
    public static final RegistryObject<EntityType<HostMob>> NYOI_STAFF = hostMob("nyoi_staff");
    // Mahito's hits on these are told apart by their registry names.
    public static final RegistryObject<EntityType<HostMob>> DOLL_1 = hostMob("doll_1");
    public static final RegistryObject<EntityType<HostMob>> PANDA_NORMAL = hostMob("panda_normal");
    public static final RegistryObject<EntityType<HostMob>> STEVENSON_SCREEN = hostMob("stevenson_screen");

    private static RegistryObject<EntityType<HostMob>> hostMob(String name) {
        return REGISTRY.register(name, () -> EntityType.Builder.<HostMob>m_20704_(HostMob::new, MobCategory.MONSTER).m_20712_(name));
    }

    /** The mod names these types but never their entity classes; each makes a plain mob. */
    public static class HostMob extends Mob {
        public HostMob(EntityType<? extends HostMob> type, Level world) {
            super(type, world);
        }
    }
}
