package ru.priravik.update.compress;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes data made by Unix compress (LZW, the ".Z" format, Content-Encoding "compress"): the
 * magic 0x1F 0x9D, a flags byte (maximum code width in its low 5 bits, block mode in 0x80), then
 * codes of 9 up to that many bits, least significant bit first. Codes are written in groups of
 * eight, so when the code width grows or the table is cleared (code 256 in block mode) the rest
 * of the current group is skipped.
 */
public class CompressInputStream extends FilterInputStream {

    private static final int INIT_BITS = 9;
    private static final int CLEAR = 256;
    private static final int BUFFER_SIZE = 8192;
    private static final int BUFFER_EXTRA = 64;

    private final byte[] inbuf = new byte[BUFFER_SIZE + BUFFER_EXTRA + 4];
    private final int[] tabPrefix = new int[1 << 16];
    private final byte[] tabSuffix = new byte[1 << 16];
    private final byte[] stack = new byte[(1 << 16) + 1];
    private int stackPos = stack.length;

    private boolean started;
    private boolean finished;
    private boolean blockMode;
    private int maxBits;
    private int maxMaxCode;
    private int nBits;
    private int maxCode;
    private int bitMask;
    private int freeEnt;
    private int oldCode = -1;
    private int finChar;

    private int insize;
    private int posbits;
    private int inbits;
    private int rsize = -1;

    public CompressInputStream(InputStream in) {
        super(in);
    }

    private void readHeader() throws IOException {
        int b0 = in.read(), b1 = in.read(), flags = in.read();
        if (b0 != 0x1F || b1 != 0x9D || flags < 0) {
            throw new IOException("not in compress format");
        }
        maxBits = flags & 0x1F;
        blockMode = (flags & 0x80) != 0;
        if (maxBits < INIT_BITS || maxBits > 16) {
            throw new IOException("compressed with " + maxBits + " bits, can only handle 16 bits");
        }
        maxMaxCode = 1 << maxBits;
        nBits = INIT_BITS;
        maxCode = (1 << nBits) - 1;
        bitMask = maxCode;
        freeEnt = blockMode ? CLEAR + 1 : CLEAR;
        for (int i = 0; i < 256; ++i) {
            tabPrefix[i] = 0;
            tabSuffix[i] = (byte) i;
        }
        started = true;
        resetBuffer();
    }

    /**
     * Drops the bytes already read, refills the buffer and works out how many bits may be read:
     * whole groups while more input follows, everything at the end.
     */
    private void resetBuffer() throws IOException {
        int offset = posbits >> 3;
        int left = Math.max(0, insize - offset);
        if (left > 0) {
            System.arraycopy(inbuf, offset, inbuf, 0, left);
        }
        insize = left;
        posbits = 0;
        if (insize < BUFFER_EXTRA) {
            int count;
            do {
                count = in.read(inbuf, insize, BUFFER_SIZE);
            } while (count == 0);
            rsize = count < 0 ? 0 : count;
            insize += rsize;
        }
        inbits = rsize != 0 ? (insize - insize % nBits) << 3 : (insize << 3) - (nBits - 1);
    }

    /** Skips to the start of the next group of eight codes of the current width. */
    private void skipGroup() {
        int groupBits = nBits << 3;
        posbits = (posbits - 1) + (groupBits - (posbits - 1 + groupBits) % groupBits);
    }

    /**
     * Decodes codes until one yields output (left in stack from stackPos) or the data ends.
     */
    private boolean decode() throws IOException {
        if (!started) {
            readHeader();
        }
        while (true) {
            if (inbits <= posbits) {
                if (rsize == 0) {
                    return false;
                }
                resetBuffer();
                continue;
            }
            if (freeEnt > maxCode) {
                skipGroup();
                ++nBits;
                maxCode = nBits == maxBits ? maxMaxCode : (1 << nBits) - 1;
                bitMask = (1 << nBits) - 1;
                resetBuffer();
                continue;
            }
            int p = posbits >> 3;
            int code = (((inbuf[p] & 0xFF) | (inbuf[p + 1] & 0xFF) << 8 | (inbuf[p + 2] & 0xFF) << 16)
                    >> (posbits & 7)) & bitMask;
            posbits += nBits;

            if (oldCode == -1) {
                if (code >= 256) {
                    throw new IOException("corrupt input");
                }
                oldCode = code;
                finChar = code;
                stackPos = stack.length - 1;
                stack[stackPos] = (byte) code;
                return true;
            }
            if (code == CLEAR && blockMode) {
                for (int i = 0; i < 256; ++i) {
                    tabPrefix[i] = 0;
                }
                freeEnt = CLEAR;
                skipGroup();
                nBits = INIT_BITS;
                maxCode = (1 << nBits) - 1;
                bitMask = maxCode;
                resetBuffer();
                continue;
            }
            int inCode = code;
            int sp = stack.length;
            if (code >= freeEnt) {
                // The code being defined right now: the previous string plus its own first byte.
                if (code > freeEnt) {
                    throw new IOException("corrupt input");
                }
                stack[--sp] = (byte) finChar;
                code = oldCode;
            }
            while (code >= 256) {
                stack[--sp] = tabSuffix[code];
                code = tabPrefix[code];
            }
            finChar = tabSuffix[code] & 0xFF;
            stack[--sp] = (byte) finChar;
            if (freeEnt < maxMaxCode) {
                tabPrefix[freeEnt] = oldCode;
                tabSuffix[freeEnt] = (byte) finChar;
                ++freeEnt;
            }
            oldCode = inCode;
            stackPos = sp;
            return true;
        }
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        int total = 0;
        while (total < length) {
            if (stackPos >= stack.length) {
                if (finished || !decode()) {
                    finished = true;
                    break;
                }
            }
            int count = Math.min(length - total, stack.length - stackPos);
            System.arraycopy(stack, stackPos, buffer, offset + total, count);
            stackPos += count;
            total += count;
        }
        return total == 0 ? -1 : total;
    }

    @Override
    public long skip(long n) throws IOException {
        byte[] buffer = new byte[4096];
        long skipped = 0;
        while (skipped < n) {
            int count = read(buffer, 0, (int) Math.min(buffer.length, n - skipped));
            if (count < 0) {
                break;
            }
            skipped += count;
        }
        return skipped;
    }

    @Override
    public int available() throws IOException {
        return stack.length - stackPos;
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
