"""Builds the two bitmap fonts from src/main/data/font_small.txt and font_big.txt.

A font source starts with a line "ascent A descent D spacing S". Then comes one block per
character: a line "== XXXX name" (XXXX the hex Unicode code) and A + D rows of '.' and '#', all
rows of a block the same width. The block width is the advance, so it includes the blank column
between letters; rows 0..A-1 are above the baseline.

For each font build(out) writes:
  <table>.rff  the glyph table that BitmapFont.decodeTable reads,
  <image>.png  the glyphs packed in rows, palette index 0 transparent and 1 the glyph colour,
  <image>.pal  four palettes for the PNG: white, yellow, black and grey glyphs.
"""
import os
import struct

import png

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'data')

# (source, table file, image name): image name gets .png and .pal.
FONTS = (('font_big.txt', 'font_bigea.rff', 'font_big'),
         ('font_small.txt', 'smallfontea.rff', 'font_small'))

BACKGROUND = (0, 0, 0)
COLOURS = ((255, 255, 255), (255, 220, 0), (0, 0, 0), (150, 150, 150))
IMAGE_WIDTH = 256


def read(path):
    """Returns (ascent, descent, spacing, [(code, rows)]) sorted by code."""
    with open(path, encoding='utf-8') as f:
        lines = [l.rstrip('\n') for l in f]
    words = lines[0].split()
    head = dict(zip(words[0::2], (int(w) for w in words[1::2])))
    ascent, descent, spacing = head['ascent'], head['descent'], head['spacing']
    glyphs = []
    for line in lines[1:]:
        if line.startswith('=='):
            glyphs.append((int(line.split()[1], 16), []))
        elif line.strip():
            glyphs[-1][1].append(line.strip())
    for code, rows in glyphs:
        if len(rows) != ascent + descent or len(set(map(len, rows))) != 1 or set(''.join(rows)) - set('.#'):
            raise ValueError('%s: bad block for %04X' % (path, code))
    glyphs.sort()
    if len(set(c for c, _ in glyphs)) != len(glyphs):
        raise ValueError('%s: a code is given twice' % path)
    return ascent, descent, spacing, glyphs


def build_font(source, out, table_name, image_name):
    ascent, descent, spacing, glyphs = read(source)
    height = ascent + descent
    # Place each glyph's inked columns (up to its last '#') in rows of the image.
    places = []
    x = y = width = 0
    for code, rows in glyphs:
        w = max((r.rindex('#') + 1 for r in rows if '#' in r), default=0)
        if w and x + w > IMAGE_WIDTH:
            x, y = 0, y + height
        places.append((x, y, w))
        x += w
        width = max(width, x)
    image_height = y + height
    if image_height > 256:
        raise ValueError('%s: glyphs do not fit in a 256x256 image' % source)

    pixels = [[0] * width for _ in range(image_height)]
    records = b''
    offsets = []
    parts = 0
    for (code, rows), (px, py, w) in zip(glyphs, places):
        offsets.append(len(records))
        if w == 0:
            records += bytes([len(rows[0]), 0])
            continue
        for ry, row in enumerate(rows):
            for rx in range(w):
                if row[rx] == '#':
                    pixels[py + ry][px + rx] = 1
        # One part: source x, y, left 0, top, w, h. For text running down the screen drawRun
        # places a part at y + ascent - top - h, so top = -descent puts the cell on the line's top.
        records += bytes([len(rows[0]), 1]) + struct.pack('>BBbbBB', px, py, 0, -descent, w, height)
        parts += 1

    missing = dict(glyphs)[ord('?')]  # a missing code advances as far as '?'
    n = len(glyphs)
    table = bytes([32, 0, 0, 0, 1, spacing & 0xff, ascent, descent, len(missing[0])])
    table += struct.pack('>HH', n, parts)
    table += struct.pack('>%dH' % n, *(c for c, _ in glyphs))
    table += struct.pack('>%dH' % n, *offsets)
    table += records
    assert len(records) == n * 2 + parts * 6
    with open(os.path.join(out, table_name), 'wb') as f:
        f.write(table)

    palettes = [(BACKGROUND, c) for c in COLOURS]
    data, plte = png.paletted(width, image_height, pixels, list(palettes[0]), transparent=0)
    with open(os.path.join(out, image_name + '.png'), 'wb') as f:
        f.write(data)
    with open(os.path.join(out, image_name + '.pal'), 'wb') as f:
        f.write(png.palette_frames(plte, palettes))


def build(out):
    for source, table_name, image_name in FONTS:
        build_font(os.path.join(DATA, source), out, table_name, image_name)
