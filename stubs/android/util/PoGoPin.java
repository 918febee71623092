package android.util;

/**
 * Stand-in for the device's PoGoPin class, the u-blox receiver's serial port on the pogo pins. It
 * drives no hardware: the device is taken to be there, and every call is logged, each command
 * written in hex, so that a run shows what the receiver was sent.
 */
public class PoGoPin {

    private static final String TAG = "PoGoPin";

    public static int exist() {
        return 1;
    }

    public static void openBeidou(String port) {
        Log.i(TAG, "open " + port);
    }

    public static void closeBeidou() {
        Log.i(TAG, "close");
    }

    public static void writeDevice(byte[] data, int length) {
        StringBuilder hex = new StringBuilder("write");
        for (int i = 0; i < length; ++i) {
            hex.append(String.format(" %02X", data[i]));
        }
        Log.i(TAG, hex.toString());
    }
}
