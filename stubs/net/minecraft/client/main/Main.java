// Stand-in for Minecraft's client main: plays a session from standard input instead of a game window.
// It joins the server named by the first argument (none: singleplayer), then takes one line at a time:
// a game message, or "#chat TEXT" (a signed chat packet with TEXT as its body), "#unfocus", "#focus"
// or "#wait MS". One client tick follows each line; the end of input disconnects.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_642;
import net.minecraft.class_7438;
import net.minecraft.class_7439;

public class Main {
    public static void main(String[] args) throws Exception {
        class_310 client = new class_310(args.length > 0 ? new class_642(args[0]) : null);
        class_634 handler = client.method_1562();
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, null, client);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.startsWith("#chat ")) {
                handler.method_43595(new class_7438(null, new class_7438.Body(line.substring(6))));
            } else if (line.equals("#unfocus") || line.equals("#focus")) {
                client.focused = line.equals("#focus");
            } else if (line.startsWith("#wait ")) {
                Thread.sleep(Long.parseLong(line.substring(6).trim()));
            } else {
                handler.method_43596(new class_7439(class_2561.method_43470(line)));
            }
            // One tick per input line, unlike Minecraft's fixed twenty ticks per second.
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        }
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, client);
    }
}
