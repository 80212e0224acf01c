// Stand-in for the game's (Minecraft 1.20.1) command source: a permission level, and a sink that shows
// its messages (errors marked), SRG member names as the mod calls them.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    private final int permissionLevel;
    private final Consumer<String> output;

    public CommandSourceStack(int permissionLevel, Consumer<String> output) {
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** sendSuccess */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        output.accept(message.get().getString());
    }

    /** sendFailure */
    public void m_81352_(Component message) {
        output.accept("[error] " + message.getString());
    }
}
