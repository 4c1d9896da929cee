/*
 * Collects text as UTF-8 bytes through the Appendable methods and stores them in a chain of byte
 * blocks, so a large body is not copied into one ever-growing array while it is written. put fills
 * the current block. When that block is full, it moves to the full list and a new one about twice
 * as large, capped at maxChunk, is started. length, openStream and toByteArray first flush a
 * dangling high surrogate as '?'. They then read the full blocks in order, followed by the used
 * part of the current block.
 */
package org.solvitix.iptvnator.backend;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Response bytes collected in growing blocks that can be streamed again or
 * joined into one array.
 *
 * <p>UTF-8 is encoded locally from UTF-16; a high surrogate is held until its
 * low surrogate arrives, and unpaired surrogates become '?'.
 */
final class Utf8Sink implements Appendable {
    static final int FIRST_CHUNK = 4096;
    /**
     * With the defaults, block sizes go 4096, 8192 and so on up to 524288, then 1044480 for every
     * later block, because doubling 524288 would pass this cap.
     */
    static final int MAX_CHUNK = 1024 * 1024 - 4096;
    private final List<byte[]> full = new ArrayList<byte[]>();
    private final int maxChunk;
    private byte[] buf;
    private int count;
    private long fullBytes;
    /**
     * 0 means no high surrogate is waiting; only high surrogates are ever stored here.
     */
    private char pendingHigh;

    Utf8Sink(int initialCapacity, int maxChunk) {
        this.maxChunk = Math.max(1, maxChunk);
        this.buf = new byte[Math.max(1, Math.min(initialCapacity, this.maxChunk))];
    }

    Utf8Sink() {
        this(FIRST_CHUNK, MAX_CHUNK);
    }

    /**
     * Wraps the given array as the current block without copying it; the next append moves it into
     * the full list (when non-empty) before writing.
     */
    private Utf8Sink(byte[] staticBytes) {
        this.maxChunk = MAX_CHUNK;
        this.buf = staticBytes;
        this.count = staticBytes.length;
    }

    static Utf8Sink of(byte[] bytes) { return new Utf8Sink(bytes == null ? new byte[0] : bytes); }

    @Override public Utf8Sink append(CharSequence csq) {
        // Null becomes the text "null", as Appendable requires.
        if (csq == null) csq = "null";
        return append(csq, 0, csq.length());
    }

    @Override public Utf8Sink append(CharSequence csq, int s, int e) {
        if (csq == null) csq = "null";
        for (int index = s; index < e; index++) append(csq.charAt(index));
        return this;
    }

    @Override public Utf8Sink append(char c) {
        char pending = pendingHigh;
        // A waiting high surrogate followed by anything but a low surrogate is written as '?', and
        // the current char is then encoded on its own.
        if (pending != 0) {
            pendingHigh = 0;
            if (Character.isLowSurrogate(c)) {
                int codePoint = Character.toCodePoint(pending, c);
                // Four-byte form for a surrogate pair; for example U+1F600 gives F0 9F 98 80.
                put(0xF0 | (codePoint >> 18));
                put(0x80 | ((codePoint >> 12) & 0x3F));
                put(0x80 | ((codePoint >> 6) & 0x3F));
                put(0x80 | (codePoint & 0x3F));
                return this;
            }
            put('?');
        }
        if (c < 0x80) {
            put(c);
        } else if (c < 0x800) {
            put(0xC0 | (c >> 6));
            put(0x80 | (c & 0x3F));
        } else if (Character.isHighSurrogate(c)) {
            pendingHigh = c;
        } else if (Character.isLowSurrogate(c)) {
            put('?');
        } else {
            put(0xE0 | (c >> 12));
            put(0x80 | ((c >> 6) & 0x3F));
            put(0x80 | (c & 0x3F));
        }
        return this;
    }

    /** Total body bytes, without copying. */
    long length() { finish(); return fullBytes + count; }

    /** A fresh stream over the same bytes. */
    InputStream openStream() {
        // Each call builds new streams over the same arrays, so the body can be read more than
        // once. After finish, a later low surrogate can no longer pair with an earlier high one.
        finish();
        List<InputStream> parts = new ArrayList<InputStream>(full.size() + 1);
        for (byte[] block : full) parts.add(new ByteArrayInputStream(block));
        parts.add(new ByteArrayInputStream(buf, 0, count));
        return new SequenceInputStream(Collections.enumeration(parts));
    }

    /** All bytes joined into one array. */
    byte[] toByteArray() {
        long total = length();
        // One array is limited to int size, while the blocked form is not.
        if (total > Integer.MAX_VALUE) throw new IllegalStateException("body too large for one array");
        byte[] joined = new byte[(int) total];
        int at = 0;
        for (byte[] block : full) { System.arraycopy(block, 0, joined, at, block.length); at += block.length; }
        System.arraycopy(buf, 0, joined, at, count);
        return joined;
    }

    private void finish() {
        if (pendingHigh != 0) { pendingHigh = 0; put('?'); }
    }

    private void put(int b) {
        if (count == buf.length) {
            // An empty block, which only occurs after wrapping an empty array, is dropped instead
            // of being kept in the list.
            if (count > 0) { full.add(buf); fullBytes += count; }
            buf = new byte[Math.min(maxChunk, Math.max(FIRST_CHUNK, buf.length * 2))];
            count = 0;
        }
        buf[count++] = (byte) b;
    }
}
