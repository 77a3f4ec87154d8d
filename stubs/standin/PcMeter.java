/*
 * Stand-in for the USB "$PC" glucose/cholesterol meter (vendor 1659, product 8963). A request
 * naming glucose ("GLU") or cholesterol ("CHO") is answered with a 20-byte frame starting "$PC",
 * the reading's LSB at byte 17 and MSB at byte 18, sent in two chunks.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class PcMeter extends UsbMeter {

    private final int glucose;
    private final int cholesterol;

    public PcMeter(int glucose, int cholesterol) {
        super(1659, 8963);
        this.glucose = glucose;
        this.cholesterol = cholesterol;
    }

    @Override
    protected void onCommand(byte[] command) {
        String text = new String(command, StandardCharsets.US_ASCII);
        if (!text.startsWith("$PC")) {
            return;
        }
        int reading = text.contains("GLU") ? glucose : text.contains("CHO") ? cholesterol : -1;
        if (reading < 0) {
            return;
        }
        byte[] frame = new byte[20];
        System.arraycopy("$PC".getBytes(StandardCharsets.US_ASCII), 0, frame, 0, 3);
        System.arraycopy(command, 3, frame, 3, Math.min(command.length - 3, 14));
        frame[17] = (byte) reading;
        frame[18] = (byte) (reading >> 8);
        frame[19] = '\n';
        reply(Arrays.copyOfRange(frame, 0, 8));
        reply(Arrays.copyOfRange(frame, 8, frame.length));
    }
}
