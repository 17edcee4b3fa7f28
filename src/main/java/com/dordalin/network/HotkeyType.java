/*
 * Maps each addon hotkey to a fixed numeric id, with fromId as the reverse lookup.
 */
package com.dordalin.network;

public enum HotkeyType {
    /**
     * The ids are 11 and 13 to 19; no constant uses 12.
     */
    SKILL_SLOT_REGISTER_TOGGLE(11),
    BRAIN_DESTRUCTION(13),
    BRAIN_REGENERATION_TOGGLE(14),
    AUTO_RCT_TOGGLE(15),
    RCT_OUTPUT_TOGGLE(16),
    CURTAIN(17),
    HOLLOW_WICKER_BASKET(18),
    SUMMON_ENHANCEMENT_TOGGLE(19);

    private final int id;

    HotkeyType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Scans values() in order and returns null for an id no constant has, such as 12 or 20, so
     * callers must check for null.
     */
    public static HotkeyType fromId(int id) {
        for (HotkeyType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }
}
