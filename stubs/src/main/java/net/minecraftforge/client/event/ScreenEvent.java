// Stand-in for Forge's ScreenEvent: events about screens; Opening lets handlers swap or cancel the screen being opened.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class ScreenEvent extends Event {

    /** Posted when a screen is about to open (the current one may be null); cancelling keeps the current one. */
    @Cancelable
    public static class Opening extends ScreenEvent {

        private Screen newScreen;

        public Opening(Screen currentScreen, Screen newScreen) {
            this.newScreen = newScreen;
        }

        public Screen getNewScreen() {
            return newScreen;
        }

        public void setNewScreen(Screen newScreen) {
            this.newScreen = newScreen;
        }
    }
}
