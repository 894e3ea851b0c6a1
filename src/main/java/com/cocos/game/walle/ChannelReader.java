/*
 * Finds the channel with a few random-access reads rather than parsing the whole ZIP. The file's
 * tail gives the End of Central Directory record and the central directory's offset, and the 24
 * bytes below that offset must be the block's footer. The block's ID-value pairs are then walked
 * for the channel ID. Any missing or malformed part, and any exception, ends in null.
 */
package com.cocos.game.walle;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads the channel that the packaging tool writes into an APK: a UTF-8 value stored under ID
 * 0x71777777 in the APK Signing Block, which sits just before the ZIP central directory.
 */
public class ChannelReader {
    private static final int CHANNEL_ID = 0x71777777;
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int EOCD_SIZE = 22;
    private static final String BLOCK_MAGIC = "APK Sig Block 42";

    /**
     * Returns the channel text, or null when the file has no signing block, no channel in it, or
     * can't be read.
     */
    public static String getRaw(File apkFile) {
        try (RandomAccessFile apk = new RandomAccessFile(apkFile, "r")) {
            // The End of Central Directory record ends the file, behind a comment of up to 65535 bytes.
            int tailSize = (int) Math.min(apk.length(), EOCD_SIZE + 0xffff);
            ByteBuffer tail = read(apk, apk.length() - tailSize, tailSize);
            long cdOffset = -1;
            // Scans backwards and accepts a signature only when its comment length (the short at
            // offset 20) makes the record end exactly at the file's end, so the same bytes inside
            // a comment are passed over; with no comment the match is at pos tailSize - 22.
            for (int pos = tailSize - EOCD_SIZE; pos >= 0; pos--) {
                if (tail.getInt(pos) == EOCD_SIGNATURE && pos + EOCD_SIZE + (tail.getShort(pos + 20) & 0xffff) == tailSize) {
                    cdOffset = tail.getInt(pos + 16) & 0xffffffffL;
                    break;
                }
            }
            // Both -1 (no record found) and an offset too small to hold the 24-byte footer end
            // here.
            if (cdOffset < 24) {
                return null;
            }
            // The block ends with its size (8 bytes) and the magic (16 bytes).
            ByteBuffer footer = read(apk, cdOffset - 24, 24);
            if (!BLOCK_MAGIC.equals(new String(footer.array(), 8, 16, StandardCharsets.US_ASCII))) {
                return null;
            }
            long blockSize = footer.getLong(0);
            // The size field counts every byte after itself, so the block begins 8 bytes further
            // down: the test's 73-byte block starts 81 bytes below the central directory.
            long blockStart = cdOffset - blockSize - 8;
            if (blockSize < 24 || blockStart < 0) {
                return null;
            }
            // After the leading size come the ID-value pairs: a length (8 bytes), then the ID (4 bytes)
            // and its value.
            ByteBuffer pairs = read(apk, blockStart + 8, (int) (blockSize - 24));
            // The pairs span blockSize - 24 bytes, with the trailing size and magic left out: 49
            // bytes in that test, a 16-byte pair and then the 33-byte channel pair. Fewer than 12
            // remaining bytes can't hold a length and an ID.
            while (pairs.remaining() >= 12) {
                long length = pairs.getLong();
                if (length < 4 || length > pairs.remaining()) {
                    return null;
                }
                int id = pairs.getInt();
                // Pairs with other IDs are read in full so that the next length lines up; the
                // first pair with the channel ID wins.
                byte[] value = new byte[(int) length - 4];
                pairs.get(value);
                if (id == CHANNEL_ID) {
                    return new String(value, StandardCharsets.UTF_8);
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int size) throws java.io.IOException {
        byte[] bytes = new byte[size];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
