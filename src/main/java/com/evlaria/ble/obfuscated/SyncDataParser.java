/*
 * Checks every packet first, so a bad one throws before any minute is built. It then sorts a copy
 * of the packets by the start time in bytes 8 to 15 and turns each four-byte record into one
 * MinuteData. Consecutive minutes in a packet are 60 seconds apart.
 */
package com.evlaria.ble.obfuscated;

import com.evlaria.ble.shine.sync.UserProfile;
import com.evlaria.ble.shine.sync.result.MinuteData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Turns the packets of the activity file into minutes. The packet layout is in package-info.
 */
public class SyncDataParser {
    static final int HEADER_LENGTH = 16;
    static final int RECORD_LENGTH = 4;
    static final byte ACTIVITY_PACKET = 1;

    /**
     * @throws IllegalStateException for a packet that is short, of another type, whose length
     *                               does not match its record count, or whose checksum is wrong
     */
    public static SyncDataSet parse(List<byte[]> packets, UserProfile userProfile, String userId,
                                    int deviceFamily, long syncStartTime) {
        // The copy keeps the sort from reordering the caller's list.
        List<byte[]> ordered = new ArrayList<>(packets);
        for (byte[] packet : ordered) {
            check(packet);
        }
        // Collections.sort is stable, so packets with the same start time keep their input order.
        Collections.sort(ordered, new Comparator<byte[]>() {
            @Override
            public int compare(byte[] a, byte[] b) {
                return Long.compare(startTime(a), startTime(b));
            }
        });
        List<MinuteData> minutes = new ArrayList<>();
        for (byte[] packet : ordered) {
            ByteBuffer bb = ByteBuffer.wrap(packet);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            int count = ByteUtils.shortToUnsignedInt(bb.getShort(4));
            long start = bb.getLong(8);
            for (int i = 0; i < count; i++) {
                // Records follow the 16-byte header; record 2, for example, starts at byte 24.
                int offset = HEADER_LENGTH + i * RECORD_LENGTH;
                // Minute i starts 60·i seconds after the packet start, so record 2 gets start +
                // 120; its two unsigned shorts are passed on as read.
                minutes.add(new MinuteData(start + 60L * i,
                        ByteUtils.shortToUnsignedInt(bb.getShort(offset)),
                        ByteUtils.shortToUnsignedInt(bb.getShort(offset + 2))));
            }
        }
        return new SyncDataSet(minutes);
    }

    private static void check(byte[] packet) {
        // A null packet is rejected here too, so later reads of the header are always in bounds.
        if (packet == null || packet.length < HEADER_LENGTH) {
            throw new IllegalStateException("Activity packet too short");
        }
        ByteBuffer bb = ByteBuffer.wrap(packet);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        // Byte 2 holds the packet type.
        if (packet[2] != ACTIVITY_PACKET) {
            throw new IllegalStateException("Not an activity packet: type " + packet[2]);
        }
        int count = ByteUtils.shortToUnsignedInt(bb.getShort(4));
        // The length must match exactly: a count of 3 needs 16 + 3·4 = 28 bytes, so trailing or
        // missing bytes are rejected.
        if (packet.length != HEADER_LENGTH + count * RECORD_LENGTH) {
            throw new IllegalStateException("Activity packet of " + packet.length + " bytes for " + count + " minutes");
        }
        // The stored checksum is the unsigned short in bytes 6 and 7.
        if (ByteUtils.shortToUnsignedInt(bb.getShort(6)) != checksum(packet)) {
            throw new IllegalStateException("Activity packet checksum mismatch");
        }
    }

    private static long startTime(byte[] packet) {
        ByteBuffer bb = ByteBuffer.wrap(packet);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getLong(8);
    }

    /**
     * The sum of the record bytes, unsigned, modulo 65536.
     */
    static int checksum(byte[] packet) {
        int sum = 0;
        for (int i = HEADER_LENGTH; i < packet.length; i++) {
            // Masking makes each byte unsigned, so 0xFF adds 255 rather than -1.
            sum += packet[i] & 0xff;
        }
        // Keeps the low 16 bits: a byte sum of 70000 gives 4464.
        return sum & 0xffff;
    }
}
