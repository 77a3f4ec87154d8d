/*
 * Checks the static decoders of BleConnector on fixed byte arrays. temperature returns Celsius
 * text first and Fahrenheit text second. sfloat reads a two-byte value at the given offset.
 * bloodPressure returns systolic, diastolic and pulse-rate texts, and gives an empty pulse when
 * the frame carries none.
 */
package com.brilarix.libble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BleConnectorTest {

    @Test
    public void floatAndSfloatTakeNegativeExponentsAndSignedMantissas() {
        assertArrayEquals(new String[]{"36.5", "97.7"}, BleConnector.temperature(new byte[]{0, 0x6D, 0x01, 0, (byte) 0xFF}));
        // The Fahrenheit text follows from the Celsius value: -0.5 × 1.8 + 32 = 31.1.
        assertArrayEquals(new String[]{"-0.5", "31.1"}, BleConnector.temperature(new byte[]{0, (byte) 0xFB, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}));
        assertEquals("97.5", BleConnector.sfloat(new byte[]{(byte) 0xCF, (byte) 0xF3}, 0));
        assertEquals("-5", BleConnector.sfloat(new byte[]{(byte) 0xFB, 0x0F}, 0));
    }

    @Test
    public void theFahrenheitFlagGivesCelsiusFromFahrenheit() {
        // Even for a reading flagged as Fahrenheit, Celsius comes first: 98.6 °F is returned as
        // 37.0 beside 98.6.
        assertArrayEquals(new String[]{"37.0", "98.6"}, BleConnector.temperature(new byte[]{1, (byte) 0xDA, 0x03, 0, (byte) 0xFF}));
    }

    @Test
    public void bloodPressureFindsThePulseRateWithAndWithoutTheTimeStamp() {
        byte[] plain = {0x04, 120, 0, 80, 0, 93, 0, 72, 0};
        // The stamped frame is seven bytes longer than the plain one, and the parser must skip
        // those bytes to still reach the pulse rate of 72.
        byte[] stamped = {0x06, 120, 0, 80, 0, 93, 0, (byte) 0xEA, 0x07, 12, 17, 14, 30, 0, 72, 0};
        byte[] noPulse = {0x00, 120, 0, 80, 0, 93, 0};
        assertArrayEquals(new String[]{"120", "80", "72"}, BleConnector.bloodPressure(plain));
        assertArrayEquals(new String[]{"120", "80", "72"}, BleConnector.bloodPressure(stamped));
        assertArrayEquals(new String[]{"120", "80", ""}, BleConnector.bloodPressure(noPulse));
    }
}
