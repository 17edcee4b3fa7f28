/*
 * Cancels /etpa requests between two players whose domain-restriction states differ. onCommand
 * sees a Forge CommandEvent before the command runs. It requires a ServerPlayer sender, takes the
 * command name from getCommandName, finds the target with resolveTargetPlayer, and asks
 * resolveTeleportRestrictionKey for a translation key. A non-null key cancels the event and is
 * shown to the sender; every other outcome leaves the command alone. The class keeps no state, so
 * each event is judged only from its own parse results and the two players' current restriction
 * status.
 */
package com.dordalin.event.handler;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.world.domain.DomainRestrictionUtils;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.CommandEvent;

/**
 * คลาสสำหรับ "ดัก" (Intercept) คำสั่ง /etpa
 * ในระดับคำสั่ง (Command Level) เพื่อยกเลิกการเทเลพอร์ตระหว่างผู้เล่น
 * ที่มีสถานะ Domain Restriction ต่างกัน
 * 1. ผู้เทเลพอร์ตถูกจำกัด แต่เป้าหมายไม่ถูกจำกัด
 * 2. ผู้เทเลพอร์ตไม่ถูกจำกัด แต่เป้าหมายถูกจำกัด
 */
public class TeleportCommandHandler {

    /**
     * เมธอดหลักสำหรับดักจับคำสั่ง
     *
     * @param event Forge CommandEvent (ก่อนจะถูกดำเนินการ)
     */
    public static void onCommand(CommandEvent event) {
        // Fail-Safe Guard: ตรวจสอบ null
        if (event == null) return;

        // 1. ตรวจสอบผู้ส่งคำสั่ง ต้องเป็น ServerPlayer เท่านั้น
        if (!(event.getParseResults().getContext().getSource().m_81373_() instanceof ServerPlayer sender)) return;

        // 2. ดึงชื่อคำสั่งหลัก
        String commandName = getCommandName(event);
        // The match ignores case, so /ETPA is caught too; the empty string that getCommandName
        // returns on failure never matches and lets the command through.
        if (!"etpa".equalsIgnoreCase(commandName)) {
            return; // ไม่ใช่คำสั่ง etpa
        }

        // 3. ดึง ServerPlayer ที่เป็นเป้าหมาย (ผู้ที่ตัวละครพยายามเทเลพอร์ตไปหา)
        ServerPlayer target = resolveTargetPlayer(event);

        // ถ้าไม่พบเป้าหมาย หรือเป็นการเทเลพอร์ตไปหาตัวเอง -> ปล่อยผ่าน
        if (target == null || sender.m_20148_().equals(target.m_20148_())) {
            return;
        }

        // 4. ตรวจสอบสถานะ Domain Lock ของผู้ส่ง (sender) และเป้าหมาย (target)
        String restrictionKey = resolveTeleportRestrictionKey(sender, target);
        
        if (restrictionKey == null) {
            return; // ไม่มีข้อจำกัด
        }

        // 5. ยกเลิกคำสั่ง
        event.setCanceled(true);
        // Cancelling stops the command from running, and only the sender receives the translated
        // reason.
        sender.m_213846_(Component.m_237115_(restrictionKey)); // แจ้งเตือนผู้เล่น
    }
    
    /**
     * ตรวจสอบสถานะ Domain Lock และส่งคืน Translation Key ที่เหมาะสม
     * * @param teleportingPlayer ผู้ที่พยายามเทเลพอร์ต
     * @param destinationPlayer ผู้ที่เป็น**เป้าหมาย** (จุดหมายปลายทาง)
     * @return Translation Key ของเหตุผล หรือ null หากไม่มีข้อจำกัด
     */
    private static String resolveTeleportRestrictionKey(ServerPlayer teleportingPlayer, ServerPlayer destinationPlayer) {
        // ใช้ DomainRestrictionUtils.isRestricted() ซ้ำ
        boolean teleportingRestricted = DomainRestrictionUtils.isRestricted(teleportingPlayer);
        // Both flags are queried on every call, so a restriction that starts or ends between
        // commands affects the next request.
        boolean destinationRestricted = DomainRestrictionUtils.isRestricted(destinationPlayer);

        // RULE 1: ผู้เทเลพอร์ตถูกจำกัด แต่เป้าหมายไม่ถูกจำกัด
        if (teleportingRestricted && !destinationRestricted) {
            return "jja.command.tpa.restricted.outside_domain";
        }

        // RULE 2: ผู้เทเลพอร์ตไม่ถูกจำกัด แต่เป้าหมายถูกจำกัด
        if (!teleportingRestricted && destinationRestricted) {
            return "jja.command.tpa.restricted.inside_domain";
        }

        // ถูกจำกัดทั้งคู่ หรือไม่ถูกจำกัดทั้งคู่ ก็ปล่อยผ่าน
        return null;
    }


    // ============================================================================
    // UTILS (CommandEvent Parsing)
    // ============================================================================

    /**
     * ดึงชื่อคำสั่งอย่างปลอดภัยจาก CommandEvent
     */
    private static String getCommandName(CommandEvent event) {
        // Any exception while walking the parse results is swallowed, and it is logged at debug
        // level only when ENABLE_DEBUG_LOGGING is on; the empty string is then returned.
        try {
            for (ParsedCommandNode<CommandSourceStack> node : event.getParseResults().getContext().getNodes()) {
                if (node.getNode() instanceof LiteralCommandNode<?> literal) {
                    String name = literal.getName();
                    // Nodes are visited in parse order and the first literal not named root wins;
                    // for /etpa <player> that is etpa, since the player argument is not a literal
                    // node.
                    if (!"root".equalsIgnoreCase(name)) return name;
                }
            }
        } catch (Exception e) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get())
                DordaLinConstants.LOGGER.debug("TeleportCommandHandler: failed to read command name", e);
        }
        return "";
    }

    /**
     * พยายามค้นหา ServerPlayer ที่เป็น "เป้าหมาย" ของคำสั่ง
     */
    private static ServerPlayer resolveTargetPlayer(CommandEvent event) {
        CommandSourceStack source = event.getParseResults().getContext().getSource();
        Map<String, ParsedArgument<CommandSourceStack, ?>> args = event.getParseResults().getContext().getArguments();

        // The first argument that yields a player decides the result; if none does, null is
        // returned and onCommand lets the command run.
        for (ParsedArgument<CommandSourceStack, ?> arg : args.values()) {
            Object result = arg.getResult();
            if (result instanceof ServerPlayer sp) return sp;
            if (result instanceof Player player && player instanceof ServerPlayer sp) return sp;
            if (result instanceof EntitySelector selector) {
                try {
                    // A selector that throws when resolved against the source is skipped, and the
                    // loop moves on to the next argument.
                    return selector.m_121163_(source);
                } catch (Exception ignored) {
                }
            }
            // A string argument ends the search at once with whatever the name lookup returns,
            // even null, so later arguments are not examined; this branch is skipped when m_81377_
            // is null.
            if (result instanceof String name && source.m_81377_() != null) {
                return source.m_81377_().m_6846_().m_11255_(name);
            }
        }
        return null;
    }
}
