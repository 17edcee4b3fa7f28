/*
 * Maps a player's standing to host fame and sorcerer grade advancements. awardFameAdvancement
 * picks one fame tier from a level-strength value. awardSorcererGradeAdvancements derives a fame
 * grade from the highest fame advancement already done, reads the difficulty gamerule, and grants
 * at most one grade per call: the first branch in its chain whose fame threshold (times
 * difficulty) and fame-grade gate are met.
 */
package com.dordalin.entity.advancement;

import com.dordalin.system.constant.DordaLinConstants;

import net.mcreator.jujutsucraft.init.JujutsucraftModGameRules;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SorcererGradeService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SorcererGradeService.class);

    /**
     * Advancement الشهرة (fame) حسب قوة المستوى
     */
    public static void awardFameAdvancement(ServerPlayer player, double levelStrength) {
        if (player == null || player.m_20194_() == null) {
            return;
        }

        ResourceLocation id;
        // Example: level strength 9 picks FAME_1 and 0.5 picks FAME_4; exactly one id is awarded
        // per call.
        if (levelStrength >= 10) {
            id = DordaLinConstants.FAME_SPECIAL;
        } else if (levelStrength >= 8) {
            id = DordaLinConstants.FAME_1;
        } else if (levelStrength >= 5) {
            id = DordaLinConstants.FAME_2;
        } else if (levelStrength >= 1) {
            id = DordaLinConstants.FAME_3;
        } else {
            id = DordaLinConstants.FAME_4;
        }

        AdvancementService.awardAdvancement(player, id);
    }

    /**
     * Advancement رتب السحرة + Special
     */
    public static void awardSorcererGradeAdvancements(Level level, ServerPlayer player, double playerFame) {
        if (level == null || player == null || player.m_20194_() == null) {
            return;
        }

        // تحديد مستوى الشهرة التراكمي
        double fameGrade = 0;
        // The highest completed fame tier wins; a player with only FAME_4 or none keeps fameGrade
        // 0.
        if (AdvancementService.isAdvancementDone(player, DordaLinConstants.FAME_SPECIAL)) {
            fameGrade = 10;
        } else if (AdvancementService.isAdvancementDone(player, DordaLinConstants.FAME_1)) {
            fameGrade = 8;
        } else if (AdvancementService.isAdvancementDone(player, DordaLinConstants.FAME_2)) {
            fameGrade = 6;
        } else if (AdvancementService.isAdvancementDone(player, DordaLinConstants.FAME_3)) {
            fameGrade = 4;
        }

        // جلب الـ difficulty
        double difficulty = 1;
        // If reading the gamerule fails, difficulty stays 1 and the error is logged.
        try {
            difficulty = level.m_46469_().m_46215_(JujutsucraftModGameRules.JUJUTSUUPGRADEDIFFICULTY);
        } catch (Exception e) {
            LOGGER.error("Failed to get difficulty gamerule", e);
        }

        // 1. SPECIAL GRADE
        if (playerFame >= 4000 * difficulty && fameGrade >= 10) {
            AdvancementService.awardAdvancement(player, DordaLinConstants.GRADE_SPECIAL);
        } 
        // 2. 1st GRADE + 1st GRADE SEMI
        else if (playerFame >= 2750 * difficulty && fameGrade >= 8) {
            AdvancementService.awardAdvancement(player, DordaLinConstants.GRADE_1);
        } else if (playerFame >= 1750 * difficulty) {
            AdvancementService.awardAdvancement(player, DordaLinConstants.GRADE_1_SEMI);
        } 
        // 3. 2nd GRADE + 2nd GRADE SEMI
        else if (playerFame >= 1000 * difficulty && fameGrade >= 6) {
            AdvancementService.awardAdvancement(player, DordaLinConstants.GRADE_2);
        } else if (playerFame >= 500 * difficulty) {
            AdvancementService.awardAdvancement(player, DordaLinConstants.GRADE_2_SEMI);
        } 
        // 4. 3rd GRADE
        else if (playerFame >= 200 * difficulty && fameGrade >= 4) {
            AdvancementService.awardAdvancement(player, DordaLinConstants.GRADE_3);
        } 
        // 5. 4th GRADE
        else if (playerFame >= 50 * difficulty) {
            AdvancementService.awardAdvancement(player, DordaLinConstants.GRADE_4);
        }
    }
}
