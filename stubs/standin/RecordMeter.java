/*
 * Stand-in for the USB meters that send stored records in frames: the lipid meter (vendor 1659,
 * product 8963, lead byte 0x73) and the code-free glucometer (vendor 4292, product 60000, lead
 * 0x53). A frame is [lead][direction][len] ... [xor][0xAA], len+3 bytes, the xor over the bytes
 * from index 3 up to it. Switched on, the meter says hello; the host's search request (0x40) gets
 * the meter's id record, each next request (0x60) the next stored record, then the end frame.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

public class RecordMeter extends UsbMeter {

    private final int lead;
    private final int direction;
    private final List<byte[]> records = new ArrayList<>();
    private int sent;

    private RecordMeter(int vendorId, int productId, int lead, int direction) {
        super(vendorId, productId);
        this.lead = lead;
        this.direction = direction;
    }

    public static RecordMeter lipidMeter() {
        return new RecordMeter(1659, 8963, 0x73, 0x50);
    }

    public static RecordMeter codeFreeGlucometer() {
        return new RecordMeter(4292, 60000, 0x53, 0x20);
    }

    /** Stores a glucose record: glucose in bytes 10-11, big-endian. */
    public RecordMeter glucose(int glucose) {
        records.add(glucoseRecord(lead, direction, glucose));
        return this;
    }

    /** Stores a lipid record: TC in bytes 10-11, TG 12-13, HDL 14-15. */
    public RecordMeter lipid(int tc, int tg, int hdl) {
        records.add(lipidRecord(lead, direction, tc, tg, hdl));
        return this;
    }

    public void switchOn() {
        reply(hello(lead, direction));
    }

    @Override
    protected void onCommand(byte[] command) {
        if (command.length != 7 || (command[0] & 0xFF) != lead || command[1] != 0x10) {
            return;
        }
        if (command[4] == 0x40) {
            sent = 0;
            reply(idRecord(lead, direction));
        } else if (command[4] == 0x60) {
            reply(sent < records.size() ? records.get(sent++) : end(lead, direction));
        }
    }

    static byte[] hello(int lead, int direction) {
        return frame(lead, direction, 0x04, 0x10, 0x30);
    }

    static byte[] idRecord(int lead, int direction) {
        return frame(lead, direction, 0x18, 0x30);
    }

    static byte[] end(int lead, int direction) {
        return frame(lead, direction, 0x04, 0x10, 0x70);
    }

    static byte[] glucoseRecord(int lead, int direction, int glucose) {
        byte[] record = frame(lead, direction, 0x13, 0x20);
        putWord(record, 10, glucose);
        return seal(record);
    }

    static byte[] lipidRecord(int lead, int direction, int tc, int tg, int hdl) {
        byte[] record = frame(lead, direction, 0x17, 0x21);
        putWord(record, 10, tc);
        putWord(record, 12, tg);
        putWord(record, 14, hdl);
        return seal(record);
    }

    /** A frame of length len+3 with the body from index 3 on, the rest zero. */
    private static byte[] frame(int lead, int direction, int len, int... body) {
        byte[] frame = new byte[len + 3];
        frame[0] = (byte) lead;
        frame[1] = (byte) direction;
        frame[2] = (byte) len;
        for (int i = 0; i < body.length; i++) {
            frame[3 + i] = (byte) body[i];
        }
        return seal(frame);
    }

    private static void putWord(byte[] frame, int index, int value) {
        frame[index] = (byte) (value >> 8);
        frame[index + 1] = (byte) value;
    }

    private static byte[] seal(byte[] frame) {
        int xor = 0;
        for (int i = 3; i < frame.length - 2; i++) {
            xor ^= frame[i];
        }
        frame[frame.length - 2] = (byte) xor;
        frame[frame.length - 1] = (byte) 0xAA;
        return frame;
    }
}
