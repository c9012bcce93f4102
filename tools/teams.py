"""Builds /teamdata.bin and /mshirt.png from src/main/data/teams.txt and surnames.txt, and gives
the team texts.

teamdata.bin, as MatchScreen reads it (all numbers little-endian):
  byte 0 the block ("country") count, 4; then one 16-bit offset per block header;
  the palette right after that table: 4 bytes per colour, 0xRRGGBB in the low 24 bits and the
  colour's clash class in byte 3;
  a block header: the team count (13), then one 16-bit offset per team;
  a team: bytes 0-18 its English name (ASCII, zero padded); kit 0 at 19-22 and kit 1 at 23-26
  (shorts colour, pattern << 6 | main shirt colour, second shirt colour, socks colour; pattern 0
  plain, 1 sleeves, 2 stripes); byte 27 setting 3 | formation << 4; byte 28 setting 1 | setting 2
  << 4; byte 29 the strength digit '0'-'9'; from byte 30 twenty players: position << 4 | name
  length (0 for 16), the name (ISO-8859-1), two 32-bit words of five 6-bit skills each, and the
  shirt number. Players 0-10 are the starting eleven in formation order, 11-19 the bench.

mshirt.png: a paletted shirt whose entries 1-5 the game sets to the team colours 0-4 (sleeves,
body stripe A, shorts, body stripe B, socks); 0 is transparent and 6 the black outline.

Usage: teams.build(out_dir); teams.texts(locale) gives {text id: string}.
"""
import os
import random
import string
import struct

import png

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'data')

# Defenders, midfielders and forwards of each formation (MatchScreen.formationLayout rows 1-10).
LINES = ((4, 4, 2), (4, 5, 1), (5, 4, 1), (3, 4, 3), (3, 5, 2), (4, 3, 3), (4, 5, 1), (4, 5, 1),
         (4, 4, 2), (5, 3, 2))
BENCH = 'GDDDMMMFF'
POSITIONS = 'GDMF'
INITIALS = 'ABCDEFGHIJKLMNOPRSTV'
NAME_CHARS = set(string.ascii_letters + ' \'-.ÄÖÜäöüß')
PATTERNS = {'+': 1, '=': 2}

# o outline, s sleeves, b body (stripes), h shorts, k socks, . transparent.
SHIRT = [
    '....ooooooo..ooooooo....',
    '...ossbbbbboobbbbbsso...',
    '..osssbbbbbbbbbbbbssso..',
    '.ossssbbbbbbbbbbbbsssso.',
    'ossssobbbbbbbbbbbbosssso',
    'oooooobbbbbbbbbbbboooooo',
] + ['.....obbbbbbbbbbbbo.....'] * 9 + [
    '.....oooooooooooooo.....',
] + ['.....ohhhhhhhhhhhho.....'] * 4 + [
    '.....ohhhhhoohhhhho.....',
    '.....oooooo..oooooo.....',
] + ['......okkko..okkko......'] * 5 + [
    '......ooooo..ooooo......',
]


def read():
    """Returns (colours, profiles, blocks): colours {name: (index, rgb, class)}, profiles
    {position: [10 offsets]}, blocks [(English, German, [team dicts])]."""
    colours, classes, profiles, blocks = {}, {}, {}, []
    with open(os.path.join(DATA, 'teams.txt'), encoding='utf-8') as f:
        for line in f:
            line = line.split('#')[0].strip()
            if not line:
                continue
            word, rest = line.split(None, 1)
            if word == 'colour':
                name, rgb, kind = rest.split()
                classes.setdefault(kind, len(classes))
                colours[name] = (len(colours), int(rgb, 16), classes[kind])
            elif word == 'profile':
                parts = rest.split()
                profiles[parts[0]] = [int(p) for p in parts[1:]]
            elif word == 'block':
                en, de = (s.strip() for s in rest.split('|'))
                blocks.append((en, de, []))
            else:
                cols = [s.strip() for s in line.split('|')]
                blocks[-1][2].append({'code': cols[0], 'index': int(cols[1]), 'en': cols[2], 'de': cols[3],
                                      'strength': int(cols[4]), 'formation': int(cols[5]),
                                      'settings': [int(c) for c in cols[6]], 'kits': cols[7:9], 'names': cols[9]})
    indices = sorted(t['index'] for b in blocks for t in b[2])
    if len(blocks) != 4 or any(len(b[2]) != 13 for b in blocks) or indices != list(range(52)):
        raise ValueError('teams.txt: want 4 blocks of 13 teams with game indices 0-51')
    for b in blocks:
        for t in b[2]:
            if len(t['en']) > 16 or len(t['de']) > 16 or len(t['code']) != 3:
                raise ValueError('teams.txt: %s: a name is too long' % t['code'])
    return colours, profiles, blocks


def read_surnames():
    lists = {}
    with open(os.path.join(DATA, 'surnames.txt'), encoding='utf-8') as f:
        for line in f:
            line = line.split('#')[0].strip()
            if line:
                key, names = line.split(':', 1)
                lists[key.strip()] = [n.strip() for n in names.split(',')]
    return lists


def kit_bytes(kit, colours):
    shirt, shorts, socks = kit.split()
    pattern, main, second = 0, shirt, shirt
    for mark, value in PATTERNS.items():
        if mark in shirt:
            pattern = value
            main, second = shirt.split(mark)
    return bytes([colours[shorts][0], pattern << 6 | colours[main][0], colours[second][0], colours[socks][0]])


def players(team, profiles, surnames):
    """The 20 player records of a team."""
    rng = random.Random('team ' + team['code'])
    defenders, midfielders, forwards = LINES[team['formation']]
    positions = 'G' + 'D' * defenders + 'M' * midfielders + 'F' * forwards + BENCH
    numbers = list(range(1, 12))
    bench = list(range(12, 24))
    rng.shuffle(bench)
    numbers += bench[:9]
    pool = list(surnames[team['names']])
    rng.shuffle(pool)
    used = set()
    out = b''
    for i, pos in enumerate(positions):
        while True:
            name = rng.choice(INITIALS) + '. ' + pool[i % len(pool)]
            if name not in used:
                break
        used.add(name)
        if len(name) > 16 or set(name) - NAME_CHARS:
            raise ValueError('%s: bad player name %r' % (team['code'], name))
        form = rng.randint(-4, 4) + (3 if i < 11 else 0)
        base = 20 + 3 * team['strength'] + form
        skills = [max(0, min(63, base + p + rng.randint(-5, 5))) for p in profiles[pos]]
        words = [sum(s << 6 * k for k, s in enumerate(skills[w:w + 5])) for w in (0, 5)]
        raw = name.encode('latin-1')
        out += bytes([POSITIONS.index(pos) << 4 | len(raw) & 15]) + raw + struct.pack('<II', *words)
        out += bytes([numbers[i]])
    return out


def team_block(team, colours, profiles, surnames):
    s1, s2, s3 = team['settings']
    out = team['en'].encode('ascii').ljust(19, b'\0')
    out += kit_bytes(team['kits'][0], colours) + kit_bytes(team['kits'][1], colours)
    out += bytes([s3 | team['formation'] << 4, s1 | s2 << 4, 48 + team['strength']])
    return out + players(team, profiles, surnames)


def teamdata():
    colours, profiles, blocks = read()
    surnames = read_surnames()
    palette = b''.join(struct.pack('<I', rgb | cls << 24)
                       for _, rgb, cls in sorted(colours.values()))
    start = 1 + 2 * len(blocks) + len(palette)
    headers, bodies = [], b''
    body_start = start + sum(1 + 2 * len(b[2]) for b in blocks)
    for _, _, teams in blocks:
        offsets = []
        for t in teams:
            offsets.append(body_start + len(bodies))
            bodies += team_block(t, colours, profiles, surnames)
        headers.append(bytes([len(teams)]) + b''.join(struct.pack('<H', o) for o in offsets))
    table, at = b'', start
    for h in headers:
        table += struct.pack('<H', at)
        at += len(h)
    out = bytes([len(blocks)]) + table + palette + b''.join(headers) + bodies
    if len(out) > 0xffff:
        raise ValueError('teamdata.bin is too big for 16-bit offsets')
    return out


def shirt_png():
    entries = {'.': 0, 's': 1, 'h': 3, 'k': 5, 'o': 6}
    rows = []
    for line in SHIRT:
        # Body stripes: 2 pixels wide, 1 at the edges, colour 3 (entry 4) at both edges.
        rows.append([(2 if (x - 5) // 2 % 2 else 4) if c == 'b' else entries[c] for x, c in enumerate(line)])
    palette = [(0, 0, 0), (200, 30, 30), (240, 240, 240), (240, 240, 240), (200, 30, 30), (200, 30, 30), (0, 0, 0)]
    return png.paletted(len(SHIRT[0]), len(SHIRT), rows, palette, transparent=0)[0]


def build(out):
    with open(os.path.join(out, 'teamdata.bin'), 'wb') as f:
        f.write(teamdata())
    with open(os.path.join(out, 'mshirt.png'), 'wb') as f:
        f.write(shirt_png())


def texts(locale):
    """Block names (13 + block), team names (222 + block * 13 + team) and short labels (274 + ...)."""
    _, _, blocks = read()
    lang = 'de' if locale == 'de' else 'en'
    out = {}
    for b, (en, de, teams) in enumerate(blocks):
        out[13 + b] = {'en': en, 'de': de}[lang]
        for t, team in enumerate(teams):
            out[222 + b * 13 + t] = team[lang]
            out[274 + b * 13 + t] = team['code']
    return out
