// Stand-in for Minecraft's player chat packet (ChatMessageS2CPacket, intermediary class_7438):
// comp_1103 is the unsigned text (may be null), comp_1102 the signed body.
package net.minecraft;

public record class_7438(class_2561 comp_1103, Body comp_1102) {
    /** The signed body; comp_1090 is its plain text. */
    public record Body(String comp_1090) {
    }
}
