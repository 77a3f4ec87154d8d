package com.brilarix.usb;

/**
 * Requests the host sends to the meters.
 */
public class SerialCommands {

    /**
     * The $PC meter's glucose and cholesterol requests.
     */
    public static byte[] glucometer() {
        return "$PCGLU\r\n".getBytes();
    }

    public static byte[] cholesterol() {
        return "$PCCHO\r\n".getBytes();
    }

    /**
     * Lipid meter frames: search answers the meter's hello, id asks for the next record.
     */
    public static byte[] lipidProfileSearching() {
        return frame(0x73, 0x40);
    }

    public static byte[] lipidProfileId() {
        return frame(0x73, 0x60);
    }

    /**
     * The code-free glucometer takes the same two requests under its own lead byte.
     */
    public static byte[] sdCodefreeGlucometer() {
        return frame(0x53, 0x40);
    }

    public static byte[] sdCodefreeReceived() {
        return frame(0x53, 0x60);
    }

    // [lead] 10 04 10 [command] [10 ^ command] AA
    private static byte[] frame(int lead, int command) {
        return new byte[]{(byte) lead, 0x10, 0x04, 0x10, (byte) command, (byte) (0x10 ^ command), (byte) 0xAA};
    }
}
