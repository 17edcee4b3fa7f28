package com.dordalin.logic.technique;

/**
 * Centralized technique selection IDs and localization names used by the JJA technique system.
 */
public final class TechniqueSelectionConstants {

    /**
     * Selection ids are not unique across roles: Kashimo and Mahito both use 11, and Nobara and
     * Yaga both use 5. An id only identifies a technique together with the player's role.
     */
    private TechniqueSelectionConstants() {}

    // Gojo
    public static final double GOJO_TELEPORT_SELECT = 12;

    // Nobara
    public static final double NOBARA_NAIL_REFILL_SELECT = 5;

    // Kashimo
    public static final double KASHIMO_NYOI_RECALL_SELECT = 11;

    // Yorozu
    public static final double YOROZU_BULLET_SELECT = 10;

    // Mahito
    public static final double MAHITO_REPAIR_SELECT = 11;

    // Geto
    public static final double GETO_PULL_SELECT = 14;

    // Yaga
    public static final double YAGA_DOLL_SELECT = 5;

    // Miguel
    public static final double MIGUEL_BACKSTEP_SELECT = 7;

    // Localization keys
    public static final String GOJO_TELEPORT_NAME = "dordalin.technique.gojo_teleport";
    /**
     * Every key follows the pattern "dordalin.technique." plus the technique name.
     */
    public static final String NOBARA_NAIL_REFILL_NAME = "dordalin.technique.nobara_nail_refill";
    public static final String KASHIMO_NYOI_RECALL_NAME = "dordalin.technique.kashimo_nyoi_recall";
    public static final String YOROZU_BULLET_NAME = "dordalin.technique.yorozu_bullet";
    public static final String MAHITO_REPAIR_NAME = "dordalin.technique.mahito_repair";
    public static final String GETO_PULL_NAME = "dordalin.technique.geto_pull";
    public static final String YAGA_DOLL_NAME = "dordalin.technique.yaga_doll";
    public static final String MIGUEL_BACKSTEP_NAME = "dordalin.technique.miguel_backstep";
}
