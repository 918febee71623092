/*
 * Checks each Message builder against a whole frame written out byte by byte, so any change to
 * header, length, payload or checksum shows here. In the GGA frame, a runs over 06 01 03 00 F0 00
 * 00 to 0xFA and b to 0x0F, the last two bytes.
 */
package com.renveren.ublox;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class MessageTest {

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; ++i) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @Test
    public void framesCarryHeaderLengthPayloadAndChecksum() {
        assertArrayEquals(bytes(0xB5, 0x62, 0x06, 0x01, 0x03, 0x00, 0xF0, 0x00, 0x00, 0xFA, 0x0F),
                Message.setNmeaMessageRate(Message.NmeaMsg.GGA, (byte) 0));
        assertArrayEquals(bytes(0xB5, 0x62, 0x06, 0x01, 0x03, 0x00, 0xF0, 0x08, 0x00, 0x02, 0x1F),
                Message.setNmeaMessageRate(Message.NmeaMsg.ZDA, (byte) 0));
        assertArrayEquals(bytes(0xB5, 0x62, 0x06, 0x01, 0x03, 0x00, 0x02, 0x15, 0x01, 0x22, 0x70),
                Message.setMessageRate((byte) 0x2, (byte) 0x15, (byte) 1));
        assertArrayEquals(bytes(0xB5, 0x62, 0x06, 0x16, 0x08, 0x00, 0x01, 0x03, 0x03, 0, 0, 0, 0, 0, 0x2B, 0xB9),
                Message.enableSbasCorrection());
        assertArrayEquals(bytes(0xB5, 0x62, 0x0B, 0x02, 0x00, 0x00, 0x0D, 0x32), Message.pollAidHui());
        // CFG-NAV5 is 36 payload bytes plus 8 of framing; PORTABLE's value is 0, so only the mask
        // byte 0x01 is set before the checksum.
        byte[] nav5 = new byte[44];
        System.arraycopy(bytes(0xB5, 0x62, 0x06, 0x24, 0x24, 0x00, 0x01), 0, nav5, 0, 7);
        nav5[42] = 0x4F;
        nav5[43] = (byte) 0xE8;
        assertArrayEquals(nav5, Message.setDynamicMode(Message.DynModel.PORTABLE));
    }
}
