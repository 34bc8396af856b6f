// Stand-in for Minecraft's game message packet (GameMessageS2CPacket, intermediary class_7439).
package net.minecraft;

public record class_7439(class_2561 comp_763) {
}
