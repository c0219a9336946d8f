package util;

public abstract class HexUtil {

    /**
     * Two upper-case hex digits a byte, in order: {0x04, (byte) 0xA2} gives "04A2".
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }
}
