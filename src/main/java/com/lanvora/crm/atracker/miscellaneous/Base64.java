package com.lanvora.crm.atracker.miscellaneous;

public class Base64 {
    /**
     * Maps a 6-bit value (0..63) to its output character, filled in once by the static block
     * below.
     */
    static byte[] encodeData = new byte[64];
    static String charSet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    static {
        // populate the encode data with the characters
        // corresponding to their index
        for (int i = 0; i < 64; i++) {
            encodeData[i] = (byte) (charSet.charAt(i));
        }

    }

    private Base64() {
    }

    /**
     * Encodes a String to Base64 encoded String
     *
     * @param simpleStr A String to encode
     * @return A String of encoded data
     * @see #encodeToString(byte[])
     */
    public static String encodeToString(String simpleStr) {
        // Uses the platform default charset, so the encoded bytes can differ between devices for
        // non-ASCII text.
        return encodeToString(simpleStr.getBytes());
    }

    /**
     * Encodes the input String into a Base64 encoded byte array
     *
     * @param simpleStr A String to encode
     * @return A byte array of encoded data
     */
    public static byte[] encode(String simpleStr) {
        return encode(simpleStr.getBytes());
    }

    /**
     * Encodes a byte array into Base64 encoded String
     *
     * @param data A byte array
     * @return A String of encoded data
     * @see #encodeToString(byte[], int, int)
     */
    public static String encodeToString(byte[] data) {
        return encodeToString(data, 0, data.length);
    }

    /**
     * Encodes byte array into Base64 encoded byte array
     *
     * @param data A byte array
     * @return A byte array of encoded data
     * @see #encode(byte[], int, int)
     */
    public static byte[] encode(byte[] data) {
        return encode(data, 0, data.length);
    }

    /**
     * Encodes byte array into a Base64 encoded String from the byte array
     *
     * @param data A byte array
     * @param off  start offset
     * @param len  length
     * @return String of encoded data
     */
    public static String encodeToString(byte[] data, int off, int len) {
        return new String(encode(data, off, len));
    }

    /**
     * Encodes byte array into a Base64 encoded byte array from the byte array
     *
     * @param data A byte array
     * @param off  start offset
     * @param len  length
     * @return A byte array of encoded data
     */
    public static byte[] encode(byte[] data, int off, int len) {
        byte[] encodedData;
        int encodeOff = 0;
        int end = off + len;
        // Every started group of 3 input bytes yields 4 output chars, e.g. len 4 gives ((4+2)/3)*4
        // = 8.
        encodedData = new byte[((len + 2) / 3) * 4];
        int i = off;
        int num = 0;
        byte next = (byte) 0;
        byte prev = (byte) 0;
        while (i < end) {
            next = data[i];

            // num counts bytes within the current 3-byte group; each byte emits the bits it
            // completes, carrying leftovers in prev.
            switch (++num) {
                case 1:
                    encodedData[encodeOff++] = encodeData[(next >> 2) & 0x3F];
                    break;
                case 2:
                    // Low 2 bits of the first byte join the high 4 bits of the second; masks undo
                    // sign extension of negative bytes.
                    encodedData[encodeOff++] = encodeData[((prev << 4) & 0x30) | ((next >> 4) & 0xF)];
                    break;
                case 3:
                    encodedData[encodeOff++] = encodeData[((prev << 2) & 0x3C) | ((next >> 6) & 0x3)];
                    encodedData[encodeOff++] = encodeData[next & 0x3F];
                    // After the third byte all 24 bits have been emitted, so the group starts
                    // over.
                    num = 0;
                    break;
            }
            prev = next;
            i++;
        }
        // A leftover 1 or 2 bytes gives 2 or 3 characters, padded with '=' to 4.
        switch (num) {
            case 1:
                encodedData[encodeOff++] = encodeData[(prev << 4) & 0x30];
                encodedData[encodeOff++] = (byte) '=';
                encodedData[encodeOff] = (byte) '=';
                break;
            case 2:
                encodedData[encodeOff++] = encodeData[(prev << 2) & 0x3C];
                encodedData[encodeOff] = (byte) '=';
                break;
        }

        return encodedData;
    }

    /**
     * Decodes Base64 encoded String into byte array
     *
     * @param encodedStr A Base64 encoded String
     * @return A byte array of decoded data
     */
    public static byte[] decode(String encodedStr) {
        byte[] decodedData;
        int decodeOffset = 0;
        int h = 0;

        // Each trailing '=' removes one byte from the result size, e.g. "QQ==" has length 4 and
        // gives 3 - 2 = 1 byte.
        if (encodedStr.endsWith("="))
            h++;
        if (encodedStr.endsWith("=="))
            h++;

        // Input length is rounded up to a multiple of 4 before sizing the buffer.
        decodedData = new byte[(((encodedStr.length() + 3) / 4) * 3) - h];
        int decodeIndex = 0;

        try {
            for (decodeIndex = 0; decodeIndex < encodedStr.length(); decodeIndex++) {
                int result = 0;
                // '=' and any character outside the alphabet return -1, so decoding stops there
                // and keeps the bytes written so far.
                result = charSet.indexOf(encodedStr.charAt(decodeIndex));
                if (result == -1) {
                    // invalid encoded string
                    break;
                }
                // Every 4 characters carry 24 bits; each one finishes the current byte and starts
                // the next.
                switch (decodeIndex % 4) {
                    case 0:
                        decodedData[decodeOffset] = (byte) (result << 2);
                        break;
                    case 1:
                        decodedData[decodeOffset++] |= (byte) ((result >> 4) & 0x3);
                        decodedData[decodeOffset] = (byte) (result << 4);
                        break;
                    case 2:
                        decodedData[decodeOffset++] |= (byte) ((result >> 2) & 0xF);
                        decodedData[decodeOffset] = (byte) (result << 6);
                        break;
                    case 3:
                        decodedData[decodeOffset++] |= (byte) (result & 0x3F);
                        break;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // invalid encoded string
        }
        return decodedData;
    }
}
