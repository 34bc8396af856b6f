// Stand-in for Minecraft's formatting codes (Formatting, intermediary class_124): the colours the mod uses.
package net.minecraft;

public enum class_124 {
    field_1060('a'), // GREEN
    field_1061('c'), // RED
    field_1080('7'); // GRAY

    private final char code;

    class_124(char code) { this.code = code; }

    public char method_36145() { return code; }
}
