"""Writes plain paletted PNG files (colour type 3, 8 bits a pixel) for the generated resources."""
import struct
import zlib


def chunk(kind, body):
    return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)


def paletted(width, height, rows, palette, transparent=None):
    """rows: height lists of palette indices; palette: (r, g, b) tuples; transparent: index or None.
    Returns the PNG bytes and the offset of the PLTE chunk's data in them."""
    head = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
    plte_offset = len(head) + 8
    out = head + chunk(b'PLTE', b''.join(bytes(c) for c in palette))
    if transparent is not None:
        out += chunk(b'tRNS', bytes(0 if i == transparent else 255 for i in range(transparent + 1)))
    raw = b''.join(b'\x00' + bytes(r) for r in rows)
    out += chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')
    return out, plte_offset


def palette_frames(plte_offset, palettes):
    """A frame table for MatchScreen's image slots: bytes 0-1 the little-endian offset of the PLTE
    data, bytes 4-5 the frame size (palette plus its CRC), then one frame a palette."""
    body = [b''.join(bytes(c) for c in p) for p in palettes]
    size = len(body[0]) + 4
    out = struct.pack('<HHHH', plte_offset, 0, size, 0)
    for b in body:
        out += b + struct.pack('>I', zlib.crc32(b'PLTE' + b) & 0xffffffff)
    return out
