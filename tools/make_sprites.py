#!/usr/bin/env python3
"""Writes the placeholder sprites src/main/resources/s<id>.bin in the format Sprite.load reads.

The art is blank on purpose: plain boxes in flat colours. Each sprite holds the sequences (actor
states) and steps the game reads, a body box (part 0, at the feet) on every frame of a fighter and
a hit box (part 1) on attack steps. Between them the sprites use every tile kind (outlined and
filled rectangles, palette images, an atlas cut from one stored PNG) and every palette and pixel
format that Sprite.load and Sprite.decodePixels read.

Run: python3 tools/make_sprites.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')

F_FRAMES, F_OFFSETS, F_KINDS = 0x1, 0x2, 0x4
F_PARTS, F_WIDE_PARTS = 0x100, 0x400
F_SEQS, F_WIDE_STEPS = 0x10000, 0x40000
F_PALETTES, F_IMAGE = 0x1000000, 0x20000000
ARGB4444, ARGB1555 = 17476, 21781
CLEAR = 0x00FF00FF  # the transparent palette entry: magenta with alpha 0, as Sprite keys it
RUNS, BYTE_RUNS, LITERAL_RUNS, NIBBLES, PAIRS, BITS, BYTES = 25840, 10225, 22258, 5632, 1024, 512, 22018


class Spr:
    def __init__(self, flags, color_format=None, pixel_format=None, palette=None):
        self.flags = flags | F_FRAMES | F_PARTS | F_SEQS
        self.color_format, self.pixel_format, self.palette = color_format, pixel_format, palette
        self.tiles = []    # (kind 0 image / 254 filled / 255 outlined, colour, w, h, pixels, atlas x, y)
        self.frames = []   # (parts [(tile, x, y, flip)], cells [(x, y, w, h)], box (x, y, w, h))
        self.seqs = []     # [(frame, ticks, dx, dy)]

    def rect(self, color, w, h, filled=True):
        self.tiles.append((254 if filled else 255, 0xFF000000 | color, w, h, None, 0, 0))
        return len(self.tiles) - 1

    def image(self, pixels, w, h, ax=0, ay=0):
        self.tiles.append((0, 0, w, h, pixels, ax, ay))
        return len(self.tiles) - 1

    def frame(self, parts, cells=(), box=None):
        if box is None:
            xs = [x for t, x, y in parts] + [x + self.tiles[t][2] for t, x, y in parts]
            ys = [y for t, x, y in parts] + [y + self.tiles[t][3] for t, x, y in parts]
            box = (min(xs), min(ys), max(xs) - min(xs), max(ys) - min(ys))
        self.frames.append(([(t, x, y, 0) for t, x, y in parts], list(cells), box))
        return len(self.frames) - 1

    def seq(self, steps, at=None):
        if at is not None:
            while len(self.seqs) < at:
                self.seqs.append(self.seqs[0] if self.seqs else None)
            assert len(self.seqs) == at, at
        self.seqs.append([s if len(s) == 4 else (s[0], s[1], 0, 0) for s in steps])

    def encode(self):
        f = self.flags
        out = bytearray(b'\0\0') + struct.pack('<I', f)
        out += struct.pack('<H', len(self.tiles))
        for kind, color, w, h, pixels, ax, ay in self.tiles:
            if f & F_KINDS:
                out.append(kind)
                if kind != 0:
                    out += struct.pack('<I', color)
            elif f & F_OFFSETS:
                out += bytes([ax, ay])
            out += bytes([w, h])
        parts = [p for fr in self.frames for p in fr[0]]
        out += struct.pack('<H', len(parts))
        for t, x, y, flip in parts:
            out.append(t & 0xFF)
            out += struct.pack('<hh', x, y) if f & F_WIDE_PARTS else struct.pack('<bb', x, y)
            out.append(((t >> 8) << 6) | flip)
        cells = [c for fr in self.frames for c in fr[1]]
        out += struct.pack('<H', len(cells))
        for x, y, w, h in cells:
            out += struct.pack('<bbBB', x, y, w, h)
        out += struct.pack('<H', len(self.frames))
        first = 0
        for fr in self.frames:
            out += bytes([len(fr[0]), 0]) + struct.pack('<H', first) + bytes([len(fr[1])])
            first += len(fr[0])
        for fr in self.frames:
            # with wide parts the box is their union and this one is unused
            out += struct.pack('<bbbb', *fr[2]) if not f & F_WIDE_PARTS else bytes(4)
        steps = [s for sq in self.seqs for s in sq]
        out += struct.pack('<H', len(steps))
        for frame, ticks, dx, dy in steps:
            attr = (frame >> 8) << 6
            if f & F_WIDE_STEPS:
                out += bytes([frame & 0xFF, ticks]) + struct.pack('<hh', dx, dy) + bytes([attr])
            else:
                out += bytes([frame & 0xFF, ticks]) + struct.pack('<bb', dx, dy) + bytes([attr])
        out += struct.pack('<H', len(self.seqs))
        first = 0
        for sq in self.seqs:
            out += bytes([len(sq), 0]) + struct.pack('<H', first)
            first += len(sq)
        if f & F_PALETTES:
            out += struct.pack('<HBB', self.color_format, len(self.palette), len(self.palette[0]) & 0xFF)
            for bank in self.palette:
                for argb in bank:
                    out += struct.pack('<H', pack_color(self.color_format, argb))
            out += struct.pack('<H', self.pixel_format)
            for kind, color, w, h, pixels, ax, ay in self.tiles:
                data = encode_pixels(self.pixel_format, pixels, len(self.palette[0])) if kind == 0 else b''
                out += struct.pack('<H', len(data)) + data
        if f & F_IMAGE:
            png, banks = self.atlas
            out += struct.pack('<H', len(png)) + png + bytes([len(banks), len(banks[0]) & 0xFF])
            for bank in banks:
                plte = b''.join(bytes([c >> 16 & 0xFF, c >> 8 & 0xFF, c & 0xFF]) for c in bank)
                trns = bytes([c >> 24 & 0xFF for c in bank])
                out += plte + struct.pack('>I', zlib.crc32(b'PLTE' + plte)) + trns + struct.pack('>I', zlib.crc32(b'tRNS' + trns))
        return bytes(out)


def pack_color(fmt, argb):
    a, r, g, b = argb >> 24 & 0xFF, argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF
    if fmt == ARGB4444:
        return (a >> 4) << 12 | (r >> 4) << 8 | (g >> 4) << 4 | b >> 4
    return (0x8000 if a else 0) | (r >> 3) << 10 | (g >> 3) << 5 | b >> 3


def encode_pixels(fmt, px, colors):
    out = bytearray()
    if fmt == RUNS:
        shift = max(1, (colors - 1).bit_length()) if colors > 1 else 0
        i = 0
        while i < len(px):
            run = 1
            while i + run < len(px) and px[i + run] == px[i] and run <= (255 >> shift):
                run += 1
            out.append((run - 1) << shift | px[i])
            i += run
    elif fmt == BYTE_RUNS:
        i = 0
        while i < len(px):
            run = 1
            while i + run < len(px) and px[i + run] == px[i] and run < 127:
                run += 1
            out += bytes([128 + run, px[i]]) if run > 1 else bytes([px[i]])
            i += run
    elif fmt == LITERAL_RUNS:
        i = 0
        while i < len(px):
            run = 1
            while i + run < len(px) and px[i + run] == px[i] and run < 127:
                run += 1
            if run > 2:
                out += bytes([run, px[i]])
                i += run
            else:
                lit = px[i:i + min(2, len(px) - i)]
                out += bytes([128 + len(lit)]) + bytes(lit)
                i += len(lit)
    elif fmt == NIBBLES:
        for i in range(0, len(px), 2):
            out.append(px[i] << 4 | (px[i + 1] if i + 1 < len(px) else 0))
    elif fmt == PAIRS:
        for i in range(0, len(px), 4):
            out.append(px[i] << 6 | px[i + 1] << 4 | px[i + 2] << 2 | px[i + 3])
    elif fmt == BITS:
        for i in range(0, len(px), 8):
            v = 0
            for k in range(8):
                v = v << 1 | px[i + k]
            out.append(v)
    elif fmt == BYTES:
        out += bytes(px)
    return bytes(out)


def png(w, h, rows, banks):
    """An 8-bit indexed PNG whose PLTE data starts at byte 41 and whose tRNS chunk follows it."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    pal = banks[0]
    plte = b''.join(bytes([c >> 16 & 0xFF, c >> 8 & 0xFF, c & 0xFF]) for c in pal)
    raw = b''.join(b'\0' + bytes(r) for r in rows)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', plte) + chunk(b'tRNS', bytes([c >> 24 for c in pal]))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def figure(w, h, skin, shirt, pants, sash=4):
    """Palette indices of a standing figure: head, shirt with a sash, legs; 0 is transparent."""
    px = []
    for y in range(h):
        for x in range(w):
            if y < h // 5:
                px.append(skin if w // 4 <= x < w - w // 4 else 0)
            elif y < h // 5 + 2 * h // 5:
                px.append(sash if y >= h // 5 + 2 * h // 5 - 3 else shirt)
            else:
                px.append(pants if (x < w // 2 - 1 or x > w // 2) else 0)
    return px


def fill(w, h, index):
    return [index] * (w * h)


# ---- fighters: a shared set of frames, then states built from them ----

def fighter(s, body, hurt, down, fist, w, h, reach, aura):
    """Frames of a fighter drawn with the given tiles; feet box (part 0), hit box (part 1)."""
    feet = (-w // 2, -10, w, 10)
    hit = (w // 2 - 6, -16, reach, 20)
    big = (-w // 2 - reach, -24, w + 2 * reach, 32)
    fr = {}
    fr['st'] = s.frame([(body, -w // 2, -h)], [feet])
    fr['st2'] = s.frame([(body, -w // 2, -h + 1)], [feet])
    fr['wa'] = s.frame([(body, -w // 2 - 2, -h)], [feet])
    fr['wb'] = s.frame([(body, -w // 2 + 2, -h + 1)], [feet])
    fr['wind'] = s.frame([(body, -w // 2 - 3, -h), (fist, -w // 2 - 10, -h * 2 // 3)], [feet])
    fr['hit'] = s.frame([(body, -w // 2 + 3, -h), (fist, w // 2 + 2, -h * 2 // 3)], [feet, hit])
    fr['big'] = s.frame([(body, -w // 2, -h), (aura, -w // 2 - 8, -h - 8)], [feet, big])
    fr['hurt'] = s.frame([(hurt, -w // 2, -h)], [feet])
    fr['down'] = s.frame([(down, -h // 2, -14)], [feet])
    fr['aura'] = s.frame([(aura, -w // 2 - 8, -h - 8)])
    return fr


def grunt_states(s, fr, shots):
    """States 0..16 of an enemy; shots maps extra states to their steps."""
    st, st2, wa, wb, wind, hit, hurt, down = (fr[k] for k in ('st', 'st2', 'wa', 'wb', 'wind', 'hit', 'hurt', 'down'))
    s.seq([(st, 4), (st2, 4), (st, 4), (st2, 4)])                         # 0 idle
    s.seq([(st2, 3), (wind, 3), (st2, 3), (st, 3)])                       # 1 taunt
    s.seq([(wa, 2), (st, 2), (wb, 2), (st, 2)])                           # 2 walk
    s.seq([(wa, 2), (wb, 2), (wa, 2), (wb, 2)])                           # 3 run
    s.seq([(wa, 2), (wb, 2), (wa, 2), (wb, 2)])                           # 4 hurt walk / runner exit
    s.seq([(hurt, 2), (hurt, 2), (st, 2)])                                # 5 flinch
    for _ in range(3):
        s.seq([(hurt, 3), (hurt, 3)])                                     # 6, 7, 8 in the air
    s.seq([(down, 2), (down, 2), (down, 2)])                              # 9 landed
    s.seq([(down, 2), (hurt, 2), (st, 2)])                                # 10 getting up
    s.seq([(hurt, 3), (down, 3), (down, 3), (down, 3)])                   # 11 dying
    s.seq([(down, 2), (down, 2)])                                         # 12 dead, blinking
    s.seq([(wind, 2), (wind, 1), (hit, 1), (st, 2)])                      # 13 jab
    s.seq([(wind, 2), (hit, 1), (st, 2), (st, 2, 6, 0)])                  # 14 kick, steps forward
    s.seq([(wind, 3), (wind, 2), (hit, 1), (st, 2), (st, 2)])             # 15 long attack
    s.seq([(wa, 2), (wb, 2), (hit, 1), (wa, 2), (st, 2)])                 # 16 rush
    for state in sorted(shots):
        s.seq(shots[state], at=state)


def overlay(s, tile, steps, size, x=0, y=0):
    """A sequence of rings that grow with each step, for sequences drawn over an actor."""
    frames = []
    for i in range(steps):
        grow = i % 6
        frames.append(s.frame([(tile, x - size // 2 - grow, y - size - grow)]))
    s.seq([(f, 1) for f in frames])


def simple(s, color, states, w=24, h=24, cells=True, ticks=2):
    """One box per state, with the body box at its feet when cells is set."""
    t = s.rect(color, w, h)
    o = s.rect(0xFFFFFF, w, h, False)
    for i in range(states):
        f = s.frame([(t, -w // 2, -h), (o, -w // 2, -h)], [(-w // 2, -10, w, 10)] if cells else [])
        s.seq([(f, ticks), (f, ticks)])


SPRITES = {}


def player():
    pal = [[CLEAR, 0xFFF0C090, 0xFF3366CC, 0xFF334455, 0xFF008888, 0xFFFFFFFF, 0xFFAA2222, 0xFF222222]]
    s = Spr(F_KINDS | F_PALETTES, ARGB4444, RUNS, pal)
    body = s.image(figure(24, 48, 1, 2, 3), 24, 48)
    hurt = s.image(figure(24, 48, 1, 6, 3), 24, 48)
    down = s.image(fill(48, 14, 2), 48, 14)
    fist = s.rect(0xF0C090, 10, 8)
    aura = s.rect(0x80E0FF, 40, 62, False)
    bolt = s.rect(0x80E0FF, 14, 6)
    spike = s.rect(0xE0F0FF, 32, 40)
    fr = fighter(s, body, hurt, down, fist, 24, 48, 34, aura)
    st, st2, wa, wb, wind, hit, big, hurtf, downf, auraf = (fr[k] for k in ('st', 'st2', 'wa', 'wb', 'wind', 'hit', 'big', 'hurt', 'down', 'aura'))
    cast = s.frame([(body, -12, -48), (bolt, 12, -30)], [(-12, -10, 24, 10), (8, -20, 14, 20)])
    boltf = s.frame([(bolt, -7, -14)], [(-8, 0, 16, 24)])
    spikef = s.frame([(spike, -16, -40)], [(-16, -10, 32, 14)])
    spike0 = s.frame([(spike, -8, -20)])
    filler = [(st, 4)]
    s.seq([(st, 4), (st2, 4), (st, 4), (st2, 4)])                         # 0 idle
    s.seq([(st2, 3), (wind, 3), (st2, 3), (st, 3)])                       # 1 fidget
    s.seq([(wa, 2), (st, 2), (wb, 2), (st, 2)])                           # 2 walk
    s.seq([(wa, 2), (wb, 2), (wa, 2), (wb, 2)])                           # 3 dash
    s.seq([(hurtf, 2), (hurtf, 2), (st, 2)])                              # 4 hit
    s.seq([(hurtf, 2), (downf, 3), (downf, 3), (downf, 3)])               # 5 knocked down
    s.seq([(hurtf, 3), (hurtf, 3), (downf, 3), (downf, 3), (downf, 3), (downf, 6)])  # 6 falls
    s.seq([(downf, 2), (hurtf, 2), (st, 2)])                              # 7 gets up
    s.seq([(wind, 3), (st2, 3), (wind, 3), (st2, 3), (wind, 3), (st, 3)])  # 8 stage clear
    for _ in range(4):
        s.seq([(wind, 1), (hit, 2), (hit, 1), (st, 2)])                   # 9..12 swings
    s.seq([(wind, 2), (hit, 2), (hit, 2), (st, 2)])                       # 13 launcher
    s.seq([(wa, 2), (wb, 2), (wa, 2), (wb, 2), (wa, 2)])                  # 14 dodge
    for _ in range(3):
        s.seq([(wind, 1), (hit, 2), (st, 1)])                             # 15..17 finisher
    s.seq([(wind, 2)] * 3 + [(big, 2)] * 9)                               # 18 finisher blow
    s.seq([(wind, 1), (hit, 2), (hit, 1), (st, 2)])                       # 19 follow-up
    s.seq([(wind, 2), (wind, 2), (wind, 2), (cast, 2)] + [(st, 2)] * 5, at=23)  # 23 bolts
    s.seq([(wind, 2)] * 11 + [(big, 2)] * 4)                              # 24 slam
    s.seq([(wa, 2), (wb, 2), (wa, 2)], at=26)                             # 26 slam dash
    s.seq([(wind, 3), (wind, 3)] + [(big, 3)] * 5 + [(st, 3)], at=30)     # 30 special
    s.seq([(auraf, 2)] * 6, at=33)                                        # 33 finisher aura
    # 35..55: the boss's transformed form, drawn with this sprite
    s.seq([(st, 4), (st2, 4), (st, 4), (st2, 4)], at=35)                  # 35 idle
    s.seq([(st2, 3), (wind, 3), (st2, 3), (st, 3)])                       # 36
    s.seq([(wa, 2), (st, 2), (wb, 2), (st, 2)])                           # 37 walk
    s.seq([(wa, 2), (wb, 2), (wa, 2), (wb, 2)])                           # 38 run
    s.seq(filler)                                                         # 39
    s.seq([(hurtf, 2)] * 3)                                               # 40 flinch
    for _ in range(3):
        s.seq([(hurtf, 3), (hurtf, 3)])                                   # 41..43 in the air
    s.seq([(downf, 2)] * 3)                                               # 44 landed
    s.seq([(downf, 2), (hurtf, 2), (st, 2)])                              # 45 getting up
    s.seq([(hurtf, 2), (downf, 2), (downf, 2), (downf, 2)])               # 46 dying
    s.seq([(downf, 2), (downf, 2)])                                       # 47 dead
    for _ in range(5):
        s.seq([(wind, 2), (hit, 1), (hit, 1), (st, 2), (st, 2)])          # 48..52 attacks
    s.seq([(wind, 2)] * 3 + [(big, 2), (st, 2), (st, 2)])                 # 53 flash attack
    s.seq([(auraf, 3), (big, 3)] * 3)                                     # 54 transforms
    s.seq([(auraf, 3), (st, 3)] * 3)                                      # 55 transforms back
    s.seq([(hurtf, 3), (hurtf, 3)])                                       # 56 caught in a pit
    s.seq(filler)                                                         # 57
    s.seq([(auraf, 2)] * 12)                                              # 58 finisher glow
    s.seq([(wind, 3)] * 6)                                                # 59 special charge
    s.seq([(boltf, 2)] * 4)                                               # 60 bolt
    s.seq([(st, 2), (st2, 2)] * 4)                                        # 61 level up
    s.seq([(spike0, 2), (spike0, 2), (spikef, 2), (spike0, 2), (spike0, 2), (spike0, 2)])  # 62 strike
    return s


def grunt(color, hurt_color, fmt_pal=None):
    s = Spr(F_KINDS)
    body = s.rect(color, 22, 44)
    hurt = s.rect(hurt_color, 22, 44)
    down = s.rect(color, 44, 12)
    fist = s.rect(0xE0E0E0, 10, 8)
    aura = s.rect(0xFFFFFF, 38, 60, False)
    shot = s.rect(0xFFE040, 10, 6)
    zap = s.rect(0x80FFFF, 12, 40)
    crawl = s.rect(0x60C040, 16, 10)
    fr = fighter(s, body, hurt, down, fist, 22, 44, 30, aura)
    shotf = s.frame([(shot, -5, -30)], [(-6, 0, 12, 20)])
    zapf = s.frame([(zap, -6, -40)], [(-10, 0, 20, 20)])
    crawlf = s.frame([(crawl, -8, -10)], [(-8, 0, 16, 20)])
    bitef = s.frame([(crawl, -8, -14)], [(-8, 0, 16, 20), (-12, 0, 24, 20)])
    grunt_states(s, fr, {
        17: [(shotf, 2), (shotf, 2)],                                     # 17 shot (type 145)
        18: [(crawlf, 2)] * 3,                                            # 18 crawler comes out
        19: [(crawlf, 2), (crawlf, 2)],                                   # 19 crawler runs (154)
        20: [(crawlf, 2), (bitef, 1), (crawlf, 2), (crawlf, 2)],          # 20 crawler bites
        21: [(fr['st'], 4)],
        22: [(zapf, 2)] * 6,                                              # 22 bolt (type 151)
    })
    return s


def grunt_images():
    """Type 11: the same states, drawn from 4-bit images with ARGB1555 palettes."""
    pal = [[CLEAR, 0xFFE0B080, 0xFF40A040, 0xFF204020, 0xFF008888, 0xFFF8F8F8, 0xFFC03030, 0xFF101010,
            0xFF606060, 0xFF808080, 0xFFA0A0A0, 0xFFC0C0C0, 0xFFE0E0E0, 0xFF204080, 0xFF402080, 0xFF802040]]
    s = Spr(F_KINDS | F_PALETTES, ARGB1555, NIBBLES, pal)
    body = s.image(figure(22, 44, 1, 2, 3), 22, 44)
    hurt = s.image(figure(22, 44, 1, 6, 3), 22, 44)
    down = s.image(fill(44, 12, 2), 44, 12)
    fist = s.rect(0xE0E0E0, 10, 8)
    aura = s.rect(0xFFFFFF, 38, 60, False)
    zap = s.image(fill(12, 40, 13), 12, 40)
    crawl = s.rect(0x60C040, 16, 10)
    fr = fighter(s, body, hurt, down, fist, 22, 44, 30, aura)
    zapf = s.frame([(zap, -6, -40)], [(-10, 0, 20, 20)])
    crawlf = s.frame([(crawl, -8, -10)], [(-8, 0, 16, 20)])
    bitef = s.frame([(crawl, -8, -14)], [(-8, 0, 16, 20), (-12, 0, 24, 20)])
    grunt_states(s, fr, {
        17: [(fr['st'], 4)],
        18: [(crawlf, 2)] * 3,
        19: [(crawlf, 2), (crawlf, 2)],
        20: [(crawlf, 2), (bitef, 1), (crawlf, 2), (crawlf, 2)],
        21: [(fr['st'], 4)],
        22: [(zapf, 2)] * 6,
    })
    return s


def brute():
    """Type 12 from 2-bit images."""
    pal = [[CLEAR, 0xFFC08060, 0xFF805020, 0xFF302010]]
    s = Spr(F_KINDS | F_PALETTES, ARGB4444, PAIRS, pal)
    body = s.image(figure(32, 56, 1, 2, 3, sash=3), 32, 56)
    hurt = s.image(figure(32, 56, 2, 1, 3, sash=3), 32, 56)
    down = s.image(fill(56, 16, 2), 56, 16)
    fist = s.rect(0xC08060, 14, 12)
    aura = s.rect(0xFF8040, 48, 72, False)
    shot = s.rect(0xFF6020, 14, 8)
    fr = fighter(s, body, hurt, down, fist, 32, 56, 36, aura)
    st, wind, hit, big = fr['st'], fr['wind'], fr['hit'], fr['big']
    shotf = s.frame([(shot, -7, -34)], [(-8, 0, 16, 20)])
    grunt_states(s, fr, {})
    # 15 grab, 16 throws a shot, 17 teleports (frame 4 needs two ticks)
    s.seqs[15] = [(wind, 3, 0, 0), (wind, 2, 0, 0), (wind, 2, 0, 0), (hit, 2, 0, 0), (st, 2, 0, 0)]
    s.seqs[16] = [(wind, 3, 0, 0), (wind, 2, 0, 0), (hit, 1, 0, 0), (st, 2, 0, 0)]
    s.seq([(big, 2), (big, 2), (fr['aura'], 2), (fr['aura'], 2), (fr['aura'], 2), (st, 2)])  # 17
    s.seq([(st, 4)])                                                      # 18
    s.seq([(shotf, 2), (shotf, 2)])                                       # 19 shot (type 145)
    return s


def boss():
    """Type 13: 16-bit parts (box = union of parts), 7-byte steps, byte-run images."""
    pal = [[CLEAR, 0xFFE0C0A0, 0xFF802080, 0xFF301030, 0xFF008888, 0xFFFFFFFF, 0xFFFF4040, 0xFF000000]]
    s = Spr(F_KINDS | F_WIDE_PARTS | F_WIDE_STEPS | F_PALETTES, ARGB4444, BYTE_RUNS, pal)
    body = s.image(figure(28, 60, 1, 2, 3), 28, 60)
    hurt = s.image(figure(28, 60, 1, 6, 3), 28, 60)
    down = s.image(fill(60, 14, 2), 60, 14)
    fist = s.rect(0xE0C0A0, 12, 10)
    aura = s.rect(0xFF40FF, 44, 76, False)
    strike = s.rect(0xFF80FF, 24, 60)
    fr = fighter(s, body, hurt, down, fist, 28, 60, 40, aura)
    st, st2, wa, wb, wind, hit, big, hurtf, downf, auraf = (fr[k] for k in ('st', 'st2', 'wa', 'wb', 'wind', 'hit', 'big', 'hurt', 'down', 'aura'))
    strike0 = s.frame([(strike, -4, -20)])
    strikef = s.frame([(strike, -12, -60)], [(-12, -10, 24, 12), (-16, -14, 32, 20)])
    s.seq([(st, 4), (st2, 4), (st, 4), (st2, 4)])                         # 0 idle
    s.seq([(st2, 3), (wind, 3), (st2, 3), (st, 3)])                       # 1 taunt
    s.seq([(st, 4)])                                                      # 2
    s.seq([(wa, 2), (wb, 2), (wa, 2), (wb, 2)])                           # 3 walk
    s.seq([(st, 4)])                                                      # 4
    s.seq([(hurtf, 2), (hurtf, 2), (st, 2)])                              # 5 flinch
    for _ in range(3):
        s.seq([(hurtf, 3), (hurtf, 3)])                                   # 6..8 in the air
    s.seq([(downf, 2)] * 3)                                               # 9 landed
    s.seq([(downf, 2), (hurtf, 2), (st, 2)])                              # 10 getting up
    s.seq([(hurtf, 3), (downf, 3), (downf, 3), (downf, 3)])               # 11 dying
    s.seq([(downf, 2), (downf, 2)])                                       # 12 dead
    s.seq([(wind, 2), (hit, 1), (st, 2), (st, 2)])                        # 13 attack
    s.seq([(wind, 2), (wind, 1), (hit, 1), (st, 2)])                      # 14 attack
    s.seq([(wind, 3), (hit, 1), (hit, 1), (st, 2, 8, 0), (st, 2, 8, 0)])  # 15 lunge
    s.seq([(auraf, 3), (big, 3)] * 3)                                     # 16 splits
    s.seq([(wind, 1)] * 24 + [(auraf, 1)] * 10)                           # 17 strikes fall (24..33)
    s.seq([(strike0, 2), (strike0, 2), (strikef, 1), (strikef, 1), (strike0, 2)])  # 18 a strike (144)
    s.seq([(st, 4)])                                                      # 19
    s.seq([(st, 4)])                                                      # 20
    s.seq([(auraf, 3), (big, 3)] * 3)                                     # 21 transforms
    s.seq([(st, 4)])                                                      # 22
    s.seq([(wind, 1)] * 26 + [(big, 1)] * 3 + [(auraf, 1)] * 7)           # 23 super (26..35)
    s.seq([(wind, 2), (st, 2), (st2, 2), (st, 2)])                        # 24 recovers
    return s


def sorcerer():
    """Type 14 and its orbs and pit: literal-run images, ARGB1555; tiles 45..49 are halos."""
    pal = [[CLEAR, 0xFFE0C0A0, 0xFF2040C0, 0xFF101840, 0xFF008888, 0xFFF8F8F8, 0xFFC03030, 0xFF80C0FF]]
    s = Spr(F_KINDS | F_PALETTES, ARGB1555, LITERAL_RUNS, pal)
    body = s.image(figure(24, 52, 1, 2, 3), 24, 52)
    hurt = s.image(figure(24, 52, 1, 6, 3), 24, 52)
    down = s.image(fill(52, 14, 2), 52, 14)
    fist = s.rect(0x80C0FF, 12, 10)
    aura = s.rect(0x80C0FF, 40, 68, False)
    orb = s.rect(0x80C0FF, 12, 12)
    pit = s.rect(0x201030, 48, 14)
    while len(s.tiles) < 45:
        s.rect(0x000000, 1, 1)
    halos = []
    for i in range(5):
        ring = [4 if 2 <= x <= 9 and 2 <= y <= 9 else 7 if (x + y + i) % 3 else 0 for y in range(12) for x in range(12)]
        halos.append(s.image(ring, 12, 12))
    fr = fighter(s, body, hurt, down, fist, 24, 52, 30, aura)
    st, wind, hit, big, auraf = fr['st'], fr['wind'], fr['hit'], fr['big'], fr['aura']
    orbf = s.frame([(orb, -6, -12)], [(-6, -8, 12, 10)])
    blastf = s.frame([(aura, -20, -40)], [(-6, -8, 12, 10), (-22, -16, 44, 24)])
    pitf = s.frame([(pit, -24, -7)], [(-24, -10, 48, 14)])
    halof = s.frame([(h, -6 + 8 * i, -30) for i, h in enumerate(halos)])
    grunt_states(s, fr, {})
    s.seqs[15] = [(wind, 3, 0, 0)] * 12                                   # 15 throws the orbs (2, 4, 5, 6)
    s.seqs[16] = [(auraf, 3, 0, 0), (big, 3, 0, 0)] * 3                   # 16 summons
    s.seq([(wind, 3)] * 7 + [(big, 3)] * 3 + [(st, 3)] * 2)               # 17 halo storm (7, 8, 9)
    s.seq([(wind, 2)] * 7 + [(wind, 1)] + [(st, 2)])                      # 18 opens a pit on frame 7
    s.seq([(orbf, 2)] * 3)                                                # 19 orb appears
    s.seq([(orbf, 2)] * 4)                                                # 20 orb circles
    s.seq([(orbf, 2)])                                                    # 21
    s.seq([(orbf, 2)] * 5)                                                # 22 orb flies
    s.seq([(blastf, 2)] * 4)                                              # 23 orb bursts
    s.seq([(orbf, 2), (orbf, 2)])                                         # 24 orb spent
    s.seq([(halof, 3)] * 6)                                               # 25 glow over 16
    s.seq([(halof, 3)] * 12)                                              # 26 glow over 17
    s.seq([(pitf, 2)] * 8)                                                # 27 pit opens
    s.seq([(pitf, 2)] * 4)                                                # 28 pit throws
    s.seq([(pitf, 2)] * 3)                                                # 29 pit closes
    return s


def scenery():
    """Types 21..25, 29: an atlas cut from one stored PNG (offsets, no tile kinds)."""
    pal = [0x00000000, 0xFF504030, 0xFF807060, 0xFF305030, 0xFF60A060, 0xFF606080, 0xFFA0A0C0, 0xFFC0A040,
           0xFF402020, 0xFFA04040, 0xFF203040, 0xFF4080C0, 0xFF000000, 0xFFFFFFFF, 0xFF808080, 0xFFE0E0E0]
    rows = [[0] * 64 for _ in range(64)]

    def paint(x0, y0, w, h, c):
        for y in range(y0, y0 + h):
            for x in range(x0, x0 + w):
                rows[y][x] = c
    paint(0, 0, 16, 40, 2)       # post
    paint(16, 0, 24, 24, 7)      # crate
    paint(40, 0, 24, 24, 9)      # barrel
    paint(16, 24, 48, 16, 11)    # sign
    paint(0, 40, 32, 24, 4)      # bush
    paint(32, 40, 32, 24, 6)     # bin
    s = Spr(F_OFFSETS | F_IMAGE)
    s.atlas = (png(64, 64, rows, [pal]), [pal])
    tiles = [s.image(None, w, h, x, y) for x, y, w, h in
             [(0, 0, 16, 40), (16, 0, 24, 24), (40, 0, 24, 24), (16, 24, 48, 16), (0, 40, 32, 24), (32, 40, 32, 24)]]
    looks = [[(0, -8, -80), (0, -8, -40)], [(1, -12, -24)], [(2, -12, -24)], [(3, -24, -60), (0, -8, -44)],
             [(4, -16, -24)], [(5, -16, -24)]]
    for look in looks:
        f = s.frame([(tiles[t], x, y) for t, x, y in look])
        s.seq([(f, 0)])
    return s


def icons():
    """Key hints over the player (type 17): 8-bit images."""
    pal = [[CLEAR, 0xFF202020, 0xFFFFFFFF, 0xFFFFD040]]
    s = Spr(F_KINDS | F_PALETTES, ARGB4444, BYTES, pal)
    key = s.image([1 if x in (0, 15) or y in (0, 15) else 3 if 5 <= x <= 10 and 5 <= y <= 10 else 2
                   for y in range(16) for x in range(16)], 16, 16)
    up = s.frame([(key, -8, -74)])
    down = s.frame([(key, -8, -70)])
    mark = s.frame([(key, -8, -16)])
    for state in range(30):
        s.seq([(mark, 2)] * 4 if state == 29 else [(up, 3), (down, 3), (up, 3), (down, 3)])
    return s


def pickups():
    """Type 27: 1-bit images on coloured boxes, one look per pickup kind."""
    pal = [[CLEAR, 0xFFFFFFFF]]
    s = Spr(F_KINDS | F_PALETTES, ARGB4444, BITS, pal)
    shine = s.image([1 if (x + y) % 7 == 0 else 0 for y in range(16) for x in range(16)], 16, 16)
    for color in (0xE04040, 0x4060E0, 0xE0C040, 0xFF2020, 0x2040FF, 0xFFE020, 0xC04080, 0xFFFF80):
        box = s.rect(color, 16, 16)
        f = s.frame([(box, -8, -16), (shine, -8, -16)], [(-8, -10, 16, 10)])
        s.seq([(f, 6), (f, 6)])
    return s


def rings(color, counts, size=40, screen=()):
    """Effect sprites: sequences of growing rings, one per entry of counts; the sequences listed
    in screen are drawn at the screen's top left, so their rings sit at its centre."""
    s = Spr(F_KINDS | (F_WIDE_PARTS if screen else 0))
    t = s.rect(color, size, size, False)
    for i, n in enumerate(counts):
        overlay(s, t, n, size, *((160, 120 + size // 2) if i in screen else (0, 0)))
    return s


def pieces(color, fire_cells):
    """Row trap pieces (types 18, 19): 0 rest, 1 fires, 2 rises, 3 sinks."""
    s = Spr(F_KINDS)
    t = s.rect(color, 20, 14)
    spike = s.rect(0xFFFFFF, 8, 30)
    rest = s.frame([(t, -10, -14)], [(-10, -10, 20, 10)])
    fire = s.frame([(t, -10, -14), (spike, -4, -40)], [(-10, -10, 20, 10), fire_cells])
    s.seq([(rest, 0)])
    s.seq([(rest, 2), (fire, 2), (fire, 2), (rest, 2)])
    s.seq([(rest, 2)] * 3)
    s.seq([(rest, 2)] * 3)
    return s


def build():
    SPRITES[30] = player()
    SPRITES[3] = sorcerer()
    SPRITES[4] = brute()
    SPRITES[5] = boss()
    for sid, color, hurt in ((17, 0xA06040, 0xE08060), (18, 0x6060C0, 0x9090F0), (19, 0x40A0A0, 0x80E0E0)):
        SPRITES[sid] = grunt(color, hurt)
    SPRITES[20] = grunt_images()
    SPRITES[21] = scenery()
    SPRITES[23] = icons()
    SPRITES[25] = pickups()
    trap = Spr(F_KINDS)
    simple(trap, 0x705030, 8, 28, 10)
    SPRITES[6] = trap
    # Barriers (types 16, 32): a fence across the street; its body box becomes wall tiles.
    barrier = Spr(F_KINDS)
    wood = barrier.rect(0x806040, 30, 126)
    cracked = barrier.rect(0xA08060, 30, 126)
    broken = barrier.rect(0x604830, 30, 20)
    body = (-15, -120, 30, 120)
    barrier.seq([(barrier.frame([(wood, -15, -126)], [body]), 0)])        # 0 whole
    barrier.seq([(barrier.frame([(cracked, -15, -126)], [body]), 2)] * 3)  # 1 hit
    barrier.seq([(barrier.frame([(broken, -15, -20)], [body]), 2)] * 4)   # 2 broken
    barrier.seq([(barrier.frame([(wood, -15, -50)], [(-15, -40, 30, 40)]), 0)])  # 3 a short fence
    SPRITES[7] = barrier
    SPRITES[9] = rings(0xFFC040, [34, 6, 8])
    SPRITES[10] = rings(0xFFFFFF, [4], 16)
    SPRITES[11] = rings(0x80FF80, [6], 30)
    SPRITES[12] = rings(0xFFFF40, [8], 50)
    SPRITES[13] = rings(0xFF6040, [4, 34, 36, 6], 24)
    SPRITES[14] = rings(0x40FFFF, [10, 1, 2], 60)
    SPRITES[15] = rings(0xFF4040, [4, 4, 4, 36], 30, screen=(3,))
    SPRITES[16] = rings(0xC080FF, [34, 36, 1, 6], 70)
    SPRITES[27] = rings(0xFFFFFF, [1, 3], 8)
    SPRITES[31] = pieces(0x808080, (-6, -14, 12, 18))
    SPRITES[33] = pieces(0xA08040, (-6, -14, 12, 18))
    wave = Spr(F_KINDS)
    small = wave.rect(0xC0C0C0, 30, 16)
    large = wave.rect(0xE0E0E0, 40, 24)
    for t, w, h in ((small, 30, 16), (large, 40, 24)):
        f = wave.frame([(t, -w // 2, -h)], [(-w // 2, -10, w, 10)])
        wave.seq([(f, 3), (f, 3)])
    burst = wave.frame([(large, -20, -24)])
    wave.seq([(burst, 2)] * 4)
    SPRITES[32] = wave


if __name__ == '__main__':
    build()
    for sid, s in sorted(SPRITES.items()):
        with open(os.path.join(OUT, 's%d.bin' % sid), 'wb') as f:
            f.write(s.encode())
