// Stand-in for Minecraft's ClientConnection (class_2535): a network connection, by its remote address
// (null for the stand-in host's in-memory connection). A sent packet is handed to the listener at the
// other end, which the host sets when it joins the two ends.
package net.minecraft;

import java.net.SocketAddress;
import java.util.function.Consumer;

public class class_2535 {
    private final SocketAddress address;
    private Consumer<class_2596<?>> receiver;

    public class_2535(SocketAddress address) {
        this.address = address;
    }

    /** getAddress */
    public SocketAddress method_10755() {
        return address;
    }

    /** send: the packet reaches the other end's listener (none: it is dropped). */
    public void method_10752(class_2596<?> packet, class_7648 callbacks) {
        if (receiver != null) {
            receiver.accept(packet);
        }
    }

    /** The listener at the other end (stand-in host only). */
    public void setReceiver(Consumer<class_2596<?>> receiver) {
        this.receiver = receiver;
    }
}
