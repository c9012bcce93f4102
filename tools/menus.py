"""Assembles the menu files /menu01.bin, /menu02.bin and /menu03.bin, the locale header /hdr and
the text banks /t_<locale> from src/main/data/texts_<locale>.txt and src/main/data/menus.txt.

The formats are the ones MatchScreen and BitmapFont read (see their comments):
- a menu file: an 18-byte header (2-3 page directory, 4-5 sub-layout table, 6-7 and 8-9 the
  element template's start and end, 12-13 the image list, 16 the start page), the image list,
  the page directory, the sub-layout table, the template (a 16-bit offset per element, then the
  elements), the font image table (6 bytes a font), the sub-layouts and the pages;
- /hdr: version 0, format 0 (one bank file a locale), the header string count, locale count,
  slot count - 1, table count - 1, per locale its name, encoding (0: two bytes a character) and
  its header strings' offsets, the header strings, then per table its slot, string count and
  byte size in each locale;
- /t_<locale>: per table 1 to 3, its string offsets (one more than strings) and the strings.
Text ids are global: the 7 header strings first, then table 1 (start menu), table 2 (main menu,
from id 13), table 3 (in-match menu).
"""
import os
import re
import struct

import teams

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'data')
LOCALES = ('en', 'de')
HEADER_STRINGS = 7
# ids the code itself reads from table 2: block names, group strings, team names and labels
FIXED = set(range(13, 17)) | set(range(56, 61)) | set(range(222, 326))


def read_texts(locale):
    """Reads 'KEY = text' lines under [1], [2] and [3] table headings, in file order."""
    tables = {1: [], 2: [], 3: []}
    table = None
    with open(os.path.join(DATA, 'texts_%s.txt' % locale), encoding='utf-8') as f:
        for line in f:
            line = line.rstrip('\n')
            if not line.strip() or line.startswith('#'):
                continue
            m = re.match(r'\[(\d)\]$', line)
            if m:
                table = int(m.group(1))
                continue
            key, text = line.split(' = ', 1) if ' = ' in line else (line.rstrip(' ='), '')
            tables[table].append((key.strip(), text))
    return tables


def text_ids():
    """Gives every key its global id and returns (ids, per-table lists of texts per locale)."""
    per_locale = dict((loc, read_texts(loc)) for loc in LOCALES)
    ids = {}
    strings = {}
    start = HEADER_STRINGS
    for table in (1, 2, 3):
        keys = [k for k, _ in per_locale['en'][table]]
        slots = {}
        next_id = start
        for key in keys:
            while table == 2 and next_id in FIXED:
                next_id += 1
            slots[next_id] = key
            ids[key] = next_id
            next_id += 1
        end = next_id
        if table == 2:
            end = max(end, 326)
        for loc in LOCALES:
            known = dict(per_locale[loc][table])
            fixed = teams.texts(loc) if table == 2 else {}
            row = []
            for i in range(start, end):
                if i in slots:
                    row.append(known.get(slots[i], dict(per_locale['en'][table])[slots[i]]))
                else:
                    row.append(fixed.get(i, ''))
            strings[(loc, table)] = row
        start = end
    return ids, strings


def utf16(s):
    return s.encode('utf-16-be')


def bank(strings):
    offsets, data = [], b''
    for s in strings:
        offsets.append(len(data))
        data += utf16(s)
    offsets.append(len(data))
    return b''.join(struct.pack('>H', o) for o in offsets), data


def build_texts(out, strings):
    names = read_names()
    head = struct.pack('>BBHBBB', 0, 0, HEADER_STRINGS, len(LOCALES), 3, 3)
    pool = b''
    for loc in LOCALES:
        head += loc.ljust(5).encode('ascii') + bytes([0, 0])
        for i in range(HEADER_STRINGS + 1):
            head += struct.pack('>H', len(pool))
            if i < HEADER_STRINGS:
                pool += utf16(names[loc] if i == 6 else '')
    head += pool
    for table in (1, 2, 3):
        head += bytes([table]) + struct.pack('>H', len(strings[('en', table)]))
        for loc in LOCALES:
            head += struct.pack('>H', len(bank(strings[(loc, table)])[1]))
    with open(os.path.join(out, 'hdr'), 'wb') as f:
        f.write(head)
    for loc in LOCALES:
        with open(os.path.join(out, 't_' + loc), 'wb') as f:
            for table in (1, 2, 3):
                offsets, data = bank(strings[(loc, table)])
                f.write(offsets + data)


def read_names():
    """Each locale's own name: its LANGUAGE_NAME text."""
    return dict((loc, dict(read_texts(loc)[2])['LANGUAGE_NAME']) for loc in LOCALES)


# ---------------------------------------------------------------- menu files

def le16(v):
    return struct.pack('<H', v & 0xffff)


class Menu:
    """Collects images, elements, sub-layouts and pages, then lays the file out."""

    def __init__(self, ids, start_page):
        self.ids = ids
        self.start_page = start_page
        self.images = [('', '', ''), ('/font_big.png', '/font_big.pal', ''), ('/font_small.png', '/font_small.pal', '')]
        self.fonts = [1, 2]
        self.elements = []
        self.element_names = {}
        self.subs = []
        self.sub_names = {}
        self.pages = {}

    def text(self, key):
        return key if isinstance(key, int) else self.ids[key]

    def element(self, name, body):
        self.element_names[name] = len(self.elements)
        self.elements.append(bytes(body))

    def el(self, name):
        return self.element_names[name]

    def patch(self, entries):
        """entries: (element, byte, values) with values a list of literal bytes, or
        ('reg', register, count) for a register's low bytes, most significant first."""
        out = bytes([len(entries)])
        for element, index, values in entries:
            out += bytes([self.el(element), index - 1])
            if isinstance(values, tuple):
                out += bytes([0x80 | values[2], values[1]])
            else:
                out += bytes([len(values)]) + bytes(values)
        return out

    def sub(self, name, patches, node):
        self.sub_names[name] = len(self.subs)
        self.subs.append(b'\0' + self.patch(patches) + node)

    def container(self, x, y, w, h, children, element=None):
        flags = 0x80 if element is not None else 0
        out = bytes([flags]) + le16(x) + le16(y) + le16(w) + le16(h) + bytes([len(children)])
        if element is not None:
            out += bytes([self.el(element)])
        return out + b''.join(children)

    def leaf(self, x, y, w, h, element, layout=0):
        return bytes([2]) + le16(x) + le16(y) + le16(w) + le16(h) + bytes([self.el(element), layout])

    def ref(self, x, y, w, h, sub, patches=(), script=None):
        out = bytes([3 | (0x80 if script is not None else 0)]) + le16(x) + le16(y) + le16(w) + le16(h)
        out += bytes([self.sub_names[sub]]) + self.patch(list(patches))
        if script is not None:
            out += script
        return out

    def page(self, number, root, registers=(), segments=0, left='OK', right=None, font=1):
        regs = b''.join(bytes([r, a]) + struct.pack('<i', v) for r, a, v in registers)
        head = bytes([font, 0, self.text(left) if left else 0, self.text(right) if right else 0,
                      self.el('SOFTBAR'), 4 << 4 | 4, segments, len(regs)])
        self.pages[number] = head + regs + b'\0\0' + b'\0\0' + root

    def assemble(self):
        header_size = 18
        image_list = bytes([len(self.images)]) + b''.join(
            b''.join(p.encode('ascii') + b'\0' for p in entry) for entry in self.images)
        page_count = max(self.pages) + 1
        directory_size = 1 + 2 * page_count
        sub_table_size = 2 * len(self.subs)
        template = b''
        offset = 2 * len(self.elements)
        for e in self.elements:
            template += le16(offset)
            offset += len(e)
        template += b''.join(self.elements)
        font_table = b''.join(bytes([slot, 0, 0, 0, 0, 0]) for slot in self.fonts)
        at_images = header_size
        at_directory = at_images + len(image_list)
        at_subs = at_directory + directory_size
        at_template = at_subs + sub_table_size
        at_fonts = at_template + len(template)
        at = at_fonts + len(font_table)
        body = b''
        sub_offsets = []
        for s in self.subs:
            sub_offsets.append(at + len(body))
            body += s
        page_offsets = []
        for n in range(page_count):
            if n in self.pages:
                page_offsets.append(at + len(body))
                body += self.pages[n]
            else:
                page_offsets.append(0)
        header = bytearray(header_size)
        header[2:4] = le16(at_directory)
        header[4:6] = le16(at_subs)
        header[6:8] = le16(at_template)
        header[8:10] = le16(at_fonts)
        header[12:14] = le16(at_images)
        header[16] = self.start_page
        out = bytes(header) + image_list + bytes([page_count]) + b''.join(le16(o) for o in page_offsets)
        out += b''.join(le16(o) for o in sub_offsets) + template + font_table + body
        assert len(out) < 65536
        return out


# key bits as handleInput numbers them
LEFT, RIGHT, UP, DOWN, FIRE, BACK, SELECT = range(7)
# script commands
GO, GO_PLAIN, RETURN, RETURN_PLAIN, NEXT, PREVIOUS, ACTION, STORE = 0, 1, 2, 3, 4, 5, 6, 7


def script(entries, action=255, up=0, down=0, left=0, right=0):
    """entries: (key, command, operand) or (key, STORE, value, vars index)."""
    body = b''
    for e in entries:
        body += bytes([e[0] << 4 | e[1], e[2]])
        if e[1] in (7, 8, 9):
            body += bytes([e[3]])
    head = (up & 63) | (down & 63) << 6 | (left & 63) << 12 | (right & 63) << 18 | action << 24
    return struct.pack('<I', head) + bytes([len(body)]) + body


def rgb(c):
    return [c >> 16 & 255, c >> 8 & 255, c & 255]


def box(fill, edge=None, visible=1):
    return [5, visible, 0, 0] + rgb(edge if edge is not None else fill) + rgb(fill) + [0, 0, 0, 0, 0]


def text(font, colour, text_id=0, part=0):
    return [7, 1, 0, 0, text_id >> 8, text_id & 255, part, font, colour]


def common(m):
    """Elements, sub-layouts and page shapes every menu file shares."""
    m.element('BG', box(0x0b5d1e))
    m.element('SOFTBAR', box(0x000000) [:2] + [240, 20] + box(0x000000)[4:])
    m.element('TITLE', text(0, 1))
    m.element('ITEM', text(0, 0))
    m.element('VALUE', text(0, 1))
    m.element('HILITE', box(0x2f8f3f, 0xffdc00, visible=0))
    m.element('BODY', [8, 1, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0])
    m.element('SMALL', text(1, 0))
    m.element('SMALL_VALUE', text(1, 1))
    m.element('NUMBER', [12, 1, 3, 0, 1, 1, 0, 0, 0, 0])
    m.element('NUMBER2', [12, 1, 3, 0, 1, 1, 0, 0, 0, 0])
    m.element('NUMBER3', [12, 1, 3, 0, 1, 1, 0, 0, 0, 0])
    m.element('LINE_COLOUR', box(0x228a35))
    m.element('PITCH', box(0x2e9e46, 0xffffff))
    m.element('MARKER', box(0xffffff, 0x000000))
    m.element('SHIRT_HOME', [3, 1, 0, 0])
    m.element('SHIRT_AWAY', [3, 1, 0, 1])
    # a list item: highlight and text, lit in the selected segment
    m.sub('item', [('HILITE', 1, [1]), ('ITEM', 8, [1])],
          m.container(0, 0, 200, 26, [m.leaf(0, 0, 200, 26, 'HILITE'), m.leaf(0, 5, 200, 20, 'ITEM', 2)]))
    # a setting: label on the left, value on the right
    m.sub('setting', [('HILITE', 1, [1]), ('ITEM', 8, [1])],
          m.container(0, 0, 220, 26, [m.leaf(0, 0, 220, 26, 'HILITE'), m.leaf(6, 5, 100, 20, 'ITEM'),
                                      m.leaf(110, 5, 104, 20, 'VALUE', 1)]))
    # a text alone, for titles and for pages whose one script has no item to light
    m.sub('plain', [], m.leaf(0, 0, 240, 20, 'TITLE', 2))


def title(m, key, y=10):
    return m.ref(0, y, 240, 20, 'plain', [('TITLE', 4, [m.text(key) >> 8, m.text(key) & 255])])


def id_patch(m, element, key, part=None):
    i = m.text(key)
    entries = [(element, 4, [i >> 8, i & 255])]
    if part is not None:
        entries.append((element, 6, part))
    return entries


def list_page(m, number, heading, items, top=64, step=32, left='OK', right=None, registers=(), back=()):
    """items: (text key, entries, action) for one selectable line each; back: entries of them all."""
    children = [title(m, heading)]
    n = len(items)
    for i, (key, entries, action) in enumerate(items):
        s = script(entries + list(back), action, up=-1 if i > 0 else 0, down=1 if i < n - 1 else 0)
        children.append(m.ref(20, top + step * i, 200, 26, 'item', id_patch(m, 'ITEM', key), s))
    m.page(number, m.container(0, 0, 240, 320, children, 'BG'), registers, n, left, right)


def start_menu(ids):
    m = Menu(ids, 2)
    common(m)
    # page 1: the language, by each locale's own name (header string 6, text id 13 on page 1)
    count = len(LOCALES)
    m.sub('choice', [('ITEM', 1, [1]), ('HILITE', 1, [1])], m.container(0, 0, 200, 26, [
        m.leaf(0, 0, 200, 26, 'HILITE'), m.leaf(0, 5, 200, 20, 'ITEM', 2)]))
    children = [title(m, 'LANGUAGE')]
    for k in range(count):
        s = script([(SELECT, STORE, k, 2), (SELECT, GO_PLAIN, 2)],
                   up=-1 if k else 0, left=-1 if k else 0, down=1 if k < count - 1 else 0,
                   right=1 if k < count - 1 else 0)
        children.append(m.ref(20, 140, 200, 26, 'choice', id_patch(m, 'ITEM', 13) + [('ITEM', 1, [0]), ('HILITE', 1, [0])], s))
    m.page(1, m.container(0, 0, 240, 320, children, 'BG'), (), count, 'OK')
    # page 2: sound on or off; action 7 runs action vars[0] (1 on, 0 off)
    s = script([(RIGHT, NEXT, 0), (LEFT, PREVIOUS, 0), (BACK, GO_PLAIN, 1)], 7)
    setting = m.ref(10, 140, 220, 26, 'setting', id_patch(m, 'ITEM', 'SOUND') + id_patch(m, 'VALUE', 'OFF', ('reg', 0, 1)), s)
    m.page(2, m.container(0, 0, 240, 320, [title(m, 'SOUND'), setting], 'BG'), [(0, 0xc2, 0)], 1, 'OK', 'BACK')
    return m.assemble()


def setting_page(m, number, heading, rows, top=70, step=34):
    """rows: (label key, value key, register, vars index, count, action)."""
    children = [title(m, heading)]
    registers = []
    n = len(rows)
    for i, (label, value, reg, var, count, action) in enumerate(rows):
        s = script([(RIGHT, NEXT, reg), (LEFT, PREVIOUS, reg), (SELECT, RETURN, 0), (BACK, RETURN, 0)], action,
                   up=-1 if i else 0, down=1 if i < n - 1 else 0)
        children.append(m.ref(10, top + step * i, 220, 26, 'setting',
                              id_patch(m, 'ITEM', label) + id_patch(m, 'VALUE', value, ('reg', reg, 1)), s))
        registers.append((reg, 0xc0 | count, var))
    m.page(number, m.container(0, 0, 240, 320, children, 'BG'), registers, n, 'OK', 'BACK')


def text_id(m, element, key):
    i = m.text(key)
    return [(element, 4, [i >> 8, i & 255])]


def text_base(m, element, key, first):
    """The id of a group of texts whose first key is numbered first, for a register's part."""
    i = m.text(key) - first
    return [(element, 4, [i >> 8, i & 255])]


def arrows(i, n):
    """Up and down steps of segment i of n."""
    return dict(up=-1 if i else 0, down=1 if i < n - 1 else 0)


def pitch(m, x, y, w, h, coloured=False, icons=False):
    """The formation on a pitch: markers in layout slots 1 to 11 (MatchScreen.drawNode places them
    from GameCanvas.computeFormationSlots), lit with the lineup's line colours in regs 10 to 20,
    and the style's icons (regs 30 to 32) in slots 30 to 32."""
    children = []
    for k in range(1, 12):
        patches = [('MARKER', 7, ('reg', 9 + k, 3))] if coloured else []
        children.append(m.ref(0, 0, 8, 8, 'marker%d' % k, patches))
    if icons:
        for k in range(3):
            children.append(m.ref(0, 0, 16, 12, 'icon%d' % k, text_id(m, 'SMALL_VALUE', 'ICON_0') + [('SMALL_VALUE', 6, ('reg', 30 + k, 1))]))
    return m.container(x, y, w, h, children, 'PITCH')


def team_subs(m):
    for k in range(1, 12):
        m.sub('marker%d' % k, [], m.leaf(0, 0, 8, 8, 'MARKER', k << 2))
    for k in range(3):
        m.sub('icon%d' % k, [], m.leaf(0, 0, 16, 12, 'SMALL_VALUE', 30 + k << 2))
    # a row of the lineup: the line colour, the player's name
    m.sub('row', [('HILITE', 1, [1]), ('SMALL', 8, [1])], m.container(0, 0, 132, 12, [
        m.leaf(0, 0, 132, 12, 'HILITE'), m.leaf(2, 2, 6, 8, 'LINE_COLOUR'), m.leaf(12, 1, 118, 11, 'SMALL')]))
    # a row of the squad: name and three counters
    m.sub('squad', [('HILITE', 1, [1]), ('SMALL', 8, [1])], m.container(0, 0, 232, 12, [
        m.leaf(0, 0, 232, 12, 'HILITE'), m.leaf(2, 1, 130, 11, 'SMALL'), m.leaf(136, 0, 30, 11, 'NUMBER', 2),
        m.leaf(168, 0, 30, 11, 'NUMBER2', 2), m.leaf(200, 0, 30, 11, 'NUMBER3', 2)]))
    m.sub('number', [], m.leaf(0, 0, 30, 14, 'NUMBER'))
    m.sub('label', [], m.leaf(0, 0, 40, 14, 'SMALL'))
    m.sub('name', [], m.leaf(0, 0, 150, 14, 'SMALL'))
    m.sub('shirt0', [], m.leaf(0, 0, 48, 28, 'SHIRT_HOME'))
    m.sub('shirt1', [], m.leaf(0, 0, 48, 28, 'SHIRT_AWAY'))
    # a team of the fixture page: the letter range or the team, stepped by left and right
    m.sub('pick', [('HILITE', 1, [1]), ('ITEM', 8, [1])], m.container(0, 0, 150, 22, [
        m.leaf(0, 0, 150, 22, 'HILITE'), m.leaf(0, 3, 150, 18, 'ITEM', 2)]))


def team_pages(m):
    """The friendly's pages: 9 the friendly menu, 15 the two teams, 16 the team menu, 1 the
    lineup, 19 formation and style, 20 substitutes, 24 team settings, 0 the squad; 5 the team
    menu during a match."""
    list_page(m, 9, 'FRIENDLY', [('CHOOSE_TEAMS', [(SELECT, GO_PLAIN, 15)], 2),
                                 ('QUICK_MATCH', [(SELECT, GO_PLAIN, 15)], 27),
                                 ('RANDOM_MATCH', [(SELECT, ACTION, 8)], 255)], right='BACK',
              back=[(BACK, GO_PLAIN, 2)])
    # page 15: regs 0 and 2 the letter range (page of the sorted list), 1 and 3 the team in it;
    # the lists are textLines 0 and 1 (ids 0x8000 and 0x8001), ranges at 13 + page (regs 17, 18)
    children = [title(m, 'FRIENDLY', 4)]
    for side in range(2):
        top = 28 + side * 134
        for row in range(2):
            seg = side * 2 + row
            reg = seg
            part = 17 + side if row == 0 else reg
            s = script([(RIGHT, NEXT, reg), (LEFT, PREVIOUS, reg), (SELECT, GO_PLAIN, 16), (BACK, GO_PLAIN, 9)], 29,
                       **arrows(seg, 4))
            children.append(m.ref(4, top + row * 26, 150, 22, 'pick',
                                  [('ITEM', 4, [0x80, side]), ('ITEM', 6, ('reg', part, 1))], s))
        children.append(m.ref(170, top, 48, 28, 'shirt%d' % side))
        children.append(m.ref(164, top + 34, 40, 14, 'label', text_id(m, 'SMALL', 'RATING')))
        children.append(m.ref(204, top + 34, 30, 14, 'number', [('NUMBER', 6, ('reg', 10 + side, 4))]))
    children.append(m.ref(0, 140, 240, 20, 'plain', text_id(m, 'TITLE', 'VS')))
    m.page(15, m.container(0, 0, 240, 320, children, 'BG'), [(0, 0x84, 0), (2, 0x84, 0)], 4, 'OK', 'BACK')
    list_page(m, 16, 'TEAM', [('KICK_OFF', [], 70), ('LINEUP', [(SELECT, GO_PLAIN, 1)], 255),
                              ('FORMATION_STYLE', [(SELECT, GO_PLAIN, 19)], 255),
                              ('SUBSTITUTES', [(SELECT, GO_PLAIN, 20)], 255),
                              ('TEAM_SETTINGS', [(SELECT, GO_PLAIN, 24)], 255),
                              ('SQUAD', [(SELECT, GO_PLAIN, 0)], 255)], top=50, step=30, right='BACK',
              back=[(BACK, GO_PLAIN, 15)])
    # page 5: the team menu during a match; action 4 goes back into it
    list_page(m, 5, 'TEAM', [('RESUME', [(SELECT, ACTION, 4)], 255), ('LINEUP', [(SELECT, GO_PLAIN, 1)], 255),
                             ('FORMATION_STYLE', [(SELECT, GO_PLAIN, 19)], 255),
                             ('TEAM_SETTINGS', [(SELECT, GO_PLAIN, 24)], 255)], right='BACK',
              back=[(BACK, ACTION, 4)])
    # page 1: the lineup; fire on two rows swaps them (codes 5 to 24), reg 9 the first pick
    children = [title(m, 'LINEUP', 4)]
    for i in range(20):
        s = script([(BACK, RETURN_PLAIN, 0)], 5 + i, **arrows(i, 20))
        children.append(m.ref(4, 26 + 12 * i + (4 if i > 10 else 0), 132, 12, 'row',
                              [('SMALL', 4, [0x80, 0]), ('SMALL', 6, [i]), ('LINE_COLOUR', 7, ('reg', 10 + i, 3))], s))
    children.append(pitch(m, 140, 40, 96, 60, coloured=True))
    m.page(1, m.container(0, 0, 240, 320, children, 'BG'), [(9, 0, 255)], 20, 'OK', 'BACK')
    # page 19: formation (reg 2, vars[202]) and style (reg 1, vars[203]), codes 32 and 31
    rows = [('FORMATION', 'FORMATION_0', 2, 202, 10, 32), ('STYLE', 'STYLE_0', 1, 203, 5, 31)]
    children = [title(m, 'FORMATION_STYLE')]
    registers = []
    for i, (label, value, reg, var, count, action) in enumerate(rows):
        s = script([(RIGHT, NEXT, reg), (LEFT, PREVIOUS, reg), (SELECT, RETURN, 0), (BACK, RETURN, 0)], action,
                   **arrows(i, 2))
        children.append(m.ref(10, 40 + 32 * i, 220, 26, 'setting', text_id(m, 'ITEM', label) +
                              text_id(m, 'VALUE', value) + [('VALUE', 6, ('reg', reg, 1))], s))
        registers.append((reg, 0xc0 | count, var))
    children.append(pitch(m, 24, 120, 192, 116, icons=True))
    m.page(19, m.container(0, 0, 240, 320, children, 'BG'), registers, 2, 'OK', 'BACK')
    setting_page(m, 24, 'TEAM_SETTINGS', [('PRESSING', 'LOW', 0, 5, 3, 255), ('TACKLING', 'LOW', 1, 6, 3, 255),
                                          ('TEMPO', 'LOW', 2, 7, 3, 255)])
    # page 20: the bench, slots 11 to 19 (loadSquad(true) fills textLines 0 from slot 1)
    children = [title(m, 'SUBSTITUTES')]
    for i in range(9):
        children.append(m.ref(0, 40 + 16 * i, 240, 14, 'plain', [('TITLE', 4, [0x80, 0]), ('TITLE', 6, [10 + i]),
                                                                  ('TITLE', 8, [0]), ('TITLE', 7, [1])]))
    children.append(m.ref(0, 0, 0, 0, 'plain', [('TITLE', 1, [0])], script([(SELECT, RETURN_PLAIN, 0), (BACK, RETURN_PLAIN, 0)])))
    m.page(20, m.container(0, 0, 240, 320, children, 'BG'), (), 0, 'OK', 'BACK')
    # page 0: the squad with its counters (regs 81, 101 and 121 + player)
    children = [title(m, 'SQUAD', 4)] + [m.ref(136 + 32 * c, 24, 30, 12, 'plain', text_id(m, 'TITLE', key) + [('TITLE', 7, [1])])
                                         for c, key in enumerate(('GOALS', 'GAMES', 'SHOTS'))]
    for i in range(20):
        s = script([(SELECT, RETURN_PLAIN, 0), (BACK, RETURN_PLAIN, 0)], 255, **arrows(i, 20))
        children.append(m.ref(4, 38 + 12 * i, 232, 12, 'squad', [('SMALL', 4, [0x80, 0]), ('SMALL', 6, [i])] +
                              [(n, 6, ('reg', 81 + 20 * c + i, 4)) for c, n in enumerate(('NUMBER', 'NUMBER2', 'NUMBER3'))], s))
    m.page(0, m.container(0, 0, 240, 320, children, 'BG'), (), 20, 'OK', 'BACK')


def tournament_pages(m):
    """The tournament's pages: 11 its menu, 10 continue or start anew, 12 a new team, 13 and 14
    the team pick (league and finals), 17 the tournament, 26 and 28 the next fixture, 22 the
    standings, 36 the knockout rounds, 18 the records, 27 the end."""
    list_page(m, 11, 'TOURNAMENT', [('LEAGUE', [], 62), ('FINALS', [], 61)],
              right='BACK', back=[(BACK, GO_PLAIN, 2)])
    list_page(m, 10, 'TOURNAMENT', [('CONTINUE', [(SELECT, GO_PLAIN, 17)], 67), ('RESTART', [(SELECT, GO, 17)], 65),
                                    ('NEW_TEAM', [(SELECT, GO_PLAIN, 12)], 66)], right='BACK', back=[(BACK, GO_PLAIN, 11)])
    # page 12: regs[0] is 1 in a league, so the conditional operand picks page 13, else 14
    choose = bytes([SELECT << 4 | GO_PLAIN | 0x80, 13, 0, 14])
    s = script([], 255)[:4] + bytes([len(choose) + 2]) + choose + bytes([BACK << 4 | GO_PLAIN, 10])
    m.page(12, m.container(0, 0, 240, 320, [title(m, 'TOURNAMENT'), m.ref(20, 120, 200, 26, 'item', text_id(m, 'ITEM', 'CHOOSE_TEAM'), s)], 'BG'),
           (), 1, 'OK', 'BACK')
    # page 13: the league's team pick from the sorted list (code 28); page 14: a finalist (code 64)
    children = [title(m, 'CHOOSE_TEAM', 4)]
    for row in range(2):
        part = 17 if row == 0 else 1
        s = script([(RIGHT, NEXT, row), (LEFT, PREVIOUS, row), (SELECT, GO, 17), (BACK, GO_PLAIN, 11)], 28, **arrows(row, 2))
        children.append(m.ref(4, 60 + row * 26, 150, 22, 'pick', [('ITEM', 4, [0x80, 0]), ('ITEM', 6, ('reg', part, 1))], s))
    children += [m.ref(170, 60, 48, 28, 'shirt0'), m.ref(164, 94, 40, 14, 'label', text_id(m, 'SMALL', 'RATING')),
                 m.ref(204, 94, 30, 14, 'number', [('NUMBER', 6, ('reg', 10, 4))])]
    m.page(13, m.container(0, 0, 240, 320, children, 'BG'), [(0, 0x84, 0)], 2, 'OK', 'BACK')
    s = script([(RIGHT, NEXT, 1), (LEFT, PREVIOUS, 1), (SELECT, GO, 17), (BACK, GO_PLAIN, 11)], 64)
    children = [title(m, 'CHOOSE_TEAM', 4), m.ref(4, 60, 150, 22, 'pick', [('ITEM', 4, [0, 222]), ('ITEM', 6, ('reg', 15, 1))], s),
                m.ref(170, 60, 48, 28, 'shirt0'), m.ref(164, 94, 40, 14, 'label', text_id(m, 'SMALL', 'RATING')),
                m.ref(204, 94, 30, 14, 'number', [('NUMBER', 6, ('reg', 10, 4))])]
    m.page(14, m.container(0, 0, 240, 320, children, 'BG'), [(1, 0xd0, 77)], 1, 'OK', 'BACK')
    # page 17: plays the rounds due; regs[6] the stage
    children = [title(m, 'TOURNAMENT'), m.ref(0, 36, 240, 20, 'plain', text_id(m, 'TITLE', 'STAGE_0') + [('TITLE', 6, ('reg', 6, 1)), ('TITLE', 8, [0])])]
    items = [('NEXT_MATCH', [(SELECT, GO_PLAIN, 26)], 255), ('STANDINGS', [], 39), ('SQUAD', [(SELECT, GO_PLAIN, 0)], 255),
             ('RECORDS', [(SELECT, GO_PLAIN, 18)], 255), ('MAIN_MENU', [(SELECT, GO_PLAIN, 2)], 255)]
    for i, (key, entries, action) in enumerate(items):
        s = script(entries + [(BACK, GO_PLAIN, 2)], action, **arrows(i, len(items)))
        children.append(m.ref(20, 80 + 32 * i, 200, 26, 'item', text_id(m, 'ITEM', key), s))
    m.page(17, m.container(0, 0, 240, 320, children, 'BG'), (), len(items), 'OK', 'BACK')
    # pages 26 and 28: the fixture (regs 15 and 16), its round (textLines[0][19]) or stage (regs 5)
    for page in (26, 28):
        children = [title(m, 'NEXT_MATCH', 4), m.ref(0, 28, 240, 20, 'plain', text_base(m, 'TITLE', 'PHASE_4', 4) + [('TITLE', 6, ('reg', 5, 1)), ('TITLE', 8, [0])])]
        for side in range(2):
            top = 60 + side * 90
            children += [m.ref(0, top, 160, 20, 'plain', [('TITLE', 4, [0, 222]), ('TITLE', 6, ('reg', 15 + side, 1)), ('TITLE', 8, [0])]),
                         m.ref(170, top, 48, 28, 'shirt%d' % side),
                         m.ref(40, top + 24, 40, 14, 'label', text_id(m, 'SMALL', 'RATING')),
                         m.ref(80, top + 24, 30, 14, 'number', [('NUMBER', 6, ('reg', 10 + side, 4))])]
        children.append(m.ref(0, 120, 240, 20, 'plain', text_id(m, 'TITLE', 'VS')))
        items = [('KICK_OFF', [], 70), ('TEAM', [(SELECT, GO_PLAIN, 16)], 255)]
        for i, (key, entries, action) in enumerate(items):
            s = script(entries + [(BACK, GO_PLAIN, 17)], action, **arrows(i, 2))
            children.append(m.ref(20, 210 + 32 * i, 200, 26, 'item', text_id(m, 'ITEM', key), s))
        m.page(page, m.container(0, 0, 240, 320, children, 'BG'), (), 2, 'OK', 'BACK')
    # page 22: a group's table; code 40 steps groups (left, right) and rows (up, down)
    children = [title(m, 'STANDINGS', 4), m.ref(0, 24, 240, 20, 'plain', text_id(m, 'TITLE', 'GROUP_0') + [('TITLE', 6, ('reg', 225, 1)), ('TITLE', 8, [0])])]
    columns = ((120, 162), (140, 12), (160, 13), (180, 14), (210, 11))
    children.append(m.ref(120, 48, 120, 14, 'name', text_id(m, 'SMALL', 'TABLE_HEADER')))
    for row in range(4):
        y = 66 + 20 * row
        children.append(m.ref(4, y, 18, 14, 'number', [('NUMBER', 6, ('reg', 34 + row, 4))]))
        children.append(m.ref(24, y, 96, 14, 'name', [('SMALL', 4, [0, 222]), ('SMALL', 6, ('reg', 230 + row, 1))]))
        for x, base in columns:
            reg = base + row if base == 162 else base + 6 * row
            children.append(m.ref(x, y, 20, 14, 'number', [('NUMBER', 6, ('reg', reg, 4))]))
    children.append(m.ref(0, 0, 0, 0, 'plain', [('TITLE', 1, [0])], script([(BACK, GO_PLAIN, 17), (SELECT, GO_PLAIN, 17)], 40)))
    m.page(22, m.container(0, 0, 240, 320, children, 'BG'), (), 0, 'OK', 'BACK')
    # page 36: the knockout rounds, match m shown while regs[53 + m] is set
    children = [title(m, 'KNOCKOUT', 4), m.ref(0, 28, 240, 20, 'plain', text_base(m, 'TITLE', 'PHASE_4', 4) + [('TITLE', 6, ('reg', 5, 1)), ('TITLE', 8, [0])])]
    for match in range(4):
        y = 60 + 40 * match
        for k in range(2):
            children.append(m.ref(-60 + 120 * k, y, 240, 14, 'plain', [('TITLE', 4, [0, 222]), ('TITLE', 6, ('reg', 230 + 2 * match + k, 1)),
                                                                   ('TITLE', 7, [1]), ('TITLE', 8, [0]), ('TITLE', 1, ('reg', 53 + match, 1))]))
    children.append(m.ref(0, 0, 0, 0, 'plain', [('TITLE', 1, [0])], script([(BACK, GO_PLAIN, 17), (SELECT, GO_PLAIN, 17)])))
    m.page(36, m.container(0, 0, 240, 320, children, 'BG'), (), 0, 'OK', 'BACK')
    # page 18: the records, each shown while regs[12 + k] is set; names in textLines[0][0..3]
    children = [title(m, 'RECORDS')]
    for k, (label, values) in enumerate((('RECORD_0', (0,)), ('RECORD_1', (2,)), ('RECORD_2', (5, 6)), ('RECORD_3', (9, 10)))):
        y = 50 + 56 * k
        show = ('reg', 12 + k, 1)
        children.append(m.ref(10, y, 150, 14, 'name', text_id(m, 'SMALL', label) + [('SMALL', 1, show)]))
        for j, reg in enumerate(values):
            children.append(m.ref(170 + 30 * j, y, 30, 14, 'number', [('NUMBER', 6, ('reg', reg, 4)), ('NUMBER', 1, show)]))
        children.append(m.ref(-100, y + 18, 240, 14, 'plain', [('TITLE', 4, [0x80, 0]), ('TITLE', 6, [k]), ('TITLE', 7, [1]),
                                                           ('TITLE', 8, [0]), ('TITLE', 1, show)]))
    children.append(m.ref(0, 0, 0, 0, 'plain', [('TITLE', 1, [0])], script([(BACK, RETURN_PLAIN, 0), (SELECT, RETURN_PLAIN, 0)])))
    m.page(18, m.container(0, 0, 240, 320, children, 'BG'), (), 0, 'OK', 'BACK')
    # page 27: the end, won (regs[0] 0) or out (1)
    children = [title(m, 'TOURNAMENT'), m.ref(0, 120, 240, 20, 'plain', text_id(m, 'TITLE', 'END_0') + [('TITLE', 6, ('reg', 0, 1))]),
                m.ref(0, 0, 0, 0, 'plain', [('TITLE', 1, [0])], script([(SELECT, GO_PLAIN, 2), (BACK, GO_PLAIN, 2)]))]
    m.page(27, m.container(0, 0, 240, 320, children, 'BG'), (), 0, 'OK', None)


def main_menu(ids):
    m = Menu(ids, 2)
    common(m)
    team_subs(m)
    team_pages(m)
    tournament_pages(m)
    items = [('FRIENDLY', [(SELECT, GO_PLAIN, 9)], 72), ('TOURNAMENT', [(SELECT, GO_PLAIN, 11)], 72),
             ('SETTINGS', [(SELECT, GO_PLAIN, 21)], 72),
             ('LANGUAGE_M', [(SELECT, GO_PLAIN, 8)], 72),
             ('ABOUT', [(SELECT, GO_PLAIN, 7)], 71)]
    exit_item = [('EXIT', [(SELECT, ACTION, 1)], 72)]
    list_page(m, 2, 'MAIN_MENU', items + exit_item, top=50, step=30)
    list_page(m, 3, 'MAIN_MENU', items + [('LINKS', [], 138)] + exit_item, top=50, step=30)
    setting_page(m, 21, 'SETTINGS', [('SOUND_M', 'OFF', 0, 0, 2, 33), ('MATCH_LENGTH', 'MIN3', 3, 3, 3, 255),
                                     ('DIFFICULTY', 'EASY', 4, 4, 3, 255)])
    list_page(m, 8, 'LANGUAGE_M', [('LANGUAGE_NAME_%d' % k, [(SELECT, STORE, k, 2), (SELECT, GO_PLAIN, 2)], 255)
                                   for k in range(len(LOCALES))], right='BACK')
    m.sub('body', [], m.leaf(0, 0, 220, 230, 'BODY'))
    # about: wrapped text scrolled by up and down, the version under it (code 71)
    body = m.ref(10, 44, 220, 230, 'body', [('BODY', 4, [m.text('ABOUT_TEXT') >> 8, m.text('ABOUT_TEXT') & 255])],
                 script([(SELECT, RETURN_PLAIN, 0), (BACK, RETURN_PLAIN, 0)], 71))
    m.page(7, m.container(0, 0, 240, 320, [title(m, 'ABOUT'), body], 'BG'), (), 0, 'OK', 'BACK')
    # links: the category in regs[11] (left and right step it), its first link (code 53) and
    # second (code 54); following one runs action 5
    follow = [(SELECT, ACTION, 5), (BACK, GO_PLAIN, 2)]
    category = m.ref(0, 60, 240, 20, 'plain', [('TITLE', 4, [0, m.text('LINK_CATEGORY_0')]), ('TITLE', 6, ('reg', 11, 1))])
    for page, codes in ((30, (53, 54)), (31, (54,)), (32, (53,)), (33, (53,))):
        children = [title(m, 'LINKS'), category]
        for i, code in enumerate(codes):
            key = 'NO_LINK' if page == 33 else ('OPEN_1' if code == 53 else 'OPEN_2')
            entries = [(BACK, GO_PLAIN, 2)] if page == 33 else follow
            s = script(entries, code, up=-1 if i else 0, down=1 if i < len(codes) - 1 else 0)
            children.append(m.ref(20, 120 + 34 * i, 200, 26, 'item', id_patch(m, 'ITEM', key), s))
        m.page(page, m.container(0, 0, 240, 320, children, 'BG'), (), len(codes), 'OK', 'BACK')
    return m.assemble()


def match_menu(ids):
    """The in-match menu: 0 pause (score and clock from textLines 16, 18 and 19), 4 a tip, 5 team
    changes. Action 0 resumes, 1 quits, 2 and 3 open the main menu's pages 24 and 5; going to
    page 5 first makes page 5 the one that the main menu's page 24 returns to."""
    m = Menu(ids, 0)
    common(m)
    children = [title(m, 'PAUSE')]
    for k, (x, part) in enumerate(((-70, 16), (0, 18), (70, 19))):
        children.append(m.ref(x, 36, 240, 20, 'plain', [('TITLE', 4, [0x80, 0]), ('TITLE', 6, [part]), ('TITLE', 8, [0])]))
    items = [('RESUME_M', [(SELECT, ACTION, 0)], 255), ('TEAM_M', [(SELECT, GO_PLAIN, 5)], 255), None,
             ('TIP', [(SELECT, GO_PLAIN, 4)], 255), ('QUIT', [(SELECT, ACTION, 1)], 255)]
    for i, item in enumerate(items):
        if item is None:
            s = script([(RIGHT, NEXT, 0), (LEFT, PREVIOUS, 0), (BACK, ACTION, 0)], 1, **arrows(i, 5))
            children.append(m.ref(10, 70 + 32 * i, 220, 26, 'setting', text_id(m, 'ITEM', 'SOUND') +
                                  text_id(m, 'VALUE', 'OFF') + [('VALUE', 6, ('reg', 0, 1))], s))
        else:
            key, entries, action = item
            s = script(entries + [(BACK, ACTION, 0)], action, **arrows(i, 5))
            children.append(m.ref(20, 70 + 32 * i, 200, 26, 'item', text_id(m, 'ITEM', key), s))
    m.page(0, m.container(0, 0, 240, 320, children, 'BG'), [(0, 0xc2, 0)], 5, 'OK', 'BACK')
    m.sub('body', [], m.leaf(0, 0, 220, 200, 'BODY'))
    body = m.ref(10, 60, 220, 200, 'body', text_id(m, 'BODY', 'TIP_0') + [('BODY', 6, ('reg', 0, 1))],
                 script([(SELECT, GO_PLAIN, 0), (BACK, GO_PLAIN, 0)]))
    m.page(4, m.container(0, 0, 240, 320, [title(m, 'TIP'), body], 'BG'), (), 0, 'OK', 'BACK')
    list_page(m, 5, 'TEAM_M', [('SUBSTITUTIONS', [(SELECT, ACTION, 3)], 255),
                               ('TEAM_SETTINGS_M', [(SELECT, GO_PLAIN, 5), (SELECT, ACTION, 2)], 255)],
              right='BACK', back=[(BACK, GO_PLAIN, 0)])
    return m.assemble()


def build(out):
    ids, strings = text_ids()
    # GameCanvas draws the in-match texts from id 326 on: the goal and result messages at 0-5,
    # the occasions (levelIndex) at 9-17
    assert ids['GOAL'] == 326 and ids['LOSE'] == 331 and ids['LEVEL_0'] == 335, (ids['GOAL'], ids['LEVEL_0'])
    # values shown through a register's part number need ids in a row
    for group in (('OFF', 'ON'), ('LOW', 'MEDIUM', 'HIGH'), tuple('FORMATION_%d' % i for i in range(10)),
                  tuple('STYLE_%d' % i for i in range(5)), tuple('ICON_%d' % i for i in range(4)), ('MIN3', 'MIN5', 'MIN7'), ('EASY', 'NORMAL', 'HARD'),
                  ('LINK_CATEGORY_0', 'LINK_CATEGORY_1', 'LINK_CATEGORY_2'), tuple('TIP_%d' % i for i in range(7)),
                  tuple('LEVEL_%d' % i for i in range(9)), tuple('STAGE_%d' % i for i in range(8)),
                  tuple('PHASE_%d' % i for i in range(4, 8)), tuple('GROUP_%d' % i for i in range(7)), ('END_0', 'END_1')):
        assert [ids[k] - ids[group[0]] for k in group] == list(range(len(group))), group
    build_texts(out, strings)
    for name, make in (('menu02.bin', start_menu), ('menu01.bin', main_menu), ('menu03.bin', match_menu)):
        with open(os.path.join(out, name), 'wb') as f:
            f.write(make(ids))
