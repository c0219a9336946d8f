package util;

public abstract class FileNameSanitizer {

    /**
     * Each character a file name cannot hold (path separators, reserved punctuation of the common
     * file systems, control characters) becomes "_": "a/b:c" gives "a_b_c".
     */
    public static String sanitize(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    }
}
