/*
 * Holds text as bytes in a numbered character encoding: encoding 0 stores two big-endian bytes per
 * character and every other encoding stores one. allocate marks its texts writable with bit 7 of
 * the encoding byte, and only those texts are changed by append and setCharAt; charAt, toString
 * and getEncoding read with that bit stripped. append, concat and formatTemplate move characters
 * between encodings through copyConverted, which remaps codes above 127 with BitmapFont.mapGlyph.
 * substring returns a view that shares the byte array.
 */
import java.io.UnsupportedEncodingException;

//Multilanguage String

public final class EncodedText
{

	/**
	 * Substring views point into this same array, so writes to the parent text show through them.
	 */
	public byte[] bytes;
	public int offset; 
	/**
	 * Counts characters, not bytes; the byte size is length times 2 for encoding 0.
	 */
	public short length;
	/**
	 * Low 7 bits select the encoding; bit 7 marks a writable text made by allocate.
	 */
	public byte encoding; 
	/**
	 * Built on the first fromString call; the index is the encoding number, and null entries have
	 * no charset name.
	 */
	private static String[] charsetNames = null;
	
	public static final EncodedText allocate(int nChars, int encoding)
	{
		EncodedText encodedText = new EncodedText();
		// OR with 0xffffff80 sets bit 7, so encoding 3 is stored as byte 0x83 and getEncoding
		// still returns 3.
		encodedText.encoding = (byte)(encoding | 0xffffff80);
		// Capacity is fixed here and append does not grow the array, so nChars must cover every
		// later append.
		encodedText.bytes = new byte[encoding == 0 ? nChars << 1 : nChars];
		encodedText.offset = 0;
		encodedText.length = 0;
		return encodedText; 
	} 

	public static final EncodedText fromString(String source, int encoding) 
	{
		if (charsetNames == null)
		{
			charsetNames = new String[] { "UTF-16BE", "US-ASCII", "ISO-8859-1", "ISO-8859-2", null, null, "ISO-8859-5", null, null, null, "ISO-8859-9", null, null, null, null, null, null, null, "KOI8-R" };
		} 

		EncodedText encodedText = new EncodedText();
		encodedText.offset = 0;
		encodedText.encoding = (byte)encoding;
	
		try
		{ 
			// Encoding 0 maps to UTF-16BE, which gives the two-byte big-endian layout that charAt
			// expects.
			encodedText.bytes = source.getBytes(charsetNames[encoding]);
		}
		catch (UnsupportedEncodingException unsupportedEncodingException)
		{
			// The platform default encoding is accepted only when it yields one byte per
			// character, all in 0..127; otherwise an empty text is returned.
			byte[] bytes = source.getBytes();
			if (bytes.length != source.length())
			{
				encodedText.length = 0;
				return encodedText; 
			} 

			for (int i = 0; i < bytes.length; i++)
			{ 
				if ((bytes[i] & 0xff) > 127)
				{ 
					encodedText.length = 0;  
					return encodedText; 
				} 
			} 
			if (encoding == 0)
			{ 
				// Widens ASCII to two bytes per character with a zero high byte, so 'A' becomes
				// 0x00 0x41.
				byte[] bytes2 = new byte[bytes.length << 1]; 
				for (int i = 0; i < bytes.length; i++)
				{ 
					int n = i << 1; 
					bytes2[n + 0] = 0; 
					bytes2[n + 1] = bytes[i];
				} 
				encodedText.bytes = bytes2;
			}
			else
			{
				encodedText.bytes = bytes; 
			} 
		} 
		// length is the char count of source, not the byte count.
		encodedText.length = (short)source.length();
		return encodedText; 
	} 

	private static int copyConverted(byte[] source, int offset, byte[] dest, int destOffset, short length, int fromEncoding, int toEncoding)
	{ 
		// The returned count is the number of bytes written to dest, so callers add it to their
		// write position.
		int count = toEncoding == 0 ? length << 1 : length;
		if (fromEncoding == toEncoding)
		{ 
			System.arraycopy(source, offset, dest, destOffset, count); 
		}
		else
		{ 
			// When encodings differ, the source is read as one byte per character, and bytes above
			// 127 are mapped to the target encoding's code.
			for (int i = offset; i < offset + length; i++)
			{
				short s = (short)(source[i] & 0xff); 
				if (s > 127)
				{
					s = BitmapFont.mapGlyph(s, fromEncoding, toEncoding);
				} 
				if (toEncoding == 0)
				{
					// High byte first, matching the big-endian read in charAt.
					dest[destOffset++] = (byte)(s >> 8);
				}
				dest[destOffset++] = (byte)s;
			}
		} 

		return count; 
	}

	public final EncodedText append(EncodedText encodedText)
	{
		byte encoding = (byte)getEncoding();
		byte b = (byte)encodedText.getEncoding();
	
		// A two-byte source cannot go into a one-byte text, so the call leaves this text
		// unchanged.
		if (b == 0 && encoding != 0)
		{
			return this; 
		}
		else if ((this.encoding & 0xffffff80) == 0)
		{
			// only texts created by allocate() are writable
			return this; 
		}
		else
		{
			// New characters go right after the current ones, at offset plus the current length in
			// bytes.
			int encLengthBytes = encoding == 0 ? length << 1 : length;
			copyConverted(encodedText.bytes, encodedText.offset, bytes, offset + encLengthBytes, encodedText.length, b, encoding);
			length += encodedText.length;
			return this; 
		} 
	} 
	
	public final void setCharAt(int index, char c)
	{ 
		if ((encoding & 0xffffff80) == 0)
		{
			return; 
		} 

		// From here on, encoding is the local value with the writable bit removed.
		byte encoding = (byte)getEncoding();
		short k = (short)c; 

		if (k > 127)
		{
			// Characters above 127 are mapped from encoding 0 to this text's encoding before they
			// are stored.
			k = BitmapFont.mapGlyph(k, 0, encoding); 
		}
		
		index = offset + (encoding == 0 ? index << 1 : index);

		if (encoding == 0)
		{
			bytes[index++] = (byte)(k >> 8);
		}
		bytes[index] = (byte)k;
	}

	public final short charAt(int index)
	{

		char c = 0;
	
		byte n;
		int offset, k;
	
		// Masking bit 7 keeps writable texts readable; k is the number of bytes per character.
		k = (n = (byte)(encoding & 0xffffff7f)) == 0 ? 2 : 1;
	
		offset = this.offset + index * k;
	
		c = n == 0 ? (char)(((bytes[offset] & 0xff) << 8) | ((bytes[offset + 1] & 0xff) << 0)) : (char)((bytes[offset + 0] & 0xff) << 0);


		// The cast to short makes codes of 0x8000 and up negative.
		return (short)c; 
	} 

	/**
	 * Backslash followed by a character from '0' to 'Z' inserts replacements[c - '0'], and a
	 * doubled backslash yields one backslash. The first loop sizes the result and the second
	 * copies runs of plain text and replacements. For "a\0b" with replacements[0] = "xyz",
	 * sizeDelta is 3 - 2 = 1, giving 5 characters; the second loop copies "a", then "xyz", then
	 * "b".
	 */
	public final EncodedText formatTemplate(EncodedText[] replacements)
	{
		byte encoding = (byte)(this.encoding & 0xffffff7f);
	
		EncodedText encodedText = new EncodedText();
		encodedText.encoding = (encoding);
		encodedText.offset = 0; 
		int sizeDelta = 0;
	
		for (int i = 0; i < length; i++)
		{
			if (charAt(i) == '\\')
			{
				if (++i < length)
				{
					short k; 
					if ((k = charAt(i)) == '\\')
					{
						// A pair of backslashes shrinks to one character.
						sizeDelta--;
					}
					else if (k >= '0' && k <= 'Z')
					{
						k -= '0';
						// Any replacement whose encoding differs from the result's encoding forces
						// a two-byte result.
						if (replacements[k].getEncoding() != encodedText.encoding)
						{
							encodedText.encoding = 0; 
						}
						sizeDelta += replacements[k].length - 2;
					}
				}
			}
		}
	
		encodedText.length = (short)(length + sizeDelta);
		encodedText.bytes = new byte[encodedText.encoding == 0 ? encodedText.length << 1 : encodedText.length];
	
		int pos = 0;
		int lastProc = 0;
	
		int n = getEncoding() == 0 ? 2 : 1;
	
		for (int i = 0; i < length; i++)
		{
			if (charAt(i) == '\\')
			{
				// Flushes the plain characters between the last escape and this backslash.
				pos += copyConverted(bytes, offset + lastProc * n, encodedText.bytes, pos, (short)(i - lastProc), getEncoding(), encodedText.encoding);
	
				lastProc = i++;
				if (i < length)
				{
					short k; 
					if ((k = charAt(i)) == '\\')
					{
						// Starts the next run at the second backslash so that it is copied as a
						// literal.
						lastProc = i; 
					}
					else if (k >= '0' && k <= 'Z')
					{
						k -= '0'; 
						pos += copyConverted((replacements[k]).bytes, (replacements[k]).offset, encodedText.bytes, pos, (replacements[k]).length, (replacements[k]).getEncoding(), encodedText.encoding);
	
						lastProc = i + 1; 
					}
				}
			} 
		} 

		// Copies the tail that follows the last escape.
		copyConverted(bytes,  offset + lastProc * n, encodedText.bytes,  pos, (short)(length - lastProc), getEncoding(), encodedText.encoding);

		return encodedText; 
	} 

	public final EncodedText concat(EncodedText encodedText)
	{
		byte encoding = (byte)getEncoding();
		byte b = (byte)encodedText.getEncoding();
		EncodedText encodedText2 = new EncodedText();
		encodedText2.length = (short)(length + encodedText.length);
	
		encodedText2.offset = 0;
	
		// Mixed encodings fall back to two bytes per character, unless the other text uses
		// encoding 1, which is copied into this text's encoding.
		if (encoding != b && b != 1)
		{
			encodedText2.encoding = 0;
		}
		else
		{
			encodedText2.encoding = encoding;
		} 
		encodedText2.bytes = new byte[encodedText2.encoding == 0 ? encodedText2.length << 1 : encodedText2.length];
	
		int k = copyConverted(bytes, offset, encodedText2.bytes, 0, length, encoding, encodedText2.encoding);
		copyConverted(encodedText.bytes, encodedText.offset, encodedText2.bytes, k, encodedText.length, b, encodedText2.encoding);
		return encodedText2; 
	} 

	public final String toString()
	{
		StringBuffer stringBuffer = new StringBuffer(); 
		for (int i = 0; i < length; i++)
		{ 
			stringBuffer.append((char)charAt(i));
		} 
		return String.valueOf(stringBuffer);
	} 

	public final int getEncoding()
	{ 
		return encoding & 0x7f; 
	} 

	/**
	 * Covers characters n1 to n2 - 1 and shares the bytes. The copied encoding drops bit 7, so
	 * append and setCharAt leave the view unchanged.
	 */
	public final EncodedText substring(int n1, int n2)
	{
		EncodedText encodedText = new EncodedText();
		encodedText.encoding = (byte)getEncoding();
		int k = encodedText.encoding == 0 ? 2 : 1;
		encodedText.length = (short)(n2 - n1);
		encodedText.offset = offset + n1 * k;
		encodedText.bytes = bytes;
		return encodedText; 
	} 
}
