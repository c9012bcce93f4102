"""Generates the game's sound effects (WAV) and music (MIDI) from the plain data below.

WAVs are 8000 Hz, 8-bit unsigned mono PCM; MIDI files are format 0 with one track.
SoundPlayer opens: whistle1-3.wav, cheer1-3.wav, ole.wav, boo.wav, music.mid, win.mid,
lose.mid and t_win.mid.
"""
import math
import os
import random
import struct
import wave

RATE = 8000
TAU = 2 * math.pi


# ---------------------------------------------------------------- WAV

def write_wav(path, seconds, sample):
    """sample(t) gives a value in -1..1 for time t in seconds; it is called in time order."""
    n = int(seconds * RATE)
    data = bytes(128 + int(127 * max(-1.0, min(1.0, sample(i / RATE)))) for i in range(n))
    with wave.open(path, 'wb') as w:
        w.setnchannels(1)
        w.setsampwidth(1)
        w.setframerate(RATE)
        w.writeframes(data)


def envelope(t, length, attack=0.02, release=0.05):
    """1 inside the sound, with linear ramps at both ends; 0 outside 0..length."""
    if t < 0 or t > length:
        return 0.0
    return min(1.0, t / attack, (length - t) / release)


def whistle(blasts):
    """blasts: (start, length) pairs in seconds. A trilled tone near 2.7 kHz (the pea's rattle)."""
    def sample(t):
        env = sum(envelope(t - s, n) for s, n in blasts)
        trill = 0.65 + 0.35 * math.sin(TAU * 32 * t)
        return 0.8 * env * trill * math.sin(TAU * 2700 * t + 4 * math.sin(TAU * 32 * t))
    return sample


def crowd(length, seed, rise=0.4):
    """Band-limited noise (difference of two low-passes) swelling up and dying away.
    rise: the part of the length spent getting louder."""
    rnd = random.Random(seed)
    state = [0.0, 0.0]

    def sample(t):
        x = rnd.uniform(-1, 1)
        state[0] += 0.35 * (x - state[0])      # cuts the hiss
        state[1] += 0.04 * (x - state[1])      # the rumble, taken away below
        p = t / length
        env = p / rise if p < rise else (1 - p) / (1 - rise)
        flutter = 0.8 + 0.2 * math.sin(TAU * 5 * t + seed)
        return 1.8 * env * flutter * (state[0] - state[1])
    return sample


def voice(t, freq, phase_shift=0.0):
    """A buzzy sung-ish tone: a few harmonics with vibrato."""
    f = freq * (1 + 0.01 * math.sin(TAU * 5.5 * t))
    return sum(a * math.sin(TAU * f * k * t + phase_shift) for k, a in ((1, 0.5), (2, 0.3), (3, 0.15), (4, 0.05)))


def ole(t):
    """'O-' on G4, then a longer '-le' on C5."""
    first, second = 0.35, 0.55
    if t < first:
        return 0.8 * envelope(t, first, 0.04, 0.06) * voice(t, 392)
    return 0.8 * envelope(t - first, second, 0.03, 0.2) * voice(t, 523)


def boo(seed):
    rnd = random.Random(seed)
    length, f0, f1 = 1.0, 200.0, 110.0

    def sample(t):
        phase = TAU * (f0 * t + (f1 - f0) * t * t / (2 * length))   # pitch slides down f0 -> f1
        tone = sum(a * math.sin(k * phase) for k, a in ((1, 0.5), (2, 0.25), (3, 0.15)))
        return 0.8 * envelope(t, length, 0.08, 0.3) * (tone + 0.25 * rnd.uniform(-1, 1))
    return sample


# WAV name: (length in seconds, maker of the sample function); made fresh each build so that the
# noise and filter state start the same every time
WAVS = {
    'whistle1.wav': (0.4, lambda: whistle([(0.0, 0.4)])),
    'whistle2.wav': (0.55, lambda: whistle([(0.0, 0.2), (0.32, 0.22)])),
    'whistle3.wav': (1.4, lambda: whistle([(0.0, 0.2), (0.3, 0.2), (0.6, 0.8)])),
    'cheer1.wav': (0.6, lambda: crowd(0.6, 1)),
    'cheer2.wav': (0.9, lambda: crowd(0.9, 2, 0.3)),
    'cheer3.wav': (1.2, lambda: crowd(1.2, 3, 0.5)),
    'ole.wav': (0.9, lambda: ole),
    'boo.wav': (1.0, lambda: boo(4)),
}


# ---------------------------------------------------------------- MIDI

TICKS = 96            # ticks per quarter note; lengths below are in sixteenths (24 ticks)
NOTE_INDEX = {'C': 0, 'C#': 1, 'D': 2, 'D#': 3, 'E': 4, 'F': 5, 'F#': 6, 'G': 7, 'G#': 8,
              'A': 9, 'A#': 10, 'B': 11}


def note_number(name):
    """'C4' is middle C (60); 'R' is a rest (None)."""
    if name == 'R':
        return None
    return 12 * (int(name[-1]) + 1) + NOTE_INDEX[name[:-1]]


def varlen(n):
    out = [n & 0x7f]
    n >>= 7
    while n:
        out.insert(0, 0x80 | (n & 0x7f))
        n >>= 7
    return bytes(out)


def write_midi(path, tempo_bpm, program, notes):
    """notes: (note, length) pairs, note as in note_number, length in sixteenths."""
    track = varlen(0) + b'\xff\x51\x03' + struct.pack('>I', 60000000 // tempo_bpm)[1:]
    track += varlen(0) + bytes([0xc0, program])
    wait = 0
    for name, length in notes:
        n = note_number(name)
        ticks = length * TICKS // 4
        if n is None:
            wait += ticks
            continue
        track += varlen(wait) + bytes([0x90, n, 100])
        track += varlen(ticks) + bytes([0x80, n, 0])
        wait = 0
    track += varlen(wait) + b'\xff\x2f\x00'
    with open(path, 'wb') as f:
        f.write(b'MThd' + struct.pack('>IHHH', 6, 0, 1, TICKS))
        f.write(b'MTrk' + struct.pack('>I', len(track)) + track)


def tune(text):
    """'C5:2 E5:2 R:4' -> [('C5', 2), ('E5', 2), ('R', 4)]"""
    return [(n, int(l)) for n, l in (word.split(':') for word in text.split())]


# MIDI name: (tempo in beats a minute, General MIDI program, notes); one line a bar of 4/4
MIDIS = {
    'music.mid': (132, 80, tune('''
        C5:2 E5:2 G5:2 E5:2 C5:4 G4:4
        A4:2 C5:2 F5:2 A5:2 G5:8
        F5:2 E5:2 D5:2 E5:2 F5:4 D5:4
        E5:2 D5:2 C5:2 D5:2 E5:4 G4:4
        C5:2 E5:2 G5:2 C6:2 B5:4 G5:4
        A5:2 G5:2 F5:2 E5:2 D5:8
        F5:2 A5:2 G5:2 F5:2 E5:2 D5:2 C5:2 D5:2
        C5:8 G4:4 R:4
    ''')),
    'win.mid': (150, 56, tune('''
        C5:2 E5:2 G5:2 C6:2 E5:2 G5:2 C6:6 R:2
    ''')),
    'lose.mid': (90, 56, tune('''
        G4:4 F#4:4 F4:4 E4:12
    ''')),
    't_win.mid': (120, 56, tune('''
        G4:2 G4:2 G4:2 C5:6 R:2 G4:2
        C5:2 E5:2 G5:6 E5:2 G5:4
        A5:2 G5:2 F5:2 E5:2 D5:2 E5:2 F5:2 D5:2
        E5:2 E5:2 E5:2 G5:6 R:2 E5:2
        F5:2 A5:2 C6:6 A5:2 C6:4
        B5:2 A5:2 G5:2 F5:2 E5:2 D5:2 B4:2 D5:2
        C5:4 E5:4 G5:4 C6:4
        C6:16
    ''')),
}


def build(out):
    for name, (seconds, make) in WAVS.items():
        write_wav(os.path.join(out, name), seconds, make())
    for name, (tempo, program, notes) in MIDIS.items():
        write_midi(os.path.join(out, name), tempo, program, notes)
