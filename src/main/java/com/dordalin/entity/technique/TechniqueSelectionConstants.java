/*
 * Gives each add-on technique its slot number in the owner's selection cycle and the name string
 * reported with it. TechniqueSelectionOverrideService pairs each slot with exactly one CT id when
 * it builds an AddonSelection.
 */
package com.dordalin.entity.technique;

public final class TechniqueSelectionConstants {
    public static final double GOJO_TELEPORT_SELECT = 12.0D;
    public static final double NOBARA_NAIL_REFILL_SELECT = 5.0D;
    /**
     * Slot 11 is also MAHITO_REPAIR_SELECT, and slot 5 is shared by Nobara and Yaga; matches never
     * clash because the CT id is compared as well.
     */
    public static final double KASHIMO_NYOI_RECALL_SELECT = 11.0D;
    public static final double YOROZU_BULLET_SELECT = 10.0D;
    public static final double MAHITO_REPAIR_SELECT = 11.0D;
    public static final double GETO_PULL_SELECT = 14.0D;
    public static final double YAGA_DOLL_SELECT = 5.0D;
    public static final double MIGUEL_BACKSTEP_SELECT = 7.0D;

    public static final String GOJO_TELEPORT_NAME = "jja.ct.gojo_teleport";
    public static final String NOBARA_NAIL_REFILL_NAME = "jja.ct.nobara_nail_refill";
    public static final String KASHIMO_NYOI_RECALL_NAME = "jja.ct.kashimo_nyoi_recall";
    public static final String YOROZU_BULLET_NAME = "jja.ct.yorozu_bullet";
    public static final String MAHITO_REPAIR_NAME = "jja.ct.mahito_repair";
    public static final String GETO_PULL_NAME = "jja.ct.geto_pull";
    public static final String YAGA_DOLL_NAME = "jja.ct.yaga_doll";
    public static final String MIGUEL_BACKSTEP_NAME = "jja.ct.miguel_backstep";

    private TechniqueSelectionConstants() {}
}
