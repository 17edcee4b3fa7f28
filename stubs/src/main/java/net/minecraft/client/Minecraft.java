// Stand-in for Minecraft's client: one instance bound to one server player at a time, with its local player and level, options, hit result and screen slot.
package net.minecraft.client;

import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class Minecraft {

    /** The GUI-scaled window size screens are opened at (1280x720 at GUI scale 3). */
    private static final int GUI_WIDTH = 427;
    private static final int GUI_HEIGHT = 240;

    private static final Minecraft INSTANCE = new Minecraft();

    /** The local player; null while no server player is bound. */
    public LocalPlayer f_91074_;
    /** The level the local player is in; null while no server player is bound. */
    public ClientLevel f_91073_;
    public final Options f_91066_ = new Options();
    /** What the crosshair points at; null for nothing. */
    public HitResult f_91077_;
    /** The open screen; null for none. */
    public Screen f_91080_;
    public final Font f_91062_ = new Font();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final ItemColors itemColors = new ItemColors();

    private Minecraft() {}

    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    public ItemColors getItemColors() {
        return itemColors;
    }

    /**
     * Opens the screen (null closes the current one). ScreenEvent.Opening may replace the new
     * screen or cancel the change; the screen that opens is initialised at the window's size.
     */
    public void m_91152_(Screen screen) {
        if (screen != null) {
            ScreenEvent.Opening event = new ScreenEvent.Opening(f_91080_, screen);
            if (MinecraftForge.EVENT_BUS.post(event)) {
                return;
            }
            screen = event.getNewScreen();
        }
        f_91080_ = screen;
        if (screen != null) {
            screen.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    /** One client tick: the START and END phases of ClientTickEvent. */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /**
     * One frame: the HUD layers (RenderGuiOverlayEvent.Post after each), then the open screen.
     * Returns the surface, which keeps what was drawn.
     */
    public GuiGraphics standInRenderFrame() {
        GuiGraphics graphics = new GuiGraphics(GUI_WIDTH, GUI_HEIGHT);
        for (VanillaGuiOverlay overlay : VanillaGuiOverlay.values()) {
            MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(graphics, overlay.type()));
        }
        if (f_91080_ != null) {
            f_91080_.m_88315_(graphics, 0, 0, 0.0F);
        }
        return graphics;
    }

    /**
     * Binds the client to the server player: a new LocalPlayer with the same profile (UUID and
     * name), position and rotation, in a new client level of the player's server level. Binding
     * another player first logs the previous one out; then ClientPlayerNetworkEvent.LoggingIn is
     * posted. Rebinding the same UUID (a respawn or level change) only replaces the objects.
     */
    public static LocalPlayer standInBind(ServerPlayer serverPlayer) {
        Minecraft mc = INSTANCE;
        boolean samePlayer = mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(serverPlayer.m_20148_());
        if (!samePlayer) {
            standInUnbind();
        }
        ClientLevel level = new ClientLevel(serverPlayer.m_284548_());
        LocalPlayer player = new LocalPlayer(level, serverPlayer.m_36316_());
        player.m_7678_(serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_(), serverPlayer.m_146908_(), serverPlayer.m_146909_());
        level.standInAddLocalPlayer(player);
        mc.f_91073_ = level;
        mc.f_91074_ = player;
        mc.f_91077_ = null;
        if (!samePlayer) {
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player));
        }
        return player;
    }

    /**
     * Logs the local player out (ClientPlayerNetworkEvent.LoggingOut) and clears the player,
     * level, hit result and screen. Does nothing while no player is bound.
     */
    public static void standInUnbind() {
        Minecraft mc = INSTANCE;
        LocalPlayer player = mc.f_91074_;
        if (player == null) {
            return;
        }
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        mc.f_91074_ = null;
        mc.f_91073_ = null;
        mc.f_91077_ = null;
        mc.f_91080_ = null;
    }
}
