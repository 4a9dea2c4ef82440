/*
 * Turns arbitrary bytes into Base64 text returned as ASCII bytes, mapping each group of three
 * input bytes to four output characters.
 */
package com.gallavio.util;

/**
 * Base64 encoding (RFC 4648, standard alphabet, with padding, no line breaks).
 */
public class Base64 {

    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    private Base64() {
    }

    /**
     * Encodes the given bytes.
     *
     * @return the ASCII bytes of the encoded text
     */
    public static byte[] encode(byte[] data) {
        // Example: 4 input bytes give (4+2)/3 = 2 groups, so 8 output bytes; an empty input gives
        // an empty array.
        byte[] out = new byte[((data.length + 2) / 3) * 4];
        int o = 0;
        for (int i = 0; i < data.length; i += 3) {
            // Masking with 0xff turns the signed byte into 0-255, so the shifts below bring in no
            // sign bits.
            int b0 = data[i] & 0xff;
            int b1 = i + 1 < data.length ? data[i + 1] & 0xff : 0;
            int b2 = i + 2 < data.length ? data[i + 2] & 0xff : 0;
            out[o++] = (byte) ALPHABET[b0 >> 2];
            out[o++] = (byte) ALPHABET[((b0 & 0x03) << 4) | (b1 >> 4)];
            // Missing bytes of the last group are read as 0 and their output positions become '='.
            out[o++] = (byte) (i + 1 < data.length ? ALPHABET[((b1 & 0x0f) << 2) | (b2 >> 6)] : '=');
            out[o++] = (byte) (i + 2 < data.length ? ALPHABET[b2 & 0x3f] : '=');
        }
        return out;
    }
}
