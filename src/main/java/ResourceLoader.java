import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads one resource file into memory and reads short tables, raw chunks and
 * images from it. Chunk boundaries come from {@code OffsetTable}.
 */
public final class ResourceLoader {

    public String resourceName;
    public int readPos;
    public DataInputStream resourceStream;
    public byte[] resourceData = null;
    public int resourceSize;
    public short[][] durations;
    public short[][] transforms;
    public short[][] xOffsets;
    public short[][] chains;
    public short[][] frameSequences;
    public short[][] yOffsets;

    public final void load(String resName, int resSize) {
        try {
            resourceSize = resSize;
            // Clearing the buffer makes ensureLoaded read the resource again, even if the name has
            // not changed.
            resourceData = null;
            resourceName = resName;
            ensureLoaded();
        } catch (Exception ex) {
            // Failures are only printed. The buffer may stay null, and the next ensureLoaded tries
            // the read again.
            ex.printStackTrace();
        }
    }

    /**
     * Reads a count-prefixed short array. An item size of 1 reads signed
     * bytes, any other size reads big-endian two-byte values. Returns null
     * when the count is not positive.
     */
    public final short[] readShortArray(int itemSize) throws Exception {
        // The count is a signed byte, so only 1 to 127 gives entries. A stored count of 128 or
        // more reads as negative and gives null, just as zero does.
        byte countByte = this.resourceData[this.readPos];
        this.readPos += 1;
        short[] shorts = null;
        if (countByte > 0) {
            shorts = new short[countByte];
        }
        if (itemSize == 1) {
            for (int i = 0; i < countByte; i++) {
                // One-byte items are sign-extended, so a stored 0xFF becomes -1.
                shorts[i] = (short) this.resourceData[this.readPos];
                this.readPos += 1;
            }
        } else {
            for (int i = 0; i < countByte; i++) {
                // Big-endian pair, so bytes 0x01, 0x02 give 258.
                shorts[i] = (short) ((this.resourceData[this.readPos] & 0xFF) << 8
                        | this.resourceData[this.readPos + 1] & 0xFF);
                this.readPos += 2;
            }
        }
        return shorts;
    }

    /**
     * Reads a count-prefixed table of short arrays. Returns null when the
     * count is not positive.
     */
    public final short[][] readShortMatrix(int itemSize) throws Exception {
        byte countByte = this.resourceData[this.readPos];
        this.readPos += 1;
        short[][] matrix = null;
        if (countByte > 0) {
            matrix = new short[countByte][];
        }
        for (int i = 0; i < countByte; i++) {
            matrix[i] = readShortArray(itemSize);
        }
        return matrix;
    }

    /** Seeks to the given chunk and reads its six short tables. */
    public final void loadSection(int index) throws Exception {
        // The six tables sit back to back in the chunk, so this read order and the item sizes must
        // match the file layout. Only the second table uses two-byte items.
        seek(OffsetTable.offsets[index]);
        this.frameSequences = readShortMatrix(1);
        this.durations = readShortMatrix(2);
        this.chains = readShortMatrix(1);
        this.transforms = readShortMatrix(1);
        this.xOffsets = readShortMatrix(1);
        this.yOffsets = readShortMatrix(1);
    }

    public final void ensureLoaded() throws Exception {
        if (this.resourceData == null) {
            this.resourceStream = new DataInputStream(getClass().getResourceAsStream(this.resourceName));
            this.resourceData = readBytes(this.resourceSize);
            // readBytes moved the cursor by the file size, so it is moved back to the start of the
            // buffer.
            this.readPos = 0;
            this.resourceStream.close();
            this.resourceStream = null;
            GameUtil.gcAndPause();
        }
    }

    public final void seek(int offset) throws Exception {
        ensureLoaded();
        this.readPos = offset;
    }

    public final byte[] readBytes(int len) throws Exception {
        int readCount = 0;
        byte[] bytes = new byte[len];
        // Stops early if the stream ends. Any bytes not read stay zero, while readPos still moves
        // by the full length.
        for (int i = 0; i < len && readCount >= 0; i += readCount) {
            readCount = this.resourceStream.read(bytes, i, len - i);
        }
        this.readPos += len;
        return bytes;
    }

    /** Copies one chunk without decoding it. */
    public final byte[] copySection(int idx) throws Exception {
        // Chunk idx runs from offsets[idx] up to offsets[idx + 1], so the table needs an entry at
        // idx + 1. This method does not call ensureLoaded, so the data must already be in memory.
        int sectionLen = OffsetTable.offsets[idx + 1] - OffsetTable.offsets[idx];
        int sectionStart = OffsetTable.offsets[idx];
        byte[] buffer = new byte[sectionLen];
        System.arraycopy(this.resourceData, sectionStart, buffer, 0, sectionLen);
        return buffer;
    }

    /**
     * Creates an image from one chunk and advances the read cursor past
     * that chunk.
     */
    public final Image loadImage(int resId) throws Exception {
        ensureLoaded();
        int imgOffset = OffsetTable.offsets[resId];
        int imgLen = OffsetTable.offsets[resId + 1] - imgOffset;
        Image img = Image.createImage(this.resourceData, imgOffset, imgLen);
        // Leaves the cursor at the start of the next chunk.
        this.readPos = imgOffset + imgLen;
        return img;
    }
}
