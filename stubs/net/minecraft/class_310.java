// Stand-in for Minecraft's client (MinecraftClient, intermediary class_310): the members the mod calls.
package net.minecraft;

public class class_310 {
    private static class_310 instance;

    /**
     * Never null here, unlike Minecraft outside a world.
     */
    public final class_746 field_1724 = new class_746();
    private final class_634 networkHandler = new class_634();
    private final class_642 serverEntry;
    public boolean focused = true;

    /** A null server entry is singleplayer. */
    public class_310(class_642 serverEntry) {
        this.serverEntry = serverEntry;
        instance = this;
    }

    public static class_310 method_1551() { return instance; }

    public class_634 method_1562() { return networkHandler; }

    public class_642 method_1558() { return serverEntry; }

    public boolean method_1569() { return focused; }
}
