package com.renveren.ublox;

/**
 * UBX protocol commands for the u-blox receiver. Each method returns a whole frame: the sync
 * chars 0xB5 0x62, class, id, little-endian payload length, payload and the 8-bit Fletcher
 * checksum over class, id, length and payload.
 */
public final class Message {

    public enum DynModel {
        PORTABLE(0);

        private final byte mValue;

        DynModel(int value) {
            mValue = (byte) value;
        }
    }

    /** The standard NMEA sentences of class 0xF0, each with its message id. */
    public enum NmeaMsg {
        GGA(0x00), GLL(0x01), GSA(0x02), GSV(0x03), RMC(0x04), VTG(0x05), GST(0x07), ZDA(0x08);

        private final byte mId;

        NmeaMsg(int id) {
            mId = (byte) id;
        }
    }

    private static final byte NMEA_CLASS = (byte) 0xF0;

    private Message() {
    }

    private static byte[] frame(int msgClass, int msgId, byte... payload) {
        // The frame adds 8 bytes around the payload: 2 sync bytes, class, id, 2 length bytes and 2
        // checksum bytes.
        byte[] frame = new byte[payload.length + 8];
        frame[0] = (byte) 0xB5;
        frame[1] = (byte) 0x62;
        frame[2] = (byte) msgClass;
        frame[3] = (byte) msgId;
        // The length is little-endian, low byte first. Only its low 16 bits are kept.
        frame[4] = (byte) payload.length;
        frame[5] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, frame, 6, payload.length);
        int a = 0;
        int b = 0;
        // The checksum skips the sync bytes and stops before the two checksum bytes. For
        // pollAidHui, bytes 0B 02 00 00 give a = 0D, b = 0B+18+... = 32, so the frame ends in 0D
        // 32.
        for (int i = 2; i < frame.length - 2; ++i) {
            // frame[i] is signed, but masking with 0xFF gives the same sums mod 256 as unsigned
            // bytes.
            a = (a + frame[i]) & 0xFF;
            b = (b + a) & 0xFF;
        }
        frame[frame.length - 2] = (byte) a;
        frame[frame.length - 1] = (byte) b;
        return frame;
    }

    /** CFG-NAV5 whose mask applies only the dynamic platform model. */
    public static byte[] setDynamicMode(DynModel model) {
        byte[] payload = new byte[36];
        // This is the low byte of the little-endian mask. The other fields stay zero, and the mask
        // leaves them unapplied.
        payload[0] = 0x01;
        payload[2] = model.mValue;
        return frame(0x06, 0x24, payload);
    }

    /** CFG-SBAS: SBAS enabled, used for ranging and corrections, 3 channels, automatic scan. */
    public static byte[] enableSbasCorrection() {
        // The five trailing zero bytes are the scan-mode fields; all zero means automatic scan.
        return frame(0x06, 0x16, (byte) 0x01, (byte) 0x03, (byte) 3, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
    }

    /** CFG-MSG: the output rate of one message on the current port. */
    public static byte[] setMessageRate(byte msgClass, byte msgId, byte rate) {
        // The three-byte payload sets the rate on the port the command arrives on.
        return frame(0x06, 0x01, msgClass, msgId, rate);
    }

    public static byte[] setNmeaMessageRate(NmeaMsg msg, byte rate) {
        return setMessageRate(NMEA_CLASS, msg.mId, rate);
    }

    /** Polls AID-HUI, the GPS health, UTC and ionosphere parameters. */
    public static byte[] pollAidHui() {
        return frame(0x0B, 0x02);
    }
}
