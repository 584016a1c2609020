/*
 * Decodes a GIF stream into one full-size Bitmap per image, painting each image onto the shared
 * canvas mImage so frames build on one another. read walks the blocks: a graphic control extension
 * sets disposal, delay and transparency for the next image only, and readImage applies the
 * previous image's disposal, draws the LZW-decoded indexes and snapshots the canvas. read must run
 * before getFrameCount, getFrame and getDelay.
 */
package torsalor.gif;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes every frame of a GIF (87a/89a) stream into full-size Bitmaps, applying transparency,
 * interlacing and the frame disposal methods.
 */
public class GifDecoder {

	/**
	 * The GIF LZW code limit of 12 bits.
	 */
	private static final int MAX_CODES = 4096;

	private final ArrayList<Bitmap> mFrames = new ArrayList<Bitmap>();
	private final ArrayList<Integer> mDelays = new ArrayList<Integer>();
	/**
	 * Data sub-blocks are at most 255 bytes, so one buffer holds any of them.
	 */
	private final byte[] mBlock = new byte[256];
	private InputStream mIn;
	private int mWidth, mHeight;
	private int[] mGlobalTable;
	private int[] mImage;
	/**
	 * Canvas copy taken before an image with disposal 3, restored before the next image.
	 */
	private int[] mSavedImage;
	// Graphic control of the next image
	private int mDispose = 0, mDelay = 0, mTransIndex = 0;
	private boolean mTransparency = false;
	// Previous image, for its disposal
	private int mLastDispose = 0, mLastX, mLastY, mLastW, mLastH;

	/** Reads the whole stream; throws IOException on a stream that is not a readable GIF. */
	public void read(InputStream is) throws IOException {
		mFrames.clear();
		mDelays.clear();
		mImage = null;
		mSavedImage = null;
		mLastDispose = 0;
		mIn = new BufferedInputStream(is);
		readHeader();
		boolean done = false;
		while (!done) {
			final int code = mIn.read();
			switch (code) {
			case 0x2C:
				readImage();
				break;
			case 0x21:
				if (mIn.read() == 0xF9) readGraphicControl();
				else skipBlocks();
				break;
			// Stray zero bytes between blocks are skipped.
			case 0x00:
				break;
			default: // 0x3B trailer, end of stream or garbage
				done = true;
			}
		}
		mIn = null;
		if (mFrames.isEmpty()) throw new IOException("No image in GIF stream.");
	}

	public int getFrameCount() {
		return mFrames.size();
	}

	public Bitmap getFrame(int index) {
		return mFrames.get(index);
	}

	/** Display time of a frame in ms. */
	public int getDelay(int index) {
		return mDelays.get(index);
	}

	private void readHeader() throws IOException {
		final StringBuilder id = new StringBuilder();
		for (int i = 0; i < 6; i++) id.append((char) mIn.read());
		// Only the "GIF" prefix is checked; the version characters are read but not compared.
		if (!id.toString().startsWith("GIF")) throw new IOException("Not a GIF stream.");
		mWidth = readShort();
		mHeight = readShort();
		final int packed = readByte();
		readByte(); // background colour index
		readByte(); // pixel aspect ratio
		// The low three bits give the table size: 7 gives 2 << 7 = 256 entries, 0 gives 2.
		mGlobalTable = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : null;
		if (mWidth <= 0 || mHeight <= 0) throw new IOException("Bad GIF size.");
	}

	private void readGraphicControl() throws IOException {
		readByte(); // block size
		final int packed = readByte();
		mDispose = (packed & 0x1C) >> 2;
		mTransparency = (packed & 1) != 0;
		// Delay is stored in hundredths of a second; values under 20 ms become 100 ms, so 0 or 1
		// gives 100 while 5 gives 50.
		mDelay = readShort() * 10;
		if (mDelay < 20) mDelay = 100;
		mTransIndex = readByte();
		readByte(); // terminator
	}

	private void readImage() throws IOException {
		final int x = readShort(), y = readShort(), w = readShort(), h = readShort();
		final int packed = readByte();
		final boolean interlace = (packed & 0x40) != 0;
		int[] table = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : mGlobalTable;
		if (table == null) throw new IOException("GIF without colour table.");
		// The table is cloned so the global table keeps its colour; the zeroed entry is later
		// skipped when painting, and table colours otherwise all have alpha 0xFF, so only
		// transparent pixels are left undrawn.
		if (mTransparency && mTransIndex < table.length) {
			table = table.clone();
			table[mTransIndex] = 0;
		}
		final byte[] pixels = decodeImageData(w * h);
		skipBlocks();

		if (mImage == null) mImage = new int[mWidth * mHeight];
		// Disposal 2 clears the previous image's rectangle to transparent; disposal 3 puts back
		// the canvas saved before that image.
		if (mLastDispose == 2) {
			fillRect(mLastX, mLastY, mLastW, mLastH, 0);
		} else if (mLastDispose == 3 && mSavedImage != null) {
			System.arraycopy(mSavedImage, 0, mImage, 0, mImage.length);
		}
		// Taken before drawing, so the next image's restore returns to the canvas as it was before
		// this one.
		if (mDispose == 3) mSavedImage = mImage.clone();

		// Interlaced rows arrive in four passes: from 0 step 8, from 4 step 8, from 2 step 4, from
		// 1 step 2; for h = 10 the order is 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
		int pass = 1, step = 8, line = 0;
		for (int row = 0; row < h; row++) {
			int r = row;
			if (interlace) {
				while (line >= h && pass < 4) {
					pass++;
					if (pass == 2) line = 4;
					else if (pass == 3) { line = 2; step = 4; }
					else if (pass == 4) { line = 1; step = 2; }
				}
				r = line;
				line += step;
			}
			final int ty = y + r;
			if (ty < 0 || ty >= mHeight) continue;
			for (int col = 0; col < w; col++) {
				final int tx = x + col;
				if (tx >= mWidth) break;
				// Masking by table size minus one (a power of two) wraps an out-of-range index:
				// with 8 colours, index 13 reads entry 5.
				final int color = table[pixels[row * w + col] & 0xFF & (table.length - 1)];
				if (color != 0) mImage[ty * mWidth + tx] = color;
			}
		}
		// createBitmap copies the colours, so later drawing on mImage leaves earlier frames
		// unchanged.
		mFrames.add(Bitmap.createBitmap(mImage, mWidth, mHeight, Bitmap.Config.ARGB_8888));
		mDelays.add(mDelay > 0 ? mDelay : 100);
		mLastDispose = mDispose;
		mLastX = x;
		mLastY = y;
		mLastW = w;
		mLastH = h;
		// Resets the graphic control so it only ever applies to one image.
		mDispose = 0;
		mDelay = 0;
		mTransparency = false;
	}

	private void fillRect(int x, int y, int w, int h, int color) {
		// Clamped to the canvas so a rectangle reaching past the edges is cut, not an error.
		for (int ty = Math.max(y, 0); ty < Math.min(y + h, mHeight); ty++) {
			for (int tx = Math.max(x, 0); tx < Math.min(x + w, mWidth); tx++) {
				mImage[ty * mWidth + tx] = color;
			}
		}
	}

	/** LZW decoding of one image's data sub-blocks into colour indexes. */
	private byte[] decodeImageData(int count) throws IOException {
		// Entries past where the data stops stay 0, so short data shows colour index 0.
		final byte[] pixels = new byte[count];
		final short[] prefix = new short[MAX_CODES];
		final byte[] suffix = new byte[MAX_CODES];
		final byte[] stack = new byte[MAX_CODES + 1];
		final int dataSize = readByte();
		if (dataSize < 1 || dataSize > 11) throw new IOException("Bad LZW code size.");
		// With dataSize 8: clear is 256, end is 257, the first free code is 258 and codes start at
		// 9 bits.
		final int clear = 1 << dataSize, end = clear + 1;
		int codeSize = dataSize + 1, codeMask = (1 << codeSize) - 1, available = clear + 2;
		int oldCode = -1, first = 0, top = 0, datum = 0, bits = 0, blockLength = 0, blockIndex = 0;
		for (int code = 0; code < clear; code++) suffix[code] = (byte) code;
		int pi = 0;
		while (pi < count) {
			if (top == 0) {
				// Bits are taken least significant first, refilling one byte at a time from the
				// current sub-block.
				if (bits < codeSize) {
					if (blockLength == 0) {
						blockLength = readBlock();
						if (blockLength <= 0) break;
						blockIndex = 0;
					}
					datum += (mBlock[blockIndex++] & 0xFF) << bits;
					bits += 8;
					blockLength--;
					continue;
				}
				int code = datum & codeMask;
				datum >>= codeSize;
				bits -= codeSize;
				// An end code, or a code beyond the next free one, stops decoding this image.
				if (code == end || code > available) break;
				if (code == clear) {
					codeSize = dataSize + 1;
					codeMask = (1 << codeSize) - 1;
					available = clear + 2;
					oldCode = -1;
					continue;
				}
				// The first code after a clear is a single index and is output as is.
				if (oldCode == -1) {
					stack[top++] = suffix[code];
					oldCode = code;
					first = code;
					continue;
				}
				final int inCode = code;
				// A code not yet in the table stands for the previous string plus its own first
				// index.
				if (code == available) {
					stack[top++] = (byte) first;
					code = oldCode;
				}
				// Following the prefix chain pushes the string backwards; popping from the stack
				// gives pixels in order.
				while (code > clear) {
					stack[top++] = suffix[code];
					code = prefix[code];
				}
				first = suffix[code] & 0xFF;
				stack[top++] = (byte) first;
				// Once 4096 codes exist, no more are added and the code size stays at 12 bits.
				if (available < MAX_CODES) {
					prefix[available] = (short) oldCode;
					suffix[available] = (byte) first;
					available++;
					// The code size grows when the free code reaches a power of two: with mask
					// 511, available 512 gives 10 bits and mask 511 + 512 = 1023.
					if ((available & codeMask) == 0 && available < MAX_CODES) {
						codeSize++;
						codeMask += available;
					}
				}
				oldCode = inCode;
			}
			pixels[pi++] = stack[--top];
		}
		return pixels;
	}

	private int[] readColorTable(int size) throws IOException {
		final int[] table = new int[size];
		for (int i = 0; i < size; i++) {
			// Opaque colour from three bytes in red, green, blue order.
			table[i] = 0xFF000000 | (readByte() << 16) | (readByte() << 8) | readByte();
		}
		return table;
	}

	private int readBlock() throws IOException {
		final int size = mIn.read();
		// Returns 0 for the block terminator and -1 at end of stream.
		if (size <= 0) return size;
		int n = 0;
		while (n < size) {
			final int r = mIn.read(mBlock, n, size - n);
			if (r < 0) throw new IOException("Truncated GIF stream.");
			n += r;
		}
		return size;
	}

	private void skipBlocks() throws IOException {
		while (readBlock() > 0) { }
	}

	private int readByte() throws IOException {
		final int b = mIn.read();
		if (b < 0) throw new IOException("Truncated GIF stream.");
		return b;
	}

	private int readShort() throws IOException {
		// GIF numbers are little-endian: bytes 0x40 0x01 give 320.
		return readByte() | (readByte() << 8);
	}
}
