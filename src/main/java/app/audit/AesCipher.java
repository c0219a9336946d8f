/*
 * Encrypts text with AES in CBC mode and decrypts hex input, using the key and IV built from the
 * string fields. The cipher has no padding of its own, so encrypt pads the text with spaces to a
 * 16-byte multiple first. Decrypt takes hex while encrypt returns raw bytes, so a round trip
 * passes the encrypt output through bytesToHex. Every call re-initialises the one shared Cipher,
 * so an instance should not serve two threads at once.
 */
package app.audit;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class AesCipher {
    private String keyText = "KEY_PLACEHOLDER_24_CHARS";
    private String ivText = "IV_PLACEHOLDER16";
    private IvParameterSpec iv = new IvParameterSpec(ivText.getBytes());
    private SecretKeySpec key = new SecretKeySpec(keyText.getBytes(), "AES");
    private Cipher cipher;


    /**
     * If the transformation is unavailable, the cipher stays null and later encrypt or decrypt
     * calls fail inside their own try blocks.
     */
    public AesCipher(){

        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
        }

    }
    public static String bytesToHex(byte[] data)
    {
        if (data==null)
        {
            return null;
        }

        int len = data.length;
        String str = "";
        for (int i=0; i<len; i++) {
            // Values below 16 get a leading zero so that each byte takes exactly two digits, for
            // example 0x0A becomes "0a".
            if ((data[i]&0xFF)<16)
                str = str + "0" + Integer.toHexString(data[i]&0xFF);
            else
                str = str + Integer.toHexString(data[i]&0xFF);
        }
        return str;
    }

    public static byte[] hexToBytes(String str)
    {
        if (str==null)
        {
            return null;
        } else if (str.length() < 2)
        {
            return null;
        } else
        {
            // Odd-length input drops its last character: "0aff1" gives {10, -1}.
            int len = str.length() / 2;
            byte[] buffer = new byte[len];
            for (int i=0; i<len; i++)
            {
                buffer[i] = (byte) Integer.parseInt(
                        str.substring(i*2,i*2+2),16);
            }
            return buffer;
        }
    }

    private static String padToBlock(String source){
        // A length already on a 16-byte boundary still gets 16 more spaces: 3 bytes get 13 spaces,
        // 16 bytes get 16 spaces.
        int mod = source.getBytes().length % 16;
        int dif = 16 - mod;

        for (int i = 0; i < dif; i++) {
            source += " ";
        }
        return source;
    }

    public byte[] decrypt(String encryptedString) throws Exception{
        if (encryptedString == null || encryptedString.length() == 0) {
            throw new Exception("Empty string");
        }

        try {
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            // The result still ends with the space padding that encrypt added.
            return cipher.doFinal(hexToBytes(encryptedString));
        } catch (Exception e) {
            // Only the message is kept, not the original exception as a cause.
            throw new Exception("[decrypt] " + e.getMessage());
        }
    }
    public byte[] encrypt(String text) throws Exception {
        if(text == null || text.length() == 0) {
            throw new Exception("Empty string");
        }

        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            text = padToBlock(text);
            return cipher.doFinal(text.getBytes());
        } catch (Exception e) {
            throw new Exception("[encrypt] " + e.getMessage());
        }
    }
}
