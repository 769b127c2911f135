// Stand-in for Minecraft's ClientConnection (class_2535): a network connection, by its remote address
// (null for the stand-in host's in-memory connection).
package net.minecraft;

import java.net.SocketAddress;

public class class_2535 {
    private final SocketAddress address;

    public class_2535(SocketAddress address) {
        this.address = address;
    }

    /** getAddress */
    public SocketAddress method_10755() {
        return address;
    }
}
