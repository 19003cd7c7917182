/*
 * Parses a packed little-endian sprite description and draws it through MIDP Graphics. The
 * description holds tiles (images or colored rectangles), frames built from positioned parts,
 * animation sequences of steps, palette banks and compressed pixel data. load fills flag-gated
 * parallel arrays, and prepareBank can turn decoded tiles into Images per palette bank. Drawing
 * runs from a sequence step through drawFrame to drawCellAt for each part, then drawCellRect for
 * each tile. That tile draw uses a shared static image cache, bank images, or decodePixels output
 * written into one static scratch buffer. The bounds methods write left, top, right and bottom
 * into a caller-supplied short[4].
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance holds one loaded sprite. Arrays for sections whose flag bit was clear in load stay
 * null, so the methods reading them throw NullPointerException for such a sprite.
 */
final class Sprite
{
    /**
     * When set, run-length format 25840 ANDs every decoded color with 0xAAFFFFFF, so an opaque
     * alpha byte of 0xFF becomes 0xAA; this test takes priority over useAlpha and useTint.
     */
    boolean useFilter = false;
    /**
     * Number of tiles, read as a 16-bit value. It sizes the tile arrays, pixelOffsets and each
     * bank's Image array, and is the stride between banks in cache indices.
     */
    int frameCount;
    /**
     * Allocated only when flag 0x2 is set and filled only in the layout without 0x4. In
     * single-image mode drawCellRect reads them as the tile's unsigned source position inside the
     * shared image.
     */
    byte[] offsetX, offsetY;
    /**
     * Stored as signed bytes but always read with & 0xFF, so sizes run 0..255; zero in either
     * dimension makes a tile draw nothing.
     */
    byte[] tileWidth, tileHeight;
    /**
     * 32-bit color per tile, used only by rectangle tiles; allocated at the first rectangle tile
     * met in load.
     */
    int[] colors;
    /**
     * Zero draws rectangle tiles with setColor; any other value becomes the alpha byte for filled
     * rectangles passed to Game.fillAlphaRect.
     */
    int fillAlpha;
    /**
     * Per-tile kind: 0 for a pixel tile, 1 for an outlined rectangle, 2 for a filled rectangle;
     * only present with flag 0x4.
     */
    byte[] tileFlags;
    /**
     * Number of parts (vertex records) in each frame, read as a signed byte and used masked with
     * 0xFF.
     */
    byte[] cellCounts;
    /**
     * Index of each frame's first vertex record; a record is four shorts, so a part's base offset
     * is (cellIndex + part) * 4.
     */
    short[] cellIndex;
    /**
     * Prefix sums of per-frame box counts with one extra entry, so frame f owns cellData boxes
     * cellStart[f] up to, but not including, cellStart[f + 1].
     */
    short[] cellStart;
    /**
     * Four bytes per box: signed x and y, then unsigned width and height, read by the part branch
     * of computeBounds.
     */
    byte[] cellData;
    /**
     * Four signed bytes per frame: x, y, width and height, used by computeBounds when flag 0x400
     * is clear.
     */
    byte[] frameBoxes;
    /**
     * Four shorts per part: tile index low byte, x, y, and an attribute byte. Its low 4 bits are
     * flip bits, 0x10 means the index names a nested frame, and bits 0xC0 supply index bits 8 and
     * 9.
     */
    short[] vertexData;
    /**
     * Step count of each sequence, masked to 0..255 by getFrameCount.
     */
    byte[] stepCounts;
    /**
     * Index of each sequence's first step record in regionData; step s of sequence q is record
     * frameStarts[q] + s.
     */
    short[] frameStarts;
    /**
     * Step records of 5 bytes, or 7 with flag 0x40000. Byte 0 is the frame index low byte and byte
     * 1 the duration. The offsets are one signed byte each, or two little-endian bytes each. The
     * last byte holds flip bits and index bits 8 and 9.
     */
    byte[] regionData;
    /**
     * One ARGB table per bank, every table with the same color count; decodePixels maps indices
     * through the table of currentBank.
     */
    int[][] paletteTable;
    /**
     * For flag 0x20000000, each bank's color chunk followed by its alpha chunk, spliced into
     * pixelData by prepareBank.
     */
    byte[] pixelBlock;
    /**
     * Number of palette banks, read from whichever of the palette sections load parses last.
     */
    int bankCount;
    int paletteSize;
    /**
     * Chooses the palette in decodePixels and the image bank in drawCellRect; prepareBank changes
     * it while decoding and restores it afterwards.
     */
    public int currentBank;
    /**
     * Set when any loaded palette entry is not fully opaque, or by applyAlpha; passed as the
     * processAlpha argument when cached images and direct pixel draws are made.
     */
    boolean hasAlpha;
    int flags;
    /**
     * Selects the pixel encoding in decodePixels; a value matching none of its branches decodes
     * nothing and leaves the scratch buffer as the previous call left it.
     */
    short paletteFormat;
    /**
     * Used only by format 25840: the mask extracts the palette index and the shift yields the
     * extra repeat count from the rest of the byte.
     */
    int paletteMask, paletteShift;
    /**
     * Either every tile's encoded pixels concatenated, or, with flag 0x20000000, one whole encoded
     * image that Image.createImage decodes.
     */
    byte[] pixelData;
    /**
     * Start of each tile's encoded pixels within pixelData, filled by the first scan pass in load.
     */
    int[] pixelOffsets;
    /**
     * Indexed [bank][tile], or [bank][0] for single-image mode; a null bank or entry makes
     * drawCellRect decode pixels instead.
     */
    Image[][] imageBanks;
    /**
     * Read by drawCellRect as [0] when useAlpha is set and [1] when useInvert is set.
     */
    Image[][] alphaBanks;
    /**
     * Alpha or channel level that the useAlpha, useInvert and useTint decoding paths write into
     * non-key pixels.
     */
    public int alphaValue;
    /**
     * Key color set by the palette format in load; in the alpha and tint decoding paths, pixels
     * equal to it keep their palette value unchanged.
     */
    int transparentColor;
    public boolean useAlpha, useInvert, useTint;
    // Maps the flip flags to drawRegion transforms
    static final int[] flipMap = new int[] { 0, 2, 1, 3, 5, 7, 4, 6 };
    /**
     * Zero draws tiles normally. Values 1 to 4 send every tile draw through drawClipped, which
     * blends with pixels read back from Game.backBuffer.
     */
    int drawMode;
    /**
     * Per-slot image arrays shared by all instances, indexed by a sprite's cacheBase + currentBank
     * * frameCount + tile.
     */
    static Image[][] imageCache = new Image[4][];
    /**
     * Per-slot ring of cached indices in insertion order, -1 marking an empty position; the entry
     * at the cursor is evicted next.
     */
    static short[][] cacheSlots = new short[4][];
    /**
     * Running total of indices reserved in each slot by enableCache; initCache sizes the image
     * array from it.
     */
    static int[] cacheCapacity = new int[4];
    /**
     * Next ring position per slot, advanced modulo cacheLimit each time an image is added.
     */
    static int[] cacheCursor = new int[4];
    /**
     * Ring length per slot, so at most this many images of the slot are held at once.
     */
    static int[] cacheLimit = new int[4];
    /**
     * First index of this sprite's range inside its slot, assigned by enableCache.
     */
    int cacheBase;
    /**
     * -1 means no caching. Then decodePixels applies flips itself and drawCellRect uses bank
     * images or direct pixel draws.
     */
    int cacheSlot = -1;
    /**
     * Single buffer allocated once and returned by every decodePixels call on any Sprite, so each
     * result must be used before the next decode.
     */
    static int[] scratchBuffer;

    /**
     * Reads sections in a fixed order, each gated by a flag bit: tiles (0x1), frames (0x100),
     * sequences (0x10000), palette and tile pixels (0x1000000), single image (0x20000000). Any
     * exception, such as an index out of range on truncated data, is printed and swallowed,
     * leaving the fields read so far in place.
     */
    final void load(final byte[] data, int pos)
    {
        try {
            // Collecting garbage before and after parsing frees memory ahead of the large
            // allocations below.
            Runtime.getRuntime().gc();
            // skip two bytes
            pos += 2;
            // Flags are a 32-bit little-endian value; bytes 01 01 00 00, for example, give 0x101,
            // which enables only the tile and frame sections.
            final int flags = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);
            this.flags = flags;
            if ((flags & 0x1) != 0x0) {
                // A count of zero skips all tile arrays, and it also makes the pixel section below
                // read no tile data.
                this.frameCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                if (this.frameCount > 0) {
                    if ((flags & 0x2) != 0x0) {
                        this.offsetX = new byte[this.frameCount];
                        this.offsetY = new byte[this.frameCount];
                    }
                    this.tileWidth = new byte[this.frameCount];
                    this.tileHeight = new byte[this.frameCount];
                    if ((flags & 0x4) != 0x0) {
                        this.tileFlags = new byte[this.frameCount];
                    }
                    // In this layout each tile starts with a kind byte and no offsets are read, so
                    // offsetX and offsetY stay zero even with flag 0x2.
                    if ((flags & 0x4) != 0x0) {
                        for (int frame = 0; frame < this.frameCount; ++frame) {
                            // 255: outlined rectangle, 254: filled rectangle, otherwise an image
                            final int kind = data[pos++] & 0xFF;
                            if (kind == 255) {
                                if (this.colors == null) {
                                    this.colors = new int[this.frameCount];
                                }
                                this.tileFlags[frame] = 1;
                                // A rectangle tile uses 6 bytes after its kind byte: a
                                // little-endian 32-bit color, then width and height.
                                this.colors[frame] = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8) + ((data[pos + 2] & 0xFF) << 16) + ((data[pos + 3] & 0xFF) << 24);
                                pos += 4;
                                this.tileWidth[frame] = data[pos++];
                                this.tileHeight[frame] = data[pos++];
                            }
                            else if (kind == 254) {
                                if (this.colors == null) {
                                    this.colors = new int[this.frameCount];
                                }
                                this.tileFlags[frame] = 2;
                                this.colors[frame] = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8) + ((data[pos + 2] & 0xFF) << 16) + ((data[pos + 3] & 0xFF) << 24);
                                pos += 4;
                                this.tileWidth[frame] = data[pos++];
                                this.tileHeight[frame] = data[pos++];
                            }
                            else {
                                this.tileFlags[frame] = 0;
                                this.tileWidth[frame] = data[pos++];
                                this.tileHeight[frame] = data[pos++];
                            }
                        }
                    }
                    else {
                        for (int frame = 0; frame < this.frameCount; ++frame) {
                            if ((flags & 0x2) != 0x0) {
                                this.offsetX[frame] = data[pos++];
                                this.offsetY[frame] = data[pos++];
                            }
                            this.tileWidth[frame] = data[pos++];
                            this.tileHeight[frame] = data[pos++];
                        }
                    }
                }
            }
            // Vertex records, then boxes, then the frame table, each led by a 16-bit count; a zero
            // count leaves that array null.
            if ((flags & 0x100) != 0x0) {
                final int vertexCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                if (vertexCount > 0) {
                    this.vertexData = new short[vertexCount << 2];
                    for (int v = 0; v < vertexCount; ++v) {
                        // The (short) cast of a byte sign-extends, but every reader masks the tile
                        // byte with 0xFF, so 0xFE still means tile 254.
                        this.vertexData[v * 4] = (short)data[pos++];
                        if ((flags & 0x400) != 0x0) {
                            // With flag 0x400, coordinates are 16-bit little-endian and the cast
                            // makes values from 0x8000 up negative; bytes FE FF give -2. Without
                            // it, the single byte 0xFE also gives -2.
                            this.vertexData[v * 4 + 1] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                            this.vertexData[v * 4 + 2] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        }
                        else {
                            this.vertexData[v * 4 + 1] = (short)data[pos++];
                            this.vertexData[v * 4 + 2] = (short)data[pos++];
                        }
                        // The attribute byte is kept whole; readers split it into flip bits, the
                        // nested-frame bit 0x10 and the index bits 0xC0.
                        this.vertexData[v * 4 + 3] = (short)data[pos++];
                    }
                }
                final int cellCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                if (cellCount > 0) {
                    // Boxes are copied verbatim, four bytes each, into the layout that
                    // computeBounds reads.
                    this.cellData = new byte[cellCount << 2];
                    System.arraycopy(data, pos, this.cellData, 0, this.cellData.length);
                    pos += this.cellData.length;
                }
                // Each frame entry has 5 bytes: part count, one skipped byte, 16-bit first vertex
                // index, and box count.
                final int groupCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                if (groupCount > 0) {
                    this.cellCounts = new byte[groupCount];
                    this.cellIndex = new short[groupCount];
                    int runningStart = 0;
                    this.cellStart = new short[groupCount + 1];
                    this.cellStart[0] = 0;
                    for (int group = 0; group < groupCount; ++group) {
                        this.cellCounts[group] = data[pos++];
                        ++pos;
                        this.cellIndex[group] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        // Accumulating box counts builds the prefix table; counts 2 and 3 give
                        // cellStart 0, 2, 5.
                        runningStart += data[pos++];
                        this.cellStart[group + 1] = (short)runningStart;
                    }
                    // The frame boxes follow the whole frame table, four bytes per frame, in frame
                    // order.
                    this.frameBoxes = new byte[groupCount << 2];
                    System.arraycopy(data, pos, this.frameBoxes, 0, this.frameBoxes.length);
                    pos += this.frameBoxes.length;
                }
            }
            if ((flags & 0x10000) != 0x0) {
                final int regionCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                if (regionCount > 0) {
                    // The record size here must match the 7 or 5 used by every step lookup, since
                    // all of them test the same flag.
                    if ((flags & 0x40000) != 0x0) {
                        this.regionData = new byte[regionCount * 7];
                    }
                    else {
                        this.regionData = new byte[regionCount * 5];
                    }
                    System.arraycopy(data, pos, this.regionData, 0, this.regionData.length);
                    pos += this.regionData.length;
                }
                // Each sequence entry has 4 bytes: step count, one skipped byte, and the 16-bit
                // index of its first step record.
                final int sequenceCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                if (sequenceCount > 0) {
                    this.stepCounts = new byte[sequenceCount];
                    this.frameStarts = new short[sequenceCount];
                    for (int sequence = 0; sequence < sequenceCount; ++sequence) {
                        this.stepCounts[sequence] = data[pos++];
                        ++pos;
                        this.frameStarts[sequence] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    }
                }
            }
            if ((flags & 0x1000000) != 0x0) {
                final short colorFormat = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                this.bankCount = (data[pos++] & 0xFF);
                // A stored count of 0 stands for 256 colors, since one byte cannot hold 256.
                int colorCount = data[pos++] & 0xFF;
                if (colorCount == 0) {
                    colorCount = 256;
                }
                this.paletteTable = new int[this.bankCount][];
                for (int bank = 0; bank < this.bankCount; ++bank) {
                    this.paletteTable[bank] = new int[colorCount];
                    // Each 4-bit channel is repeated into both halves of its byte. Entry 0xF80C
                    // becomes alpha 0xFF, red 0x88, green 0x00, blue 0xCC, that is 0xFF8800CC.
                    if (colorFormat == 17476) {
                        for (int c = 0; c < colorCount; ++c) {
                            final int argb4444 = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                            // A single entry with an alpha nibble below 0xF marks the whole sprite
                            // as needing alpha processing.
                            if ((argb4444 & 0xF000) != 0xF000) {
                                this.hasAlpha = true;
                            }
                            this.paletteTable[bank][c] = ((argb4444 & 0xF000) << 16 | (argb4444 & 0xF000) << 12 | (argb4444 & 0xF00) << 12 | (argb4444 & 0xF00) << 8 | (argb4444 & 0xF0) << 8 | (argb4444 & 0xF0) << 4 | (argb4444 & 0xF) << 4 | (argb4444 & 0xF));
                        }
                        this.transparentColor = 16711935;
                    }
                    else if (colorFormat == 21781) {
                        for (int c = 0; c < colorCount; ++c) {
                            final int argb1555 = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                            int alpha = -16777216;
                            if ((argb1555 & 0x8000) != 0x8000) {
                                alpha = 0;
                                this.hasAlpha = true;
                            }
                            this.paletteTable[bank][c] = (alpha | (argb1555 & 0x7C00) << 9 | (argb1555 & 0x3E0) << 6 | (argb1555 & 0x1F) << 3);
                        }
                        this.transparentColor = 16253176;
                    }
                }
                // The pixel encoding is read once after all banks and applies to every tile.
                this.paletteFormat = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                if (this.paletteFormat == 25840) {
                    // the mask covers the palette index bits, the shift skips past them to the run length
                    int remaining;
                    // For 16 colors, remaining goes 15, 7, 3, 1, so the loop runs four times:
                    // shift 4 and mask 16, reduced below to 15. With 256 colors the shift is 8, so
                    // no repeat bits remain.
                    for (remaining = colorCount - 1, this.paletteMask = 1, this.paletteShift = 0; remaining != 0; remaining >>= 1, this.paletteMask <<= 1, ++this.paletteShift) {}
                    --this.paletteMask;
                }
                // Each tile's data is prefixed by a 16-bit length. A first pass sums the lengths
                // to size one array, and a second pass copies each tile to its offset.
                if (this.frameCount > 0) {
                    this.pixelOffsets = new int[this.frameCount];
                    int totalSize = 0;
                    // scan walks the data without moving pos, so the copy pass can reread the same
                    // length prefixes; lengths 10 and 6 give offsets 0 and 10 and a total of 16.
                    for (int scan = pos, frame = 0; frame < this.frameCount; ++frame) {
                        final int size = (data[scan++] & 0xFF) + ((data[scan++] & 0xFF) << 8);
                        this.pixelOffsets[frame] = totalSize;
                        scan += size;
                        totalSize += size;
                    }
                    this.pixelData = new byte[totalSize];
                    for (int frame = 0; frame < this.frameCount; ++frame) {
                        final int size = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                        System.arraycopy(data, pos, this.pixelData, this.pixelOffsets[frame], size);
                        pos += size;
                    }
                }
            }
            // This section replaces any tile pixel data read above with one encoded image. It is
            // followed by bank count, palette size, and per bank a color chunk and an alpha chunk.
            if ((flags & 0x20000000) != 0x0) {
                final int imageSize = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                this.pixelData = new byte[imageSize];
                System.arraycopy(data, pos, this.pixelData, 0, imageSize);
                pos += imageSize;
                this.bankCount = (data[pos++] & 0xFF);
                this.paletteSize = (data[pos++] & 0xFF);
                if (this.paletteSize == 0) {
                    this.paletteSize = 256;
                }
                // Each bank stores 3 bytes per color plus 4, then 1 byte per color plus 4; for 16
                // colors that is 52 + 20 = 72 bytes.
                final int bankSize = this.paletteSize * 3 + 4 + this.paletteSize + 4;
                this.pixelBlock = new byte[this.bankCount * bankSize];
                // This section is the last one read, so pos is not advanced past the copied banks.
                System.arraycopy(data, pos, this.pixelBlock, 0, this.bankCount * bankSize);
            }
            Runtime.getRuntime().gc();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Drops encoded pixel data after images have been built. Afterwards decodePixels returns null,
     * so direct draws and drawClipped get no sprite pixels. prepareBank must run for every needed
     * bank first, since both of its paths need this data.
     */
    final void releaseBuffers() {
        this.pixelData = null;
        this.pixelOffsets = null;
        if ((this.flags & 0x20000000) != 0x0) {
            this.pixelBlock = null;
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Builds Images for tiles first through last (last of -1 means the final tile) in one bank. A
     * sourceBank of 0 or more copies that bank's Image references instead of decoding. In
     * single-image mode it rebuilds the shared image with the bank's palette.
     */
    final void prepareBank(final int bank, final int first, final int last, final int sourceBank) {
        final int previousBank = this.currentBank;
        int end = last;
        if (end == -1) {
            // -1 is resolved to frameCount - 1 so the loops below can use an inclusive end.
            end = this.frameCount - 1;
        }
        if (this.imageBanks == null) {
            this.imageBanks = new Image[this.bankCount][];
        }
        if ((this.useAlpha || this.useInvert) && this.alphaBanks == null) {
            this.alphaBanks = new Image[2][];
        }
        if ((this.flags & 0x1000000) != 0x0) {
            if (this.imageBanks[bank] == null) {
                this.imageBanks[bank] = new Image[this.frameCount];
            }
            if ((this.useAlpha || this.useInvert) && this.alphaBanks[bank] == null) {
                this.alphaBanks[bank] = new Image[this.frameCount];
            }
            // Sharing references lets banks with identical pixels reuse Images without decoding
            // again; only imageBanks is filled on this path.
            if (sourceBank >= 0) {
                for (int frame = first; frame <= end; ++frame) {
                    this.imageBanks[bank][frame] = this.imageBanks[sourceBank][frame];
                }
            }
            else {
                // decodePixels reads the palette of currentBank, so the target bank is selected
                // during decoding and the previous value is restored at the end.
                this.currentBank = bank;
                Runtime.getRuntime().gc();
                for (int frame = first; frame <= end; ++frame) {
                    final int width = this.tileWidth[frame] & 0xFF;
                    final int height = this.tileHeight[frame] & 0xFF;
                    if (width > 0 && height > 0) {
                        final int[] pixels;
                        // Null comes back for rectangle tiles or released data, leaving the entry
                        // null so drawCellRect falls back to other paths.
                        if ((pixels = this.decodePixels(frame, 0)) != null) {
                            boolean translucent = false;
                            // The scan stops at the first pixel whose alpha byte is not 0xFF; one
                            // such pixel makes createRGBImage keep per-pixel alpha for the tile.
                            for (int count = width * height, p = 0; p < count; ++p) {
                                if ((pixels[p] & 0xFF000000) != 0xFF000000) {
                                    translucent = true;
                                    break;
                                }
                            }
                            if (this.useAlpha || this.useInvert) {
                                this.alphaBanks[bank][frame] = Image.createRGBImage(pixels, width, height, translucent);
                            }
                            else {
                                this.imageBanks[bank][frame] = Image.createRGBImage(pixels, width, height, translucent);
                            }
                        }
                    }
                }
                Runtime.getRuntime().gc();
                this.currentBank = previousBank;
            }
        }
        // Single-image mode patches pixelData in place with this bank's chunks before decoding it,
        // so each call overwrites the palette bytes of the previous bank.
        if ((this.flags & 0x20000000) != 0x0) {
            if (this.imageBanks[bank] == null) {
                this.imageBanks[bank] = new Image[1];
            }
            // copy the bank's palette data into the stored image before decoding it
            final int colorChunk = this.paletteSize * 3 + 4;
            final int alphaChunk = this.paletteSize + 4;
            // For a 16-color palette and bank 1, 52 color bytes come from offset 72 into pixelData
            // at 41, and 20 alpha bytes come from offset 124 into pixelData at 101.
            System.arraycopy(this.pixelBlock, bank * (colorChunk + alphaChunk), this.pixelData, 41, colorChunk);
            System.arraycopy(this.pixelBlock, bank * (colorChunk + alphaChunk) + colorChunk, this.pixelData, 41 + colorChunk + 8, alphaChunk);
            this.imageBanks[bank][0] = Image.createImage(this.pixelData, 0, this.pixelData.length);
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Byte 1 of the step record, read unsigned; with 5-byte records, a first step of 10 and step 2
     * read index 12 * 5 + 1 = 61.
     */
    final int getFrameDuration(final int sequence, final int step) {
        if ((this.flags & 0x40000) != 0x0) {
            return this.regionData[(this.frameStarts[sequence] + step) * 7 + 1] & 0xFF;
        }
        return this.regionData[(this.frameStarts[sequence] + step) * 5 + 1] & 0xFF;
    }

    /**
     * Number of steps in the sequence, masked to 0..255.
     */
    final int getFrameCount(final int sequence) {
        return this.stepCounts[sequence] & 0xFF;
    }

    final int getTileWidth(final int tile) {
        return this.tileWidth[tile] & 0xFF;
    }

    final int getTileHeight(final int tile) {
        return this.tileHeight[tile] & 0xFF;
    }

    final short getVertexX(final int frame, final int part) {
        // Addition binds tighter than the shift, so this is (cellIndex + part) * 4; cellIndex 6
        // and part 1 give 28, and x is read at 29.
        final int offset = this.cellIndex[frame] + part << 2;
        return this.vertexData[offset + 1];
    }

    final short getVertexY(final int frame, final int part) {
        final int offset = this.cellIndex[frame] + part << 2;
        return this.vertexData[offset + 2];
    }

    final int getCellWidth(final int frame, final int part) {
        final int offset = this.cellIndex[frame] + part << 2;
        // The tile index combines the low byte with attribute bits 0xC0 moved to bits 8 and 9; low
        // 0x05 with attributes 0x40 gives 0x105, tile 261.
        final int tile = (this.vertexData[offset] & 0xFF) | (this.vertexData[offset + 3] & 0xFF & 0xC0) << 2;
        return this.tileWidth[tile] & 0xFF;
    }

    final int getCellHeight(final int frame, final int part) {
        final int offset = this.cellIndex[frame] + part << 2;
        final int tile = (this.vertexData[offset] & 0xFF) | (this.vertexData[offset + 3] & 0xFF & 0xC0) << 2;
        return this.tileHeight[tile] & 0xFF;
    }

    /**
     * Finds the step record, builds the frame index from byte 0 plus the high bits in the last
     * byte, and moves the origin against the step offset. It then delegates to computeBounds with
     * the flip combined with the record's own flip bits.
     */
    final void getAnimFrameRect(final short[] bounds, final int sequence, final int step, final int part, final int flip, final int x, final int y) {
        int entry;
        if ((this.flags & 0x40000) != 0x0) {
            entry = (this.frameStarts[sequence] + step) * 7;
        }
        else {
            entry = (this.frameStarts[sequence] + step) * 5;
        }
        final int frame = (this.regionData[entry] & 0xFF) | (((this.flags & 0x40000) != 0x0) ? ((this.regionData[entry + 6] & 0xFF & 0xC0) << 2) : ((this.regionData[entry + 4] & 0xFF & 0xC0) << 2));
        int originX;
        int originY;
        if ((this.flags & 0x40000) != 0x0) {
            if ((flip & 0x1) != 0x0) {
                // The 16-bit offset adds the unsigned low byte to the sign-extended high byte
                // shifted by 8, giving a signed value; bytes FE FF give 254 - 256 = -2.
                originX = x + ((this.regionData[entry + 2] & 0xFF) + (this.regionData[entry + 3] << 8));
            }
            else {
                originX = x - ((this.regionData[entry + 2] & 0xFF) + (this.regionData[entry + 3] << 8));
            }
            if ((flip & 0x2) != 0x0) {
                originY = y + ((this.regionData[entry + 4] & 0xFF) + (this.regionData[entry + 5] << 8));
            }
            else {
                originY = y - ((this.regionData[entry + 4] & 0xFF) + (this.regionData[entry + 5] << 8));
            }
        }
        else {
            if ((flip & 0x1) != 0x0) {
                // In 5-byte records each offset is one signed byte, so 0xFD moves by -3.
                originX = x + this.regionData[entry + 2];
            }
            else {
                originX = x - this.regionData[entry + 2];
            }
            if ((flip & 0x2) != 0x0) {
                originY = y + this.regionData[entry + 3];
            }
            else {
                originY = y - this.regionData[entry + 3];
            }
        }
        if ((this.flags & 0x40000) != 0x0) {
            // XOR combines flips, so a caller flip of 1 with record flip bits 1 cancels to no
            // horizontal flip.
            this.computeBounds(bounds, frame, part, flip ^ (this.regionData[entry + 6] & 0xF), originX, originY);
        }
        else {
            this.computeBounds(bounds, frame, part, flip ^ (this.regionData[entry + 4] & 0xF), originX, originY);
        }
    }

    /**
     * part is a cell number within the frame's cell range, or -1 for the whole frame. The frame
     * case uses the part union with 0x400, otherwise the precomputed frameBoxes box.
     */
    final void computeBounds(final short[] bounds, final int frame, final int part, final int flip, final int x, final int y) {
        // With a part number, the box is frameStart + part. With cellStart 0, 2, 5, frame 1 part 3
        // gives box 5, which is not below cellStart[2] = 5, so the bounds are zeroed.
        if (part != -1) {
            final int cell = part + this.cellStart[frame];
            if (this.cellStart[frame + 1] <= cell) {
                bounds[3] = (bounds[2] = (bounds[1] = (bounds[0] = 0)));
                return;
            }
            int offset = cell << 2;
            final byte cellX = this.cellData[offset++];
            final byte cellY = this.cellData[offset++];
            final int width = this.cellData[offset++] & 0xFF;
            final int height = this.cellData[offset] & 0xFF;
            int left;
            int top;
            // A horizontal flip mirrors the box around x. With x 0, box x -4 and width 10,
            // unflipped bounds span -4 to 6 and flipped bounds span -6 to 4.
            if ((flip & 0x1) != 0x0) {
                left = x + (cellX + width);
            }
            else {
                left = x - cellX;
            }
            if ((flip & 0x2) != 0x0) {
                top = y + (cellY + height);
            }
            else {
                top = y - cellY;
            }
            // Negating the computed left and top yields the box position relative to the origin,
            // and adding the size gives the right and bottom edges.
            bounds[0] = (short)(-left);
            bounds[1] = (short)(-top);
            bounds[2] = (short)(bounds[0] + width);
            bounds[3] = (short)(bounds[1] + height);
            return;
        }
        // minX and minY start at 0 with zero size, so the union always contains the origin. Parts
        // -3,-2 to 5,4 and 2,1 to 9,6 give -3,-2 to 9,6.
        if ((this.flags & 0x400) != 0x0) {
            // union of the bounds of all parts of the frame
            short minX = 0;
            short minY = 0;
            int width = 0;
            int height = 0;
            for (int count = this.cellCounts[frame] & 0xFF, i = 0; i < count; ++i) {
                // computeVertices writes into the caller's array, which doubles as scratch here;
                // nested frame parts recurse through computeBounds with part -1.
                this.computeVertices(bounds, frame, i);
                if (bounds[0] < minX) {
                    // When a part extends left of the current minimum, the width grows by the
                    // distance moved so the old right edge is kept.
                    width = minX + width - bounds[0];
                    minX = bounds[0];
                }
                if (bounds[1] < minY) {
                    height = minY + height - bounds[1];
                    minY = bounds[1];
                }
                if (bounds[2] > minX + width) {
                    width = bounds[2] - minX;
                }
                if (bounds[3] > minY + height) {
                    height = bounds[3] - minY;
                }
            }
            int left;
            int top;
            if ((flip & 0x1) != 0x0) {
                left = x + (minX + width);
            }
            else {
                left = x - minX;
            }
            if ((flip & 0x2) != 0x0) {
                top = y + (minY + height);
            }
            else {
                top = y - minY;
            }
            bounds[0] = (short)(-left);
            bounds[1] = (short)(-top);
            bounds[2] = (short)(bounds[0] + width);
            bounds[3] = (short)(bounds[1] + height);
            return;
        }
        // With no vertex union, the frame's stored box is shifted by -x and -y.
        int offset = frame << 2;
        // This path ignores flip. A box of -8, -16, 16, 16 at x 0 and y 0 gives -8, -16 to 8, 0.
        bounds[0] = (short)(this.frameBoxes[offset++] - x);
        bounds[1] = (short)(this.frameBoxes[offset++] - y);
        bounds[2] = (short)(bounds[0] + this.frameBoxes[offset++]);
        bounds[3] = (short)(bounds[1] + this.frameBoxes[offset]);
    }

    /**
     * A nested part (attribute 0x10) yields the referenced frame's whole bounds at 0, 0 with flip
     * 0. Any other part yields its x and y plus its tile size.
     */
    final void computeVertices(final short[] bounds, final int frame, final int part) {
        final int offset = this.cellIndex[frame] + part << 2;
        final int attributes = this.vertexData[offset + 3] & 0xFF;
        final int tile = (this.vertexData[offset] & 0xFF) | (attributes & 0xC0) << 2;
        if ((attributes & 0x10) != 0x0) {
            this.computeBounds(bounds, tile, -1, 0, 0, 0);
        }
        else {
            bounds[0] = this.getVertexX(frame, part);
            bounds[1] = this.getVertexY(frame, part);
            bounds[2] = (short)(bounds[0] + this.getCellWidth(frame, part));
            bounds[3] = (short)(bounds[1] + this.getCellHeight(frame, part));
        }
    }

    /**
     * Sets the bounds to the tile's full size with its top-left corner at the origin.
     */
    final void initBounds(final short[] bounds, final int tile, final int part) {
        bounds[0] = 0;
        bounds[1] = 0;
        bounds[2] = (short)(this.tileWidth[tile] & 0xFF);
        bounds[3] = (short)(this.tileHeight[tile] & 0xFF);
    }

    /**
     * Draws one step of a sequence. The 7-byte layout moves x and y by the offset, while the
     * 5-byte layout moves originX and originY the opposite way. With offset 3, no flip and origin
     * 0, both end up drawing 3 pixels to the right, but they pass different origins on.
     */
    final void drawFrame(final Graphics graphics, final int sequence, final int step, int x, int y, final int flip, int originX, int originY) {
        int entry;
        if ((this.flags & 0x40000) != 0x0) {
            entry = (this.frameStarts[sequence] + step) * 7;
        }
        else {
            entry = (this.frameStarts[sequence] + step) * 5;
        }
        final int frame = (this.regionData[entry] & 0xFF) | (((this.flags & 0x40000) != 0x0) ? ((this.regionData[entry + 6] & 0xFF & 0xC0) << 2) : ((this.regionData[entry + 4] & 0xFF & 0xC0) << 2));
        if ((this.flags & 0x40000) != 0x0) {
            if ((flip & 0x1) != 0x0) {
                x -= (this.regionData[entry + 2] & 0xFF) + (this.regionData[entry + 3] << 8);
            }
            else {
                x += (this.regionData[entry + 2] & 0xFF) + (this.regionData[entry + 3] << 8);
            }
            if ((flip & 0x2) != 0x0) {
                y -= (this.regionData[entry + 4] & 0xFF) + (this.regionData[entry + 5] << 8);
            }
            else {
                y += (this.regionData[entry + 4] & 0xFF) + (this.regionData[entry + 5] << 8);
            }
        }
        else {
            if ((flip & 0x1) != 0x0) {
                originX += this.regionData[entry + 2];
            }
            else {
                originX -= this.regionData[entry + 2];
            }
            if ((flip & 0x2) != 0x0) {
                originY += this.regionData[entry + 3];
            }
            else {
                originY -= this.regionData[entry + 3];
            }
        }
        if ((this.flags & 0x40000) != 0x0) {
            // The frame is drawn at x - originX and y - originY, and the origin is passed through
            // unchanged to drawCellAt.
            this.drawFrame(graphics, frame, x - originX, y - originY, flip ^ (this.regionData[entry + 6] & 0xF), originX, originY);
        }
        else {
            this.drawFrame(graphics, frame, x - originX, y - originY, flip ^ (this.regionData[entry + 4] & 0xF), originX, originY);
        }
    }

    /**
     * Draws every step of the sequence at once, at x, y in the graphics' own coordinates.
     */
    final void drawAnim(final Graphics graphics, final int sequence, final int x, final int y, final int flip) {
        // Each step is drawn with origin 0, 0, and later steps paint over earlier ones.
        for (int step = 0; step < this.getFrameCount(sequence); ++step) {
            this.drawFrame(graphics, sequence, step, x, y, flip, 0, 0);
        }
    }

    /**
     * The union of the body boxes (part 0) of every step of the sequence.
     */
    final void getAnimRect(final short[] bounds, final int sequence, final int flip) {
        final short[] step = new short[4];
        // Zeroing first means a sequence with no steps yields an all-zero rectangle.
        bounds[3] = (bounds[2] = (bounds[1] = (bounds[0] = 0)));
        for (int s = 0; s < this.getFrameCount(sequence); ++s) {
            this.getAnimFrameRect(step, sequence, s, 0, flip, 0, 0);
            // The first step seeds all four edges; steps -4,-8 to 4,0 and -2,-10 to 6,0 combine
            // into -4,-10 to 6,0.
            if (s == 0 || step[0] < bounds[0]) {
                bounds[0] = step[0];
            }
            if (s == 0 || step[1] < bounds[1]) {
                bounds[1] = step[1];
            }
            if (s == 0 || step[2] > bounds[2]) {
                bounds[2] = step[2];
            }
            if (s == 0 || step[3] > bounds[3]) {
                bounds[3] = step[3];
            }
        }
    }

    /**
     * Parts are drawn in record order, so later parts cover earlier ones.
     */
    final void drawFrame(final Graphics graphics, final int frame, final int x, final int y, final int flip, final int originX, final int originY) {
        for (int count = this.cellCounts[frame] & 0xFF, part = 0; part < count; ++part) {
            this.drawCellAt(graphics, frame, part, x, y, flip, originX, originY);
        }
    }

    /**
     * Places one part relative to x and y, mirroring the part's offset under flip. A nested frame
     * part recurses into drawFrame, and a tile part is drawn by drawCellRect.
     */
    final void drawCellAt(final Graphics graphics, final int frame, final int part, final int x, final int y, final int flip, final int originX, final int originY) {
        final int offset = this.cellIndex[frame] + part << 2;
        final int attributes = this.vertexData[offset + 3] & 0xFF;
        final int tile = (this.vertexData[offset] & 0xFF) | (attributes & 0xC0) << 2;
        int cellX;
        int cellY;
        if ((flip & 0x1) != 0x0) {
            // Under a horizontal flip the part's offset is subtracted instead of added, mirroring
            // its position around x.
            cellX = x - this.vertexData[offset + 1];
        }
        else {
            cellX = x + this.vertexData[offset + 1];
        }
        if ((flip & 0x2) != 0x0) {
            cellY = y - this.vertexData[offset + 2];
        }
        else {
            cellY = y + this.vertexData[offset + 2];
        }
        if ((attributes & 0x10) != 0x0) {
            // the part refers to another frame
            this.drawFrame(graphics, tile, cellX, cellY, flip ^ (attributes & 0xF), originX, originY);
        }
        else {
            if ((flip & 0x1) != 0x0) {
                // After mirroring, the tile's left edge moves by its width. A part at x + 4 with
                // width 10 flipped covers x - 14 to x - 4, the mirror of x + 4 to x + 14.
                cellX -= (this.tileWidth[tile] & 0xFF);
            }
            if ((flip & 0x2) != 0x0) {
                cellY -= (this.tileHeight[tile] & 0xFF);
            }
            // The part's own flip bits are XORed with the inherited flip, so a flipped part inside
            // a flipped frame is drawn unflipped.
            this.drawCellRect(graphics, tile, cellX, cellY, flip ^ (attributes & 0xF));
        }
    }

    /**
     * A nonzero drawMode hands every tile to drawClipped. Otherwise rectangle tiles are drawn with
     * colors, and pixel tiles look for an Image in this order: cache slot, alpha bank 0, alpha
     * bank 1, current image bank. Decoding and drawRGB are the last resort.
     */
    final void drawCellRect(final Graphics graphics, final int i, int x, int y, final int flip) {
        if (this.drawMode != 0) {
            this.drawClipped(graphics, i, x, y, flip);
            return;
        }
        int width = this.tileWidth[i] & 0xFF;
        int height = this.tileHeight[i] & 0xFF;
        if (width > 0 && height > 0) {
            if ((this.flags & 0x4) != 0x0 && this.tileFlags[i] != 0) {
                // setColor takes only the RGB bits of the stored color, so without fillAlpha every
                // rectangle is drawn opaque.
                if (this.fillAlpha == 0) {
                    graphics.setColor(this.colors[i]);
                    if (this.tileFlags[i] == 1) {
                        if (height == 64) {
                            height = 319;
                        }
                        graphics.drawRect(x, y, width, height);
                    }
                    else {
                        if (height == 64) {
                            height = 319;
                        }
                        graphics.fillRect(x, y, width, height);
                    }
                }
                else if (this.tileFlags[i] == 1) {
                    graphics.setColor(this.colors[i]);
                    graphics.drawRect(x, y, width, height);
                }
                else {
                    // fillAlpha replaces the color's top byte; fillAlpha 0x80 with color
                    // 0xFF123456 gives 0x80123456.
                    Game.fillAlphaRect(graphics, (this.fillAlpha << 24) | (this.colors[i] & 0xFFFFFF), x, y, width, height);
                }
            }
            else {
                Image image = null;
                int tile = i;
                if (this.cacheSlot >= 0) {
                    // A tile's cache index is unique per sprite, bank and tile; cacheBase 20,
                    // frameCount 10, bank 1 and tile 3 give 33.
                    tile = i + this.cacheBase + this.currentBank * this.frameCount;
                    if (Sprite.imageCache[this.cacheSlot][tile] == null) {
                        // evict the oldest cached image of this slot
                        final int cursor = Sprite.cacheCursor[this.cacheSlot];
                        final short evicted = Sprite.cacheSlots[this.cacheSlot][cursor];
                        if (evicted >= 0) {
                            Sprite.imageCache[this.cacheSlot][evicted] = null;
                        }
                        Sprite.cacheSlots[this.cacheSlot][cursor] = (short)tile;
                        // The cursor wraps modulo the ring length; with cacheLimit 4 it goes from
                        // 3 back to 0. The next miss then evicts whatever index was stored at
                        // position 0.
                        Sprite.cacheCursor[this.cacheSlot] = (Sprite.cacheCursor[this.cacheSlot] + 1) % Sprite.cacheLimit[this.cacheSlot];
                        final int[] pixels;
                        // Flips are not baked in while caching, since decodePixels skips them when
                        // cacheSlot is set and drawRegion applies the flip transform instead.
                        if ((pixels = this.decodePixels(i, flip)) == null) {
                            return;
                        }
                        // The cached image uses the sprite-wide hasAlpha rather than scanning
                        // pixels as prepareBank does.
                        Sprite.imageCache[this.cacheSlot][tile] = Image.createRGBImage(pixels, width, height, this.hasAlpha);
                    }
                    image = Sprite.imageCache[this.cacheSlot][tile];
                }
                else if (this.useAlpha) {
                    // If alphaBanks was never allocated the image stays null and the tile is
                    // decoded and drawn directly.
                    if (this.alphaBanks != null) {
                        image = this.alphaBanks[0][tile];
                    }
                }
                else if (this.useInvert) {
                    if (this.alphaBanks != null) {
                        image = this.alphaBanks[1][tile];
                    }
                }
                else if (this.imageBanks != null && this.imageBanks[this.currentBank] != null) {
                    // In single-image mode every tile comes from the bank's one image; the region
                    // below selects the tile's rectangle.
                    if ((this.flags & 0x20000000) != 0x0) {
                        image = this.imageBanks[this.currentBank][0];
                    }
                    else {
                        image = this.imageBanks[this.currentBank][tile];
                    }
                }
                if (image == null) {
                    // Without caching, decodePixels has already applied the flip, so the pixels
                    // can be drawn as they are.
                    final int[] pixels;
                    if ((pixels = this.decodePixels(tile, flip)) == null) {
                        return;
                    }
                    // Nothing is drawn when the tile lies wholly above or left of the origin.
                    if (width + x <= 0 || height + y <= 0) {
                        return;
                    }
                    int offset = 0;
                    final int scanLength = width;
                    // Only the top and left edges are clipped here. With x -3, y -2 and width 10,
                    // drawing starts at offset 2 * 10 + 3 = 23 with width 7, while the scan length
                    // stays 10.
                    if (y < 0) {
                        offset = 0 - y * width;
                        height = height + y;
                        y = 0;
                    }
                    if (x < 0) {
                        offset = offset - x;
                        width = width + x;
                        x = 0;
                    }
                    graphics.drawRGB(pixels, offset, scanLength, x, y, width, height, this.hasAlpha);
                }
                else {
                    int regionWidth = image.getWidth();
                    int regionHeight = image.getHeight();
                    int regionX = 0;
                    int regionY = 0;
                    // In single-image mode the source rectangle is the tile's offset and size
                    // inside the shared image; otherwise it is the whole tile image.
                    if ((this.flags & 0x20000000) != 0x0) {
                        regionX = this.offsetX[tile] & 0xFF;
                        regionY = this.offsetY[tile] & 0xFF;
                        regionWidth = (this.tileWidth[tile] & 0xFF);
                        regionHeight = (this.tileHeight[tile] & 0xFF);
                    }
                    // Only the low 3 flip bits index flipMap, and anchor 0 places the
                    // destination's top-left corner at x, y.
                    graphics.drawRegion(image, regionX, regionY, regionWidth, regionHeight, Sprite.flipMap[flip & 0x7], x, y, 0);
                }
            }
        }
    }

    /**
     * Reads the back buffer under the tile, limited to the clip, blends it with the tile's decoded
     * pixels according to drawMode, and draws the result back. A tile wholly outside the clip is
     * skipped.
     */
    final void drawClipped(final Graphics graphics, final int tile, final int x, final int y, final int flip) {
        if (tile < 0) {
            return;
        }
        final int tileWidth = this.getTileWidth(tile);
        final int tileHeight = this.getTileHeight(tile);
        if (tileWidth > 0 && tileHeight > 0) {
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();
            if (x + tileWidth >= clipX && y + tileHeight >= clipY && x < clipX + clipWidth && y < clipY + clipHeight) {
                int srcX = x;
                int srcY = y;
                int srcWidth = tileWidth;
                int srcHeight = tileHeight;
                // The window is trimmed to the clip. With clip 0, 0, 100, 100 and a 20-wide tile
                // at x -5, it starts at 0 with width 15 and target offset 5.
                if (x < clipX) {
                    srcWidth -= clipX - x;
                    srcX = clipX;
                }
                if (x + tileWidth >= clipX + clipWidth) {
                    srcWidth = clipX + clipWidth - x;
                }
                if (y < clipY) {
                    srcHeight -= clipY - y;
                    srcY = clipY;
                }
                if (y + tileHeight >= clipY + clipHeight) {
                    srcHeight = clipY + clipHeight - y;
                }
                final int pixelCount = tileWidth * tileHeight;
                final int[] source = this.decodePixels(tile, flip);
                // target has the tile's full size and the window is read at the matching offset
                // with scan length tileWidth. Source and target therefore share the index row *
                // tileWidth + column, and pixels outside the window stay 0.
                final int[] target = new int[tileWidth * tileHeight];
                Game.backBuffer.getRGB(target, (srcY - y) * tileWidth + (srcX - x), tileWidth, srcX, srcY, srcWidth, srcHeight);
                boolean processAlpha = false;
                if (this.drawMode == 1) {
                    // displace the background by the distance stored in the sprite's blue channel
                    int p = 0;
                    // The top 3 bits of the blue byte give a shift of 0 to 7 rows; blue 0xE0
                    // copies the pixel 7 rows below. Rows below are read before the forward loop
                    // reaches and overwrites them.
                    for (int remaining = tileWidth * tileHeight; remaining > 0; --remaining) {
                        int shift = 0;
                        if (source != null) {
                            shift = ((source[p] & 0xFF) >> 5);
                        }
                        if (shift > 0 && p + shift * tileWidth < target.length) {
                            target[p] = target[p + shift * tileWidth];
                        }
                        ++p;
                    }
                    processAlpha = true;
                }
                else if (this.drawMode == 2) {
                    // brighten the background by the level stored in the sprite's blue channel
                    int p = 0;
                    for (int remaining = pixelCount; remaining > 0; --remaining) {
                        int sourcePixel = 0;
                        if (source != null) {
                            sourcePixel = source[p];
                        }
                        final int level;
                        // The level is 0 to 7. Levels 4 and up sample one row below, and each
                        // channel gains channel * level / 8; red 0x80 at level 4 becomes 0xC0.
                        if ((level = ((sourcePixel & 0xFF) >> 5)) > 0 && p + (level >> 2) * tileWidth < target.length) {
                            final int pixel = target[p + (level >> 2) * tileWidth];
                            final int red = pixel & 0xFF0000;
                            final int brightRed = red + (red * level >> 3);
                            final int green = pixel & 0xFF00;
                            final int brightGreen = green + (green * level >> 3);
                            final int blue = pixel & 0xFF;
                            final int brightBlue = blue + (blue * level >> 3);
                            // a channel that overflowed saturates to its maximum
                            target[p] = ((brightRed << 7 >> 31 | brightRed) & 0xFF0000 | ((brightGreen << 15 >> 31 | brightGreen) & 0xFF00) | ((brightBlue << 23 >> 31 | brightBlue) & 0xFF));
                        }
                        ++p;
                    }
                }
                else if (this.drawMode == 4) {
                    // additive blend, magenta sprite pixels become transparent
                    int p = 0;
                    for (int remaining = pixelCount; remaining > 0; --remaining) {
                        int sourcePixel = 0;
                        if (source != null) {
                            sourcePixel = source[p];
                        }
                        int alpha = 255;
                        if (sourcePixel == 16711935) {
                            alpha = 0;
                        }
                        final int sourceRed = sourcePixel & 0xFF0000;
                        final int sourceGreen = sourcePixel & 0xFF00;
                        final int sourceBlue = sourcePixel & 0xFF;
                        final int pixel = target[p];
                        final int targetRed = pixel & 0xFF0000;
                        final int targetGreen = pixel & 0xFF00;
                        final int targetBlue = pixel & 0xFF;
                        int red;
                        // Channels add and clamp; source 0x80 plus target 0x90 is 0x110, clamped
                        // to 0xFF. A null source leaves each target pixel unchanged but opaque.
                        if ((red = sourceRed + targetRed) > 16711680) {
                            red = 16711680;
                        }
                        int green;
                        if ((green = sourceGreen + targetGreen) > 65280) {
                            green = 65280;
                        }
                        int blue;
                        if ((blue = sourceBlue + targetBlue) > 255) {
                            blue = 255;
                        }
                        target[p] = (alpha << 24 | (red & 0xFF0000) | (green & 0xFF00) | (blue & 0xFF));
                        ++p;
                    }
                    processAlpha = true;
                }
                else if (this.drawMode == 3) {
                    // screen blend
                    if (source != null) {
                        for (int p = 0; p < pixelCount; ++p) {
                            final int inverseSource = ~source[p];
                            final int inverseTarget = ~target[p];
                            final int red = ((inverseSource & 0xFF0000) >> 16) * ((inverseTarget & 0xFF0000) >> 16) >> 8;
                            final int green = ((inverseSource & 0xFF00) >> 8) * ((inverseTarget & 0xFF00) >> 8) >> 8;
                            final int blue = (inverseSource & 0xFF) * (inverseTarget & 0xFF) >> 8;
                            target[p] = ~(red << 16 | green << 8 | blue);
                        }
                    }
                    processAlpha = false;
                }
                // Only the clipped window is drawn back: some hosts' drawRGB does not clip.
                graphics.drawRGB(target, (srcY - y) * tileWidth + (srcX - x), tileWidth, srcX, srcY, srcWidth, srcHeight, processAlpha);
            }
        }
    }

    /**
     * Expands one tile into ARGB pixels in the shared scratch buffer, row by row, and applies
     * flips when not caching. It returns null when pixel data is released, the tile is a
     * rectangle, or the bank has no palette.
     */
    final int[] decodePixels(final int tile, final int flip) {
        if (this.pixelData == null || this.pixelOffsets == null) {
            return null;
        }
        if ((this.flags & 0x4) != 0x0 && this.tileFlags[tile] != 0) {
            return null;
        }
        final int tileWidth = this.tileWidth[tile] & 0xFF;
        final int tileHeight = this.tileHeight[tile] & 0xFF;
        if (Sprite.scratchBuffer == null) {
            Sprite.scratchBuffer = new int[51200];
        }
        final int[] buffer = Sprite.scratchBuffer;
        final int[] palette;
        if ((palette = this.paletteTable[this.currentBank]) == null) {
            return null;
        }
        final byte[] source = this.pixelData;
        int src = this.pixelOffsets[tile];
        int dst = 0;
        final int pixelCount = tileWidth * tileHeight;
        // Priority in this format is useFilter, then useAlpha, then useTint. With shift 4, code
        // 0x35 writes palette[5] four times (run 3 plus one).
        if (this.paletteFormat == 25840) {
            // each byte holds a palette index in its low bits and a repeat count in its high bits
            if (this.useFilter) {
                while (dst < pixelCount) {
                    final int code = source[src++] & 0xFF;
                    final int color = palette[code & this.paletteMask];
                    for (int run = code >> this.paletteShift; run >= 0; --run) {
                        buffer[dst++] = (color & 0xAAFFFFFF);
                    }
                }
            }
            else if (this.useAlpha) {
                while (dst < pixelCount) {
                    final int code = source[src++] & 0xFF;
                    final int color = palette[code & this.paletteMask];
                    for (int run = code >> this.paletteShift; run >= 0; --run) {
                        if (color != this.transparentColor) {
                            // Green and blue are kept, while red and alpha both take alphaValue;
                            // 0xFF123456 with alphaValue 0x80 becomes 0x80803456.
                            buffer[dst++] = ((color & 0xFFFF) | this.alphaValue << 16 | this.alphaValue << 24);
                        }
                        else {
                            buffer[dst++] = color;
                        }
                    }
                }
            }
            else if (this.useTint) {
                while (dst < pixelCount) {
                    final int code = source[src++] & 0xFF;
                    final int color = palette[code & this.paletteMask];
                    for (int run = code >> this.paletteShift; run >= 0; --run) {
                        if (color != this.transparentColor) {
                            // RGB is kept with blue forced to 0xFF and alpha set to alphaValue;
                            // 0xFF123456 with 0x80 becomes 0x801234FF.
                            buffer[dst++] = ((color & 0xFFFFFF) | 0xFF | this.alphaValue << 24);
                        }
                        else {
                            buffer[dst++] = color;
                        }
                    }
                }
            }
            else {
                while (dst < pixelCount) {
                    final int code = source[src++] & 0xFF;
                    final int color = palette[code & this.paletteMask];
                    for (int run = code >> this.paletteShift; run >= 0; --run) {
                        buffer[dst++] = color;
                    }
                }
            }
        }
        else if (this.paletteFormat == 10225) {
            // codes above 127 repeat the next byte's color, smaller codes are a single palette index
            while (dst < pixelCount) {
                // Bytes 0x83 0x07 write three pixels of palette[7], and byte 0x05 writes one pixel
                // of palette[5]. Code 0x80 consumes a color byte but writes nothing.
                int code = source[src++] & 0xFF;
                if (code > 127) {
                    final int color = palette[source[src++] & 0xFF];
                    code -= 128;
                    while (code-- > 0) {
                        buffer[dst++] = color;
                    }
                }
                else {
                    buffer[dst++] = palette[code];
                }
            }
        }
        else if (this.paletteFormat == 22258) {
            // codes above 127 start a run of literal indices, smaller codes repeat the next index
            if (this.useInvert) {
                while (dst < pixelCount) {
                    // Bytes 0x82 0x01 0x02 write palette[1] then palette[2], and bytes 0x03 0x04
                    // write palette[4] three times.
                    int code = source[src++] & 0xFF;
                    if (code > 127) {
                        code -= 128;
                        while (code-- > 0) {
                            final int color = palette[source[src++] & 0xFF];
                            if (color != this.transparentColor) {
                                // useInvert is tested before useAlpha for this format, which is
                                // the reverse of the 25840 format above.
                                buffer[dst++] = ((color & 0xFFFF) | this.alphaValue << 16 | this.alphaValue << 24);
                            }
                            else {
                                buffer[dst++] = color;
                            }
                        }
                    }
                    else {
                        final int color = palette[source[src++] & 0xFF];
                        while (code-- > 0) {
                            if (color != this.transparentColor) {
                                buffer[dst++] = ((color & 0xFFFF) | this.alphaValue << 16 | this.alphaValue << 24);
                            }
                            else {
                                buffer[dst++] = color;
                            }
                        }
                    }
                }
            }
            else if (this.useAlpha) {
                while (dst < pixelCount) {
                    int code = source[src++] & 0xFF;
                    if (code > 127) {
                        code -= 128;
                        while (code-- > 0) {
                            final int color = palette[source[src++] & 0xFF];
                            if (color != this.transparentColor) {
                                // This path ORs alphaValue into blue and sets alpha to it;
                                // 0xFF123456 with 0x80 becomes 0x801234D6.
                                buffer[dst++] = ((color & 0xFFFFFF) | this.alphaValue | this.alphaValue << 24);
                            }
                            else {
                                buffer[dst++] = color;
                            }
                        }
                    }
                    else {
                        final int color = palette[source[src++] & 0xFF];
                        while (code-- > 0) {
                            if (color != this.transparentColor) {
                                buffer[dst++] = ((color & 0xFFFFFF) | this.alphaValue | this.alphaValue << 24);
                            }
                            else {
                                buffer[dst++] = color;
                            }
                        }
                    }
                }
            }
            else {
                while (dst < pixelCount) {
                    int code = source[src++] & 0xFF;
                    if (code > 127) {
                        code -= 128;
                        while (code-- > 0) {
                            buffer[dst++] = palette[source[src++] & 0xFF];
                        }
                    }
                    else {
                        final int color = palette[source[src++] & 0xFF];
                        while (code-- > 0) {
                            buffer[dst++] = color;
                        }
                    }
                }
            }
        }
        else if (this.paletteFormat == 5632) {
            while (dst < pixelCount) {
                // Two 4-bit indices per byte, high nibble first; the masks undo sign extension, so
                // byte 0xA3 writes palette[10] then palette[3].
                buffer[dst++] = palette[source[src] >> 4 & 0xF];
                buffer[dst++] = palette[source[src] & 0xF];
                ++src;
            }
        }
        else if (this.paletteFormat == 1024) {
            while (dst < pixelCount) {
                // Four 2-bit indices per byte, most significant first; byte 0xE4 writes
                // palette[3], palette[2], palette[1] and palette[0].
                buffer[dst++] = palette[source[src] >> 6 & 0x3];
                buffer[dst++] = palette[source[src] >> 4 & 0x3];
                buffer[dst++] = palette[source[src] >> 2 & 0x3];
                buffer[dst++] = palette[source[src] & 0x3];
                ++src;
            }
        }
        else if (this.paletteFormat == 512) {
            while (dst < pixelCount) {
                // Eight 1-bit indices per byte, most significant bit first, so the palette needs
                // only its first two entries.
                buffer[dst++] = palette[source[src] >> 7 & 0x1];
                buffer[dst++] = palette[source[src] >> 6 & 0x1];
                buffer[dst++] = palette[source[src] >> 5 & 0x1];
                buffer[dst++] = palette[source[src] >> 4 & 0x1];
                buffer[dst++] = palette[source[src] >> 3 & 0x1];
                buffer[dst++] = palette[source[src] >> 2 & 0x1];
                buffer[dst++] = palette[source[src] >> 1 & 0x1];
                buffer[dst++] = palette[source[src] & 0x1];
                ++src;
            }
        }
        else if (this.paletteFormat == 22018) {
            while (dst < pixelCount) {
                // One full byte per pixel, used directly as the palette index.
                buffer[dst++] = palette[source[src++] & 0xFF];
            }
        }
        // With a cache slot the flip is left to drawRegion, so flipping here would apply it twice.
        if (this.cacheSlot < 0) {
            if ((flip & 0x1) != 0x0) {
                int left = 0;
                int right = tileWidth - 1;
                // Columns are swapped pairwise in every row; for width 5, columns 0 and 4 swap,
                // then 1 and 3, and column 2 stays.
                while (left < right) {
                    for (int row = 0; row < pixelCount; row += tileWidth) {
                        final int swap = buffer[row + left];
                        buffer[row + left] = buffer[row + right];
                        buffer[row + right] = swap;
                    }
                    ++left;
                    --right;
                }
            }
            if ((flip & 0x2) != 0x0) {
                int top = 0;
                // Whole rows are swapped from the outside in, bottom holding the start offset of
                // the last row.
                int bottom = (tileHeight - 1) * tileWidth;
                while (top < bottom) {
                    for (int column = 0; column < tileWidth; ++column) {
                        final int swap = buffer[top + column];
                        buffer[top + column] = buffer[bottom + column];
                        buffer[bottom + column] = swap;
                    }
                    top += tileWidth;
                    bottom -= tileWidth;
                }
            }
        }
        return buffer;
    }

    /**
     * Entries whose RGB is not 0xFF00FF are shifted left 24, so their old blue byte becomes alpha,
     * and take the given RGB. Entry 0xFF123480 with color 0xFF0000 becomes 0x80FF0000. It must run
     * before decoding or prepareBank for the change to show.
     */
    final void applyAlpha(final int bank, final int color) {
        this.hasAlpha = true;
        final int rgb = color & 0xFFFFFF;
        for (int i = 0; i < this.paletteTable[bank].length; ++i) {
            if ((this.paletteTable[bank][i] & 0xFFFFFF) != 0xFF00FF) {
                this.paletteTable[bank][i] = (this.paletteTable[bank][i] << 24 | rgb);
            }
        }
    }

    /**
     * Entries that are not the 0xFF00FF key and have nonzero alpha take the given alpha; fully
     * transparent entries stay transparent. 0xFF123456 with 0x40 becomes 0x40123456.
     */
    final void applyAlphaMask(final int bank, final int alpha) {
        final int level = alpha & 0xFF;
        for (int i = 0; i < this.paletteTable[bank].length; ++i) {
            if ((this.paletteTable[bank][i] & 0xFFFFFF) != 0xFF00FF && this.paletteTable[bank][i] >> 24 != 0) {
                this.paletteTable[bank][i] = ((level & 0xFF) << 24 | (this.paletteTable[bank][i] & 0xFFFFFF));
            }
        }
    }

    /**
     * Must run after every enableCache on the slot, because the image array is sized from the
     * reserved total. A negative length makes the ring as large as that total, and calling again
     * discards every cached image of the slot. Drawing through the slot needs a length above zero,
     * since the cursor is taken modulo it.
     */
    public static final void initCache(final int slot, int length) {
        if (length < 0) {
            length = Sprite.cacheCapacity[slot];
        }
        Sprite.cacheLimit[slot] = length;
        Sprite.cacheSlots[slot] = new short[length];
        for (int i = 0; i < Sprite.cacheSlots[slot].length; ++i) {
            Sprite.cacheSlots[slot][i] = -1;
        }
        Sprite.imageCache[slot] = new Image[Sprite.cacheCapacity[slot]];
    }

    /**
     * Reserves one index per bank and tile after those already taken in the slot. A sprite with 2
     * banks of 10 tiles gets base 0 and leaves 20; a following sprite with 1 bank of 5 tiles gets
     * base 20 and leaves 25.
     */
    final void enableCache(final int slot) {
        this.cacheBase = Sprite.cacheCapacity[slot];
        Sprite.cacheCapacity[slot] += this.bankCount * this.frameCount;
        this.cacheSlot = slot;
    }
}
