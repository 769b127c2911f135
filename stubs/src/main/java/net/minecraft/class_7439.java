// Stand-in for Minecraft's GameMessageS2CPacket (class_7439): a message the server shows the player,
// in the chat or in the overlay above the hotbar.
package net.minecraft;

public class class_7439 implements class_2596<class_2602> {
    private final class_2561 content;
    private final boolean overlay;

    public class_7439(class_2561 content, boolean overlay) {
        this.content = content;
        this.overlay = overlay;
    }

    public class_2561 content() {
        return content;
    }

    public boolean overlay() {
        return overlay;
    }
}
