/*
 * Streams bytes through a Base64 codec: in encode mode it gathers 3 input bytes and writes 4
 * encoded bytes, and in decode mode it gathers 4 accepted characters and writes the decoded bytes.
 * Base64Codec's helpers do the conversion. This class only buffers, tracks the output line length
 * and handles the final partial group. The mode is fixed by the constructor options, and close
 * must be called to flush a trailing encode group.
 */
package com.solsatra.android.GAND.GloftDH3M;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class Base64OutputStream extends FilterOutputStream {
    private boolean breakLines;
    private byte[] buffer;
    private int bufferLength;
    private byte[] decodabet;
    private boolean encode;
    private int lineLength;
    private int options;
    private byte[] outputBuffer;
    private int position;
    private boolean suspended;

    /**
     * Routes each byte through the single-byte write so buffering and line breaking apply exactly
     * as for single writes.
     */
    public final void write(byte[] buffer, int off, int len) throws IOException {
        for (int i = 0; i < len; i++) {
            write(buffer[off + i]);
        }
    }

    public final void close() throws IOException {
        // A partial group remains: in encode mode the codec pads it to 4 characters, while in
        // decode mode any remainder means the input length was not a multiple of 4.
        if (this.position > 0) {
            if (this.encode) {
                this.out.write(Base64Codec.access$000(this.outputBuffer, this.buffer, this.position, this.options));
                this.position = 0;
            } else {
                throw new IOException("Base64 input not properly padded.");
            }
        }
        super.close();
        this.buffer = null;
        this.out = null;
    }

    public final void write(int theByte) throws IOException {
        if (this.encode) {
            this.buffer[this.position] = (byte) theByte;
            this.position++;
            // Example: 3 written bytes fill the buffer and emit 4 characters; after 19 such groups
            // lineLength reaches 76 and, with breakLines set, a newline byte 10 is written and the
            // count restarts.
            if (this.position >= this.bufferLength) {
                this.out.write(Base64Codec.access$000(this.outputBuffer, this.buffer, this.bufferLength, this.options));
                this.lineLength += 4;
                if (this.breakLines && this.lineLength >= 76) {
                    this.out.write(10);
                    this.lineLength = 0;
                }
                this.position = 0;
                return;
            }
            return;
        }
        // Characters whose decodabet entry is above -5 are collected; an entry of exactly -5 is
        // dropped without error, and any lower entry throws. Masking with 127 keeps the index
        // within 0..127.
        if (this.decodabet[theByte & 127] > -5) {
            this.buffer[this.position] = (byte) theByte;
            this.position++;
            if (this.position >= this.bufferLength) {
                int len = Base64Codec.access$100(this.buffer, 0, this.outputBuffer, 0, this.options);
                this.out.write(this.outputBuffer, 0, len);
                this.position = 0;
                return;
            }
            return;
        }
        if (this.decodabet[theByte & 127] != -5) {
            throw new IOException("Invalid character in Base64 data.");
        }
    }

    /**
     * Bit 1 of options selects encoding and bit 8 enables line breaks; the input buffer holds 3
     * bytes when encoding and 4 when decoding.
     */
    public Base64OutputStream(OutputStream out, int options) {
        super(out);
        boolean encode = true;
        this.breakLines = (options & 8) != 0;
        if ((options & 1) == 0) {
            encode = false;
        }
        this.encode = encode;
        this.bufferLength = this.encode ? 3 : 4;
        this.buffer = new byte[this.bufferLength];
        this.position = 0;
        this.lineLength = 0;
        this.suspended = false;
        this.outputBuffer = new byte[4];
        this.options = options;
        this.decodabet = Base64Codec.access$200(options);
    }
}
