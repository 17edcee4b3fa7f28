// Stand-in for Minecraft's EntitySelector: a parsed player name or @-selector, resolved against a command source.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {
    private final String playerName;
    private final char selectorType;

    /** A selector by player name (selectorType 0) or by its letter after '@' (s, p, r). */
    public EntitySelector(String playerName, char selectorType) {
        this.playerName = playerName;
        this.selectorType = selectorType;
    }

    /** The one player this selector names, or "No player was found". */
    public ServerPlayer m_121163_(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer found = null;
        if (playerName != null) {
            MinecraftServer server = source.m_81377_();
            found = server == null ? null : server.m_6846_().m_11255_(playerName);
        } else if (selectorType == 's') {
            found = source.m_81373_() instanceof ServerPlayer self ? self : null;
        } else {
            ServerLevel level = source.m_81372_();
            List<ServerPlayer> players = level == null ? List.of() : level.m_6907_();
            if (selectorType == 'p') {
                Vec3 at = source.m_81371_();
                found = players.stream()
                        .min(Comparator.comparingDouble(p -> p.m_20182_().m_82557_(at)))
                        .orElse(null);
            } else if (selectorType == 'r' && !players.isEmpty()) {
                found = players.get(ThreadLocalRandom.current().nextInt(players.size()));
            }
        }
        if (found == null) {
            throw new CommandSyntaxException(new LiteralMessage("No player was found"));
        }
        return found;
    }
}
