/*
 * Static helpers for a MIDP game: loading resources and images through the MIDlet stored by the
 * constructor, drawing image regions and multi-part sprite frames, and fixed-point math. When the
 * useClip or wasCroped flag is set, drawing turns the picture a quarter turn, mapping a point (x,
 * y) to (240 - y - height, x). Lookup tables come from binary resources: initAtanTable must run
 * before atanFast, and loadSineTable returns its table to the caller. rebuildOffsets fills the
 * offset table that drawSpriteFrame reads.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class SpriteUtil   
{
	/**
	 * Set by the constructor; loadResource returns null until it is.
	 */
	private static MIDlet midlet;
	private static long seed;
	/**
	 * Eight 64-entry rows followed by 8 bytes for the |x| == |y| cases, filled by initAtanTable.
	 */
	private static byte[] atanTable;
	
	public SpriteUtil(MIDlet midlet)
	{
		this.midlet = midlet;
	}
	
	// Load Method
	private static void readFully(InputStream is, byte[] data, int offset, int length) throws Exception
	{
		try
		{			
			// Reads until length bytes arrive or the stream ends; on early end of stream the rest
			// of the buffer keeps its old contents.
			while (length > 0)
			{
				int read = is.read(data, offset, length);
				if (read < 0)
					break;
				offset += read;
				length -= read;
			}
		}
		catch (Exception exception)
		{
			throw exception;
		}
	}

	public static final byte[] loadResource(String path, int length)
	{
		byte[] data;
		try
		{
			InputStream is = midlet.getClass().getResourceAsStream(path);
			// The caller gives the exact size. A shorter resource leaves trailing zeros, and a
			// missing one makes the stream null, so the catch returns null.
			data = new byte[length]; 
			readFully(is, data, 0, length); 
			is.close(); 
		}
		catch (Exception exception)
		{
			data = null; 
		}
		return data; 
	} 
	
	// Draw
	public static final Image loadImage(String path, int crop)
	{
		Image img;
		try
		{
			img = Image.createImage(path); 
		}
		catch (Exception exception)
		{
			img = null; 
		} 
		return img;
	} 
	
	public static final void drawTransformed(Graphics g, Image img, int x, int y, int width, int height, int srcX, int srcY, int transform, boolean useClip)
	{
		if (useClip)
		{
			int d = 0; 
			// Sprite transform constants: TRANS_NONE becomes TRANS_ROT90, TRANS_ROT180 becomes
			// TRANS_ROT270 and TRANS_MIRROR becomes TRANS_MIRROR_ROT90; any other value draws
			// untransformed.
			if (transform == 0)
			{
				d = 5; 
			}
			else if (transform == 3)
			{
				d = 6; 
			}
			else if (transform == 2)
			{
				d = 7;
			}
			// Anchor 20 is TOP | LEFT.
			g.drawRegion(img, srcX, srcY, width, height, d, (240 - y) - height, x, 20);
		}
		else
		{
			g.drawRegion(img, srcX, srcY, width, height, transform, x, y, 20);
		}
	}
	
	// Math Method
	public static final void seedRandom()
	{
		seed = -739132197L; 
		// Advances the fixed start seed by 0 to 255 steps, chosen by the low 8 bits of the clock.
		int n = (int)(System.currentTimeMillis() & 0xffL);
		
		while (n > 0)
		{ 
			nextRandom(); 
			n--;
		} 
	} 
	
	public static final int nextRandom()
	{ 
		// Linear congruential step on a 64-bit long; the result is bits 16 to 47 and may be
		// negative.
		seed = 1103515245L * seed + 12345L; 
		return (int)(seed >> 16);
	}

	public static final int isqrt(int n)
	{
		// Returns 1, not 0, for zero or negative input.
		if (n <= 0)
		{
			return 1;
		}
		else
		{
			int g = n;
			int prev;
			do
			{
				prev = g;
				// Newton step, parsed as (g + n / g) >> 1. For n = 10, g goes 10, 5, 3, 3, and the
				// loop stops when g no longer falls, returning 3.
				g = g + n / g >> 1;
			}
			while (g < prev && g > 0);
	
			return g; 
		}
	} 

	public static final void initAtanTable()
	{
		atanTable = new byte[520];
		byte[] at = loadResource("/atan.bin", 32); 
		// Bytes 24 to 31 of the 32-byte resource become the eight diagonal entries.
		System.arraycopy(at, 24, atanTable, 512, 8);

		int k = 0;
		int j = 0; 
		int s = 0; 
		
		while (k < 16)
		{
			// Bytes 0 to 15 hold eight (start, step) pairs, one per 64-entry row.
			int init = at[k];
			int da = at[k + 1];
			
			fillAtanRow(at, init, j, da); 
			s = j + 64;
			
			k += 2; 
			j = s; 
		} 
		System.gc();
	} 
	
	private static void fillAtanRow(byte[] at, int init, int start, int da)
	{
		int a = init;
		int i0 = 16;
		int b = 7;
		
		for (int i = 0; i < 64; i++)
		{
			atanTable[i + start] = (byte)a;
			// Bytes 16 to 23 form one 64-bit mask, read high bit first and shared by every row; a
			// set bit adds the row's step after entry i is written.
			if ((at[i0] & 1 << b) != 0)
			{
				a += da;
			}
	
			b--; 
			if (b < 0)
			{
				b = 7; 
				i0++;
			}
		} 
	} 
	
	public static final int atanFast(int x, int y)
	{
		int i = 0; 

		try
		{
			int q = 0;
			// q picks the row: 256 for negative x, 128 for negative y, and 64 further down when
			// |y| < |x| and the values are swapped.
			if (x < 0)
			{
				q = 256;
				x = -x; 
			} 
	
			if (y < 0)
			{
				q |= 128;
				y = -y;
			}
	
			if (x == y)
			{
				// Only the sign bits can be set here, so q >> 6 is 0, 2, 4 or 6.
				i = atanTable[512 + (q >> 6)] & 0xff;
			}
			else
			{
				if (y < x)
				{
					q |= 64;
					int t = x;
					x = y;
					y = t;
				} 
	
				if (y == 0)
				{
					i = atanTable[q] & 0xff;
				}
				else
				{
					// After the swap x < y, so (x << 6) / y is 0 to 63; for x = 1, y = 2 it reads
					// entry 32 of row 0.
					i = atanTable[(x << 6) / y + q] & 0xff;
				}
			}
		}
		catch (Exception exception)
		{  
		} 

		// Unsigned 0 to 255, or 0 if the lookup threw.
		return i; 
	} 

	public static final int[] loadSineTable()
	{
		int[] table = new int[256]; 
		// Read as 64 little-endian 16-bit values.
		byte[] at = loadResource("/sintab.bin", 128); 
		int ti = 0;
		
		for (int stage = 0; stage < 2; stage++)
		{
			int i = 0; 
			int i0 = 0; 
			int di = 2;
			
			while (i < 128)
			{
				int value;
				if (i == 64)
				{
					// Index 64 gets 65536 and the read direction reverses, so entries 65 to 127
					// repeat file values 63 down to 1.
					value = 65536; 
					di = -di; 
				}
				else
				{
					value = at[i0 + 0] & 0xff | (at[i0 + 1] & 0xff) << 8;
				} 
				if (stage == 1)
				{ 
					// The second pass stores the same 128 values negated at indexes 128 to 255.
					value = -value; 
				} 
				table[ti++] = value; 
				i++;
				i0 += di;
			}
		}
		System.gc();
		return table; 
	}

	public static final boolean lineIntersection(int[][] p, int[] rezult)
	{ 
		// Intersects line p[0]-p[1] with line p[2]-p[3]; a and b are the numerator and denominator
		// of the parameter along p[0]-p[1].
		int a = (p[3][0] - p[2][0]) * (p[0][1] - p[2][1]) - (p[3][1] - p[2][1]) * (p[0][0] - p[2][0]);

		int b;
		if ((b = (p[3][1] - p[2][1]) * (p[1][0] - p[0][0]) - (p[3][0] - p[2][0]) * (p[1][1] - p[0][1])) == 0)
		{
			// A zero denominator means the lines are parallel or one of them has zero length.
			return false; 
		}
		else
		{
			// Parameter in 1/256 units. For p0=(0,0), p1=(10,0), p2=(5,-5), p3=(5,5): a = 50, b =
			// 100, t = 128, and the result is (5, 0). The point is not checked to lie within
			// either segment.
			a = (a << 8) / b; 
			rezult[0] = p[0][0] + (a * (p[1][0] - p[0][0]) >> 8);
			rezult[1] = p[0][1] + (a * (p[1][1] - p[0][1]) >> 8); 
			return true;
		}
	} 

	/*Sprite and data array functions*/
	public static final Image loadFrameImage(byte[] temp, byte[] data, int tempLength, int frame)
	{
		// Header: bytes 0-1 give the patch position in temp, and bytes 4-5 give the size of each
		// frame's chunk, which starts at 8 + size * frame.
		int x = (data[4] & 0xff) | (data[5] & 0xff) << 8;
		System.arraycopy(data, 8 + x * frame, temp, (data[0] & 0xff) | (data[1] & 0xff) << 8, x); 
		// temp must hold a full encoded image; only the patched chunk differs per frame.
		return Image.createImage(temp, 0, tempLength); 
	} 

	public static final byte[] rebuildOffsets(byte[] data, int key)
	{
		// An alias, not a copy: the offset table inside data is overwritten in place.
		byte[] array = data; 
		// Frame count, little-endian from bytes 1 and 2; the table of two-byte offsets starts at
		// byte 4.
		int d = (data[1] & 0xff) | (data[2] & 0xff) << 8;
		
		int offset = 4 + (d << 1);
		for (int i = 0; i < d; i++)
		{
			// A record with bit 7 set is a 4-byte reference to another record; otherwise it has 2
			// header bytes plus 6 bytes for each part in its low-6-bit part count.
			if ((data[0 + offset] & 0x80) != 0) 
			{ 
				array[4 + (i << 1) + 0] = (byte)(offset & 0xff); 
				array[4 + (i << 1) + 1] = (byte)(offset >> 8 & 0xff); 
				offset += 4; 
			}
			else
			{
				array[4 + (i << 1) + 0] = (byte)(offset & 0xff); 
				array[4 + (i << 1) + 1] = (byte)(offset >> 8 & 0xff);
				offset += 2 + (data[0 + offset] & 0x3f) * 6;
			}
		}
		return array;
	}

	public static final void drawSpriteFrame(Graphics g, Image[] images, byte[] data, int frame, int x, int y, boolean useClip)
	{
		int off = 4 + (frame << 1);
		int s = ((data[off + 1] & 0xff) << 8) | ((data[off + 0] & 0xff) << 0);
		int partCount = data[s + 0]; 

		boolean flipped = false; 
		int offx = data[s + 1]; 
		
		// Reference record: bit 6 mirrors, and bytes 2-3 point to the record whose parts are
		// drawn, while offx still comes from the referring record.
		if ((partCount & 0x80) != 0) 
		{
			if ((partCount & 0x40) != 0)
			{ 
				flipped = true; 
			}
		
			s = ((data[s + 3] & 0xff) << 8) | (data[s + 2] & 0xff);
			partCount = data[s + 0]; 
		} 
		s += 2; 
		partCount &= 0x3f; 
		
		for (int i = 0; i < partCount; i++)
		{
			int srcX = data[s + 0] & 0xff; 
			int srcY = data[s + 1] & 0xff; 
			int w = data[s + 2] & 0x7f; 
			int h = data[s + 3] & 0x7f; 
			byte offyb = data[s + 4]; 
			byte offyc = data[s + 5]; 
			// The high bits of the width and height bytes form an image index from 0 to 3.
			int imgIndex = ((data[s + 2] & 0x80) >> 6) | ((data[s + 3] & 0x80) >> 7); 
			
			Image img = images[imgIndex]; 
			if (flipped)
			{ 
				// The clip is reset to 240 by 304 before each part.
				g.setClip(0, 0, 240, 244 + 60); 
				if (useClip)
				{ 
					// Mirrored parts flip their x offset, drawing at x - w - offyb + offx.
					g.drawRegion(img, srcX, srcY, w, h, 7, (240 - (y + offyc)) - h, (x - w) - offyb + offx, 20);
				}
				else
				{ 
					g.drawRegion(img, srcX, srcY, w, h, 2, (x - w) - offyb + offx, y + offyc, 20); 
				}
			}
			else
			{
				g.setClip(0, 0, 240, 244 + 60); 
				if (useClip)
				{
					g.drawRegion(img, srcX, srcY, w, h, 5, (240 - (y + offyc)) - h, (x + offyb) - offx, 20);
				}
				else
				{
					g.drawRegion(img, srcX, srcY, w, h, 0, (x + offyb) - offx, y + offyc, 20);
				}
			} 
			s += 6; 
		} 
	}
	
	//Image Method
	public static final Image createImageFromBytes(byte[] data, int _off, int _len, boolean wasCroped)
	{
		return Image.createImage(data, _off, _len); 
	}

	public static final Image wrapImage(Image src, boolean wasCroped)
	{
		return src;
	}
	
	public static final Image loadImageVerbose(String path, boolean wasCroped)
	{
		Image img; 
		try
		{
			img = Image.createImage(path); 
		}
		catch (Exception exception)
		{
			// Unlike loadImage, this prints the failure before returning null.
			exception.printStackTrace(); 
			img = null; 
		} 
		return img; 
	} 
	
	
	/*Draw image */
	public static final void drawImagePart(Graphics g, Image image, int srcX, int srcY, int width, int height, int offX, int offY, int x, int y, int anchor, boolean wasCroped)
	{
		if (wasCroped)
		{ 
			// With the TOP anchor bit set and a non-zero offY, x shifts by offY - height before
			// the quarter-turn draw.
			if ((anchor & 0x10) != 0 && offY != 0)
			{ 
				x = x + offY - height;
			} 
			g.drawRegion(image, srcX, srcY, width, height, 5, x, y - offX, anchor);
		}
		else { 
			int clipX = x - offX; 
			int clipY = y - offY; 
			// Clips to the target rectangle and draws the whole image shifted so that (srcX, srcY)
			// lands at its corner; the clip stays set afterwards.
			g.setClip(clipX, clipY, width, height); 
			g.drawImage(image, clipX - srcX, clipY - srcY, anchor);
		} 
	} 
	
	public static final void drawSprite(Graphics g, Image image, byte[] data, int _off, int type, int x, int y, int anchor, boolean wc)
	{
		// Record layout at _off: width, height, srcX, srcY, then x and y offsets, which only type
		// 6 uses.
		if (type == 6)
			drawImagePart(g, image, data[_off + 2] & 0xff, data[_off + 3] & 0xff, data[_off + 0], data[_off + 1], data[_off + 4], data[_off + 5], x, y, anchor, wc);
		else
			drawImagePart(g, image, data[_off + 2] & 0xff, data[_off + 3] & 0xff, data[_off + 0], data[_off + 1], 0, 0, x, y, anchor, wc);
	} 
}
