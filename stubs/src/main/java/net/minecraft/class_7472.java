// Stand-in for Minecraft's CommandExecutionC2SPacket (class_7472): a command the client's player typed
// (without its slash), for the server to run as that player.
package net.minecraft;

public class class_7472 implements class_2596<class_3244> {
    private final String command;

    public class_7472(String command) {
        this.command = command;
    }

    public String command() {
        return command;
    }
}
