package net.ralnovik.lock4whatsapp.widget.lockpattern;

import org.apache.commons.codec.digest.DigestUtils;

import java.util.List;

/**
 * Turns a drawn pattern into the hash that is stored as lock_pattern.
 */
public class LockPatternUtils {

    /**
     * SHA-1 hex of one byte per cell, row * 3 + column, in the order drawn.
     */
    public static String patternToSha1(List<LockPatternView.Cell> pattern) {
        byte[] bytes = new byte[pattern.size()];
        for (int i = 0; i < pattern.size(); i++) {
            LockPatternView.Cell cell = pattern.get(i);
            bytes[i] = (byte) (cell.row * 3 + cell.column);
        }
        return DigestUtils.sha1Hex(bytes);
    }
}
