// Stand-in for Minecraft's Mob: a living entity with a target, an AI switch and navigation.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

public abstract class Mob extends LivingEntity {
    private LivingEntity target;
    private boolean noAi;
    private final PathNavigation navigation = new PathNavigation();

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    /** The slot an item is worn in: the one its item names, otherwise the main hand. */
    public static EquipmentSlot m_147233_(net.minecraft.world.item.ItemStack stack) {
        EquipmentSlot slot = stack.m_41720_() instanceof net.minecraftforge.common.extensions.IForgeItem item ? item.getEquipmentSlot(stack) : null;
        return slot != null ? slot : EquipmentSlot.MAINHAND;
    }

    public LivingEntity m_5448_() { return target; }

    /** Sets the target; the change-target event may cancel or replace it. */
    public void m_6710_(LivingEntity newTarget) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, newTarget);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        this.target = event.getNewTarget();
    }

    public boolean isNoAi() { return noAi; }
    public void m_21557_(boolean noAi) { this.noAi = noAi; }
    public PathNavigation m_21573_() { return navigation; }
    /** The entity credited with this mob's kill: the one that hurt it last. */
    public LivingEntity m_21232_() { return m_21188_(); }
}
