// Stand-in for Minecraft's play network handler (ClientPlayNetworkHandler, intermediary class_634).
// Incoming messages are put into chat as "[CHAT] <text>"; sent commands print "[COMMAND] /<command>".
package net.minecraft;

public class class_634 {
    /** Handles a game (system) message packet. */
    public void method_43596(class_7439 packet) {
        System.out.println("[CHAT] " + packet.comp_763().getString());
    }

    /** Handles a player chat packet: its unsigned text, else its body. */
    public void method_43595(class_7438 packet) {
        String text = packet.comp_1103() != null ? packet.comp_1103().getString() : packet.comp_1102().comp_1090();
        System.out.println("[CHAT] " + text);
    }

    /** Sends a command, given without its slash. */
    public void method_45730(String command) {
        System.out.println("[COMMAND] /" + command);
    }
}
