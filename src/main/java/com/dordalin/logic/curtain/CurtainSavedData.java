/*
 * Keeps one curtain record per server level as saved data, so its session, caster, center, radius,
 * progress and break settings survive restarts. get fetches or creates the record through the
 * level's data storage, using load for existing data and the no-argument constructor otherwise.
 * m_7176_ writes the fields back under the same keys load reads. Every setter and clear calls
 * m_77762_, so the storage knows the record changed and must be written again.
 */
package com.dordalin.logic.curtain;

import java.util.UUID;

import javax.annotation.Nonnull;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Persistent data for a currently active Curtain ability.
 * 
 * This class stores the global state of the Curtain domain, ensuring
 * that it persists across server restarts and chunk unloads.
 */
public class CurtainSavedData extends SavedData {
    
    /**
     * Key under which the record is stored; changing it means earlier saved curtains are no longer
     * found.
     */
    private static final String DATA_NAME = "dordalin_curtain";
    
    private UUID curtainId;             // Unique session ID
    private UUID casterUuid;            // Player who deployed this curtain
    private BlockPos centerPos;         // Center of the sphere
    private double radius;              // Current radius of the shell
    private int currentY;               // Current Y-layer being deployed
    private boolean active;             // Is the animation/domain still running?
    
    // Break Logic
    private int breakCounter;           // How many blocks have been broken
    private boolean breakInverted;      // If true, break only works INSIDE the curtain
    
    public static CurtainSavedData get(Level level) {
        if (level instanceof ServerLevel serverLevel) {
            return serverLevel.m_8895_().m_164861_(
                CurtainSavedData::load,
                CurtainSavedData::new,
                DATA_NAME
            );
        }
        // A non-server level gets a fresh, empty record on each call, so changes made through it
        // are not kept and isActive reads false.
        return new CurtainSavedData();
    }
    
    public static CurtainSavedData load(CompoundTag tag) {
        CurtainSavedData data = new CurtainSavedData();
        
        // A missing key leaves the field null, which mirrors the writer skipping null UUIDs.
        if (tag.m_128403_("CurtainID")) {
            data.curtainId = tag.m_128342_("CurtainID");
        }
        if (tag.m_128403_("CasterUUID")) {
            data.casterUuid = tag.m_128342_("CasterUUID");
        }
        // Only CenterX is checked, because the writer always stores all three coordinates together
        // or none of them.
        if (tag.m_128441_("CenterX")) {
            data.centerPos = new BlockPos(
                tag.m_128451_("CenterX"),
                tag.m_128451_("CenterY"),
                tag.m_128451_("CenterZ")
            );
        }
        // Primitive fields are read without presence checks; absent keys give zero or false, the
        // same values a new or cleared record holds.
        data.radius = tag.m_128459_("Radius");
        data.currentY = tag.m_128451_("CurrentY");
        data.active = tag.m_128471_("Active");
        data.breakCounter = tag.m_128451_("BreakCounter");
        data.breakInverted = tag.m_128471_("BreakInverted");
        
        return data;
    }
    
    @Override
    public @Nonnull CompoundTag m_7176_(@Nonnull CompoundTag tag) {
        // Null IDs are omitted rather than written, so a cleared record saves without them and
        // loads back with null.
        if (curtainId != null) tag.m_128362_("CurtainID", curtainId);
        if (casterUuid != null) tag.m_128362_("CasterUUID", casterUuid);
        
        if (centerPos != null) {
            tag.m_128405_("CenterX", centerPos.m_123341_());
            tag.m_128405_("CenterY", centerPos.m_123342_());
            tag.m_128405_("CenterZ", centerPos.m_123343_());
        }
        
        tag.m_128347_("Radius", radius);
        tag.m_128405_("CurrentY", currentY);
        tag.m_128379_("Active", active);
        tag.m_128405_("BreakCounter", breakCounter);
        tag.m_128379_("BreakInverted", breakInverted);
        
        return tag;
    }
    
    // Getters and Setters
    
    @Nullable
    public UUID getCurtainId() { return curtainId; }
    public void setCurtainId(UUID id) { this.curtainId = id; this.m_77762_(); }
    
    @Nullable
    public UUID getCasterUuid() { return casterUuid; }
    public void setCasterUuid(UUID uuid) { this.casterUuid = uuid; this.m_77762_(); }
    
    @Nullable
    public BlockPos getCenterPos() { return centerPos; }
    public void setCenterPos(BlockPos pos) { this.centerPos = pos; this.m_77762_(); }
    
    public double getRadius() { return radius; }
    public void setRadius(double r) { this.radius = r; this.m_77762_(); }
    
    public int getCurrentY() { return currentY; }
    public void setCurrentY(int y) { this.currentY = y; this.m_77762_(); }
    
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; this.m_77762_(); }
    
    public int getBreakCounter() { return breakCounter; }
    /**
     * Each broken block increments the count by one and marks the record changed.
     */
    public void incrementBreakCounter() { this.breakCounter++; this.m_77762_(); }
    public void resetBreakCounter() { this.breakCounter = 0; this.m_77762_(); }
    
    public boolean isBreakInverted() { return breakInverted; }
    public void setBreakInverted(boolean inverted) { this.breakInverted = inverted; this.m_77762_(); }
    
    /**
     * Clears the curtain data (called when removed).
     */
    public void clear() {
        // Returns every field to its default state, so after removal isActive is false and
        // getCenterPos is null; the record itself stays in storage and is reused by the next
        // deploy.
        this.curtainId = null;
        this.casterUuid = null;
        this.centerPos = null;
        this.radius = 0;
        this.currentY = 0;
        this.active = false;
        this.breakCounter = 0;
        this.breakInverted = false;
        this.m_77762_();
    }
}
