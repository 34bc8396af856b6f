// Stand-in for Minecraft's text (Text, intermediary class_2561): literals only.
package net.minecraft;

public interface class_2561 {
    String getString();

    /** A literal text. */
    static class_2561 method_43470(String string) {
        return () -> string;
    }
}
