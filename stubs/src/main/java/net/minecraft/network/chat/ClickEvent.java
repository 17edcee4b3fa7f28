// Stand-in for Minecraft's ClickEvent: an action and its value, attached to a style.
package net.minecraft.network.chat;

public class ClickEvent {
    public enum Action {
        RUN_COMMAND
    }

    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    @Override
    public String toString() {
        return "ClickEvent{" + action + ", " + value + "}";
    }
}
