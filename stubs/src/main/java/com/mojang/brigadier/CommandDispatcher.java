// Stand-in for brigadier's dispatcher: walks the tree word by word, literals before arguments, and
// runs the command of the node the input ends on. A node whose requirement the source fails is not
// there for it.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.getChildren().add(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        CommandNode<S> node = root;
        Map<String, Object> arguments = new HashMap<>();
        for (String word : input.trim().split("\\s+")) {
            CommandNode<S> next = null;
            for (CommandNode<S> child : node.getChildren()) {
                if (child.getType() == null && child.getName().equals(word) && child.canUse(source)) {
                    next = child;
                }
            }
            // Only the first usable argument child is tried, and its parse failure throws at once;
            // brigadier tries every argument child and keeps one that parses.
            for (CommandNode<S> child : node.getChildren()) {
                if (next == null && child.getType() != null && child.canUse(source)) {
                    arguments.put(child.getName(), child.getType().parse(word));
                    next = child;
                }
            }
            if (next == null) {
                throw new CommandSyntaxException("Unknown command at '" + word + "': " + input);
            }
            node = next;
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
