// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses a line against it and runs the matched command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private static final char ARGUMENT_SEPARATOR_CHAR = ' ';

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            }
            if (parse.getContext().getNodes().isEmpty()) {
                throw new CommandSyntaxException(
                        new LiteralMessage("Unknown or incomplete command, see below for error"),
                        reader.getString(), reader.getCursor());
            }
            throw new CommandSyntaxException(new LiteralMessage("Incorrect argument for command"),
                    reader.getString(), reader.getCursor());
        }
        CommandContext<S> context = parse.getContext().build();
        if (context.getCommand() == null) {
            throw new CommandSyntaxException(
                    new LiteralMessage("Unknown or incomplete command, see below for error"),
                    reader.getString(), reader.getCursor());
        }
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String command, S source) {
        StringReader reader = new StringReader(command);
        return parseNodes(root, reader, new CommandContextBuilder<>(source));
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> contextSoFar) {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();

        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) {
                continue;
            }
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(original);
            try {
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw new CommandSyntaxException(
                            new LiteralMessage("Expected whitespace to end one argument, but found trailing data"),
                            reader.getString(), reader.getCursor());
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            context.withCommand(child.getCommand());
            // Redirects are not followed here: Brigadier needs only one more character for a
            // redirecting child and continues at its target, while here every child needs a
            // separator plus at least one more character.
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, context));
            } else {
                potentials.add(new ParseResults<>(context, reader, new LinkedHashMap<>()));
            }
        }

        if (!potentials.isEmpty()) {
            ParseResults<S> best = potentials.get(0);
            for (ParseResults<S> candidate : potentials) {
                boolean candidateDone = !candidate.getReader().canRead();
                boolean bestDone = !best.getReader().canRead();
                if (candidateDone && !bestDone
                        || candidateDone == bestDone && candidate.getExceptions().size() < best.getExceptions().size()) {
                    best = candidate;
                }
            }
            return best;
        }
        return new ParseResults<>(contextSoFar, original, errors);
    }

    /**
     * Suggestions for the last (possibly empty) word of the parsed line, as a client's tab completion asks.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.getReader().getString();
        S source = parse.getContext().getSource();
        // The word is taken to start after the line's last space, and the prefix before it is
        // parsed again; Brigadier instead takes the start from the range of the last node parsed
        // before the cursor.
        int start = input.lastIndexOf(ARGUMENT_SEPARATOR_CHAR) + 1;

        CommandNode<S> parent = root;
        CommandContextBuilder<S> context = new CommandContextBuilder<>(source);
        if (start > 0) {
            ParseResults<S> prefix = parse(input.substring(0, start - 1), source);
            List<ParsedCommandNode<S>> nodes = prefix.getContext().getNodes();
            if (prefix.getReader().canRead() || nodes.isEmpty()) {
                return Suggestions.empty();
            }
            parent = nodes.get(nodes.size() - 1).getNode();
            context = prefix.getContext();
        }

        CommandContext<S> built = context.build();
        List<Suggestions> all = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            try {
                all.add(child.listSuggestions(built, new SuggestionsBuilder(input, start)).join());
            } catch (CommandSyntaxException ignored) {
                // a provider that cannot suggest adds nothing
            }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(all));
    }
}
