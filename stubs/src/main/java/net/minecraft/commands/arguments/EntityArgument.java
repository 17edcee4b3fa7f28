// Stand-in for Minecraft's EntityArgument: the single-player argument (a player name or @s/@p/@r; @a and @e refused).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private EntityArgument() {
    }

    public static EntityArgument m_91466_() {
        return new EntityArgument();
    }

    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).m_121163_(context.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) {
                throw new CommandSyntaxException(new LiteralMessage("Missing selector type"),
                        reader.getString(), reader.getCursor());
            }
            char type = reader.read();
            switch (type) {
                case 's', 'p', 'r':
                    return new EntitySelector(null, type);
                case 'a', 'e':
                    reader.setCursor(start);
                    throw new CommandSyntaxException(
                            new LiteralMessage("Only one player is allowed, but the provided selector allows more than one"),
                            reader.getString(), start);
                default:
                    reader.setCursor(start);
                    throw new CommandSyntaxException(new LiteralMessage("Unknown selector type '@" + type + "'"),
                            reader.getString(), start);
            }
        }
        String name = reader.readUnquotedString();
        if (name.isEmpty() || name.length() > 16) {
            reader.setCursor(start);
            throw new CommandSyntaxException(new LiteralMessage("Invalid name or UUID"), reader.getString(), start);
        }
        return new EntitySelector(name, (char) 0);
    }
}
