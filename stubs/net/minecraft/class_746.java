// Stand-in for Minecraft's client player (ClientPlayerEntity, intermediary class_746).
package net.minecraft;

public class class_746 {
    /** Shows a message to the player: printed as a chat line. */
    public void method_7353(class_2561 message, boolean overlay) {
        // Ignores overlay; Minecraft shows overlay messages above the hotbar.
        System.out.println("[CHAT] " + message.getString());
    }
}
