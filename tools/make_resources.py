"""Builds the MIDlet's resources from the readable sources in src/main/data into one folder.

Usage: python3 tools/make_resources.py OUT_DIR
Each module's build(out) writes its files into OUT_DIR; flen.txt then lists every file with its
length, one "name length" line each with CRLF ends, as ResourceIndex reads it.
"""
import os
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))

import fonts
import menus
import sounds
import teams


def main(out):
    os.makedirs(out, exist_ok=True)
    for module in (fonts, sounds, teams, menus):
        module.build(out)
    names = sorted(n for n in os.listdir(out) if n != 'flen.txt')
    with open(os.path.join(out, 'flen.txt'), 'wb') as f:
        for n in names:
            f.write(('/%s %d\r\n' % (n, os.path.getsize(os.path.join(out, n)))).encode('ascii'))


if __name__ == '__main__':
    main(sys.argv[1])
