package com.dordalin.entity.technique;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Nyoi staff recall for Kashimo's CT: the staffs the player has planted come back as items.
 */
public final class KashimoNyoiRecallTechniqueService {
    private KashimoNyoiRecallTechniqueService() {}

    /**
     * Every planted staff in the player's level whose OWNER_UUID is the player is removed and
     * handed back as one staff item. Staffs of other players are left alone.
     */
    public static void recallNyoiStaffs(ServerPlayer player) {
        if (player == null) return;
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) return;

        try {
            Item staffItem = JujutsucraftModItems.NYOI_STAFF.get();
            if (staffItem == null) return;

            String ownerUuid = player.m_20148_().toString();
            Vec3 center = player.m_20182_();
            // The box spans the whole level, so staffs planted far away are recalled too.
            AABB box = new AABB(center, center).m_82400_(30000000);
            List<Entity> staffs = new ArrayList<>();
            for (Entity ent : serverLevel.m_6443_(Entity.class, box, e -> true)) {
                try {
                    ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(ent.m_6095_());
                    if (key == null || !"jujutsucraft".equals(key.m_135827_())) continue;
                    if (!key.m_135815_().startsWith("nyoi_staff")) continue;
                    if (!ownerUuid.equals(ent.getPersistentData().m_128461_("OWNER_UUID"))) continue;
                    staffs.add(ent);
                } catch (Throwable ignored) {
                }
            }

            // Removal happens after the search so the level's entity list is not changed while it
            // is read.
            for (Entity staff : staffs) {
                staff.m_146870_();
                ItemHandlerHelper.giveItemToPlayer(player, new ItemStack(staffItem));
            }
        } catch (RuntimeException e) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("KashimoNyoiRecallTechniqueService: failed to recall staffs", e);
            }
        }
    }
}
