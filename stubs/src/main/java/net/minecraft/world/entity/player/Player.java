// Stand-in for Minecraft's Player: a living entity with a profile, inventory, abilities, food and item cooldowns.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private float maxUpStep = 0.6F;
    public AbstractContainerMenu f_36096_;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.profile = profile;
        this.uuid = profile.getId();
    }

    /** Drops the stack in front of the player as an item entity. */
    public net.minecraft.world.entity.item.ItemEntity m_36176_(ItemStack stack, boolean traceItem) {
        // Minecraft also gives the drop a pickup delay and throws it forward with random spread;
        // here it gets neither.
        if (stack.m_41619_()) return null;
        net.minecraft.world.entity.item.ItemEntity drop = new net.minecraft.world.entity.item.ItemEntity(level, m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        level.m_7967_(drop);
        return drop;
    }

    public GameProfile m_36316_() { return profile; }
    @Override public Component m_7755_() { return Component.m_237113_(profile.getName()); }
    @Override public String m_6302_() { return profile.getName(); }
    public Inventory m_150109_() { return inventory; }
    public Abilities m_150110_() { return abilities; }
    public FoodData m_36324_() { return foodData; }
    public ItemCooldowns m_36335_() { return cooldowns; }
    public boolean m_7500_() { return abilities.f_35937_; }
    public boolean isCreative() { return m_7500_(); }
    /**
     * Always false, while in Minecraft a player in spectator game mode is a spectator.
     */
    public boolean m_5833_() { return false; }
    public float getStepHeight() { return maxUpStep; }
    public void m_274367_(float step) { this.maxUpStep = step; }
    public void m_5661_(Component message, boolean actionBar) {}
    public void m_213846_(Component message) {}

    /** Forge answers the item-handler capability from the player's inventory slots. */
    @Override
    public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(net.minecraftforge.common.capabilities.Capability<T> cap, net.minecraft.core.Direction side) {
        // Forge picks a wrapper by side, and with no side it also spans armour and offhand. This
        // handler covers only the 36 main slots on every side.
        if (cap == net.minecraftforge.common.capabilities.ForgeCapabilities.ITEM_HANDLER) {
            net.minecraftforge.items.IItemHandler handler = new net.minecraftforge.items.IItemHandler() {
                @Override public int getSlots() { return inventory.m_6643_(); }
                @Override public ItemStack getStackInSlot(int slot) { return inventory.m_8020_(slot); }
            };
            return net.minecraftforge.common.util.LazyOptional.of(() -> handler).cast();
        }
        return super.getCapability(cap, side);
    }

    /** attack: a melee hit as the game deals it, with the player's attack damage; Forge's AttackEntityEvent may cancel it. */
    public void m_5706_(net.minecraft.world.entity.Entity target) {
        // Only the attack-damage attribute is dealt. Minecraft's attack also weighs
        // attack-strength charge, enchantments, critical hits, sweeping and knockback.
        if (MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.AttackEntityEvent(this, target))) return;
        target.m_6469_(m_269291_().m_269075_(this), (float) m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_));
    }

    /** A player tick runs between the player tick events, as Forge posts them. */
    @Override
    public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        super.m_8119_();
        cooldowns.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    @Override public ItemStack m_6844_(EquipmentSlot slot) {
        if (slot == EquipmentSlot.MAINHAND) return inventory.m_36056_();
        if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) return inventory.f_35975_.get(slot.m_20749_());
        return super.m_6844_(slot);
    }
    @Override public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.m_6836_(inventory.f_35977_, stack);
        else if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) inventory.f_35975_.set(slot.m_20749_(), stack);
        else super.m_8061_(slot, stack);
    }
}
