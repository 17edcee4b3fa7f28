// Stand-in for the game's launcher: boots the mod on the stand-in host, logs in the players named on the command
// line (the first is an operator and the
// player of the local stand-in client), then reads lines "NAME /command args" from standard input, runs each as that
// player, ticks the server once after each line and prints what each player receives as "[NAME] text".
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class Launcher {
    public static void main(String[] args) throws IOException {
        ServerPlayer.standInMessageSink = (player, message) ->
                System.out.println("[" + player.m_36316_().getName() + "] " + message.getString());
        MinecraftServer server = StandInHost.boot();
        String[] names = args.length > 0 ? args : new String[] {"Dev", "Alex"};
        for (String name : names) StandInHost.login(name);
        // The local client plays as the first player.
        net.minecraft.client.Minecraft.standInBind(server.m_6846_().m_11255_(names[0]));
        System.out.println("DordaLin booted; players: " + String.join(", ", names) + ". Type NAME /command");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int space = line.indexOf(' ');
            String name = space < 0 ? line : line.substring(0, space);
            ServerPlayer player = server.m_6846_().m_11255_(name);
            if (player == null) player = StandInHost.login(name);
            StandInHost.type(player, space < 0 ? "" : line.substring(space + 1).trim());
        }
    }
}
