// Stand-in for Curios' CuriosApi: slot validators by id and each living entity's curio inventory.
package top.theillusivec4.curios.api;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.util.LazyOptional;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.common.CuriosInventory;

public final class CuriosApi {
    private static final Map<ResourceLocation, Predicate<SlotResult>> PREDICATES = new ConcurrentHashMap<>();

    public static void registerCurioPredicate(ResourceLocation id, Predicate<SlotResult> predicate) {
        PREDICATES.putIfAbsent(id, predicate);
    }

    public static Optional<Predicate<SlotResult>> getCurioPredicate(ResourceLocation id) {
        return Optional.ofNullable(PREDICATES.get(id));
    }

    /** True when any of the named predicates accepts the slot result; an id without a predicate accepts nothing. */
    public static boolean testCurioPredicates(Set<ResourceLocation> predicates, SlotResult slotResult) {
        for (ResourceLocation id : predicates) {
            Predicate<SlotResult> predicate = PREDICATES.get(id);
            if (predicate != null && predicate.test(slotResult)) return true;
        }
        return false;
    }

    /** Empty for an entity that no curios entities file gives a slot. */
    public static LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        ICuriosItemHandler inventory = CuriosInventory.of(entity);
        return inventory == null ? LazyOptional.empty() : LazyOptional.of(() -> inventory);
    }
}
