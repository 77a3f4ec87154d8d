/*
 * Stand-in for the USB hemoglobin meter (vendor 1155, product 22336). It takes the ASCII codes the
 * host sends after each command word: U371 switches it on ("ON"), U403 followed by the batch
 * number saves the batch ("BATCH SAVED"), U401 runs a test (the strip and the blood are reported,
 * then the result, as "R: 1 Hb: 12.5" or in tenths as "125"), U370 switches it off ("OFF").
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class HemoglobinMeter extends UsbMeter {

    private final float hemoglobin;
    private final boolean tenths;
    public String batch;

    /** tenths: the result is sent as an integer count of tenths. */
    public HemoglobinMeter(float hemoglobin, boolean tenths) {
        super(1155, 22336);
        this.hemoglobin = hemoglobin;
        this.tenths = tenths;
    }

    @Override
    protected void onCommand(byte[] command) {
        String text = new String(command, StandardCharsets.US_ASCII);
        if (text.startsWith("U371")) {
            send("ON");
        } else if (text.startsWith("U403")) {
            batch = text.substring(4);
            send("BATCH SAVED");
        } else if (text.startsWith("U401")) {
            send("STRIP INSERTED");
            send("BLOOD DETECTED");
            send(tenths ? String.valueOf(Math.round(hemoglobin * 10)) : String.format(Locale.US, "R: 1 Hb: %.1f", hemoglobin));
        } else if (text.startsWith("U370")) {
            send("OFF");
        }
    }

    private void send(String text) {
        reply(text.getBytes(StandardCharsets.US_ASCII));
    }
}
