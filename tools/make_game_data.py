#!/usr/bin/python3
"""Writes the game's data files src/main/assets/g0.dat .. g13.dat: plain placeholder content.

Run from anywhere: /usr/bin/python3 tools/make_game_data.py (needs Debian's python3-pil and
fonts-dejavu-core for the two fonts; the rest is the standard library).

One file per resource group: u32 BE length + an LZMA-alone blob (13-byte header with the real
size) of the container: u8 n, n x u32 BE end offset of each entry, then the entries.
Inside the entries everything is little-endian. Formats as GameCanvas and SpriteAtlas read them:
  sprite atlas  u32 flags; frames (1); composites (2); animations (4); palettes and pixels
                (ARGB8888, codec 11 runs) per frame (0x1000) or as one image (0x2000)
  text table    u16 count, count x (u16 length, UTF-8 bytes)
  level         0 actor records, 1 collision, 2 size, 3 unused, 4 tiles, 5 size, 6 flip bits,
                7 scripts
"""
import colorsys
import lzma
import math
import os
import struct

from PIL import Image, ImageDraw, ImageFont

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets')
FONT = '/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf'
CLEAR = 0x00FF00FF  # magenta: transparent
# glyph order of SpriteAtlas.charIndex: letters (any case) 31..56, digits 14..23
CHARS = (" !\"#$%&'*+,_./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ()-"
         "\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf"
         "\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00c2\u00cc\u00a9")


def write(group, entries):
    ends, pos = b'', 1 + 4 * len(entries)
    for e in entries:
        pos += len(e)
        ends += struct.pack('>I', pos)
    raw = bytes([len(entries)]) + ends + b''.join(entries)
    blob = bytearray(lzma.compress(raw, format=lzma.FORMAT_ALONE))
    blob[5:13] = struct.pack('<Q', len(raw))  # the game needs the real size
    with open(os.path.join(OUT, 'g%d.dat' % group), 'wb') as f:
        f.write(struct.pack('>I', len(blob)) + blob)


def runs(pixels, size):
    """Codec 11: one byte per run, (length - 1) << shift | palette index."""
    shift = (size - 1).bit_length()
    out, i = bytearray(), 0
    while i < len(pixels):
        n = 1
        while i + n < len(pixels) and pixels[i + n] == pixels[i] and n <= 255 >> shift:
            n += 1
        out.append((n - 1) << shift | pixels[i])
        i += n
    return bytes(out)


def atlas(frames, comps, anims, palettes, pixels, image=None):
    """frames [(w, h)], or [(x, y, w, h)] regions of image = (w, h, pixels), one per palette;
    comps [[(frame, dx, dy, attr)]]; anims [[(comp, dx, dy, value, flags)]]."""
    big = max(max(f[-2:]) for f in frames) > 255
    wide = any(not -128 <= v < 128 for c in comps for e in c for v in e[1:3])
    fl = 7 | (0x20 if big else 0) | (0x80 if wide else 0) | (0x2010 if image else 0x1000)
    b = bytearray(struct.pack('<IH', fl, len(frames)))
    for f in frames:
        if image:
            b += struct.pack('<HH', *f[:2])
        b += struct.pack('<HH' if big else '<BB', *f[-2:])
    b += struct.pack('<H', sum(map(len, comps)))
    for c in comps:
        for fr, dx, dy, attr in c:
            b += struct.pack('<BhhB' if wide else '<BbbB', fr, dx, dy, attr)
    b += struct.pack('<H', len(comps)) + bytes(len(c) for c in comps)
    b += struct.pack('<H', sum(map(len, anims)))
    for a in anims:
        for cell in a:
            b += struct.pack('<BbbBB', *cell)
    b += struct.pack('<H', len(anims)) + bytes(len(a) for a in anims)
    size = len(palettes[0])
    b += struct.pack('<BbB', 1, len(palettes), size)
    for p in palettes:
        b += struct.pack('<%dI' % size, *p)
    b.append(11)
    if image:
        data = runs(image[2], size)
        b += struct.pack('<HHI', image[0], image[1], len(data)) + data
    else:
        data = [runs(p, size) for p in pixels]
        b += b''.join(struct.pack('<I', len(d)) for d in data) + b''.join(data)
    return bytes(b)


def block(w, h, eye=False):
    """A solid box: 1 fill, 2 outline, 3 a light mark at the upper right (shows facing)."""
    px = [2 if x in (0, w - 1) or y in (0, h - 1) else 1 for y in range(h) for x in range(w)]
    if eye:
        for y in range(3, 6):
            for x in range(w - 6, w - 3):
                px[y * w + x] = 3
    return px


def shade(c, k):
    """Colour c moved a fraction k towards white (k > 0) or black (k < 0)."""
    ch = [c >> s & 255 for s in (16, 8, 0)]
    ch = [int(v + (255 - v) * k) if k > 0 else int(v * (1 + k)) for v in ch]
    return 0xFF000000 | ch[0] << 16 | ch[1] << 8 | ch[2]


def sheet(colour, ui, cells=None):
    """Group-1 sprite sheet: 8 frames, 64 one-frame composites, 256 two-cell animations
    (animation a shows composite a, or the two composites in cells), 4 palettes (1 is lighter:
    sheet 20 uses its red channel as alpha). ui sheets are centred, others stand on their anchor."""
    if ui:  # small, so that cursors and icons leave the menu text readable
        sizes = [(12, 12), (10, 10), (8, 8), (16, 8), (8, 16), (14, 14), (6, 6), (16, 16)]
    else:
        sizes = [(20, 32), (20, 30), (24, 24), (16, 16), (12, 12), (32, 12), (8, 8), (40, 40)]
    comps = []
    for c in range(64):
        w, h = sizes[c % 8]
        comps.append([(c % 8, -(w // 2), -(h // 2) if ui else -h, 0)])
    anims = []
    for a in range(256):
        c0, c1 = cells or (a % 64, a % 64)
        anims.append([(c0, 0, 0, 4, 0), (c1, 0, -1, 4, 0)])  # shown 4 frames each; bobs
    pals = [[CLEAR, shade(colour, k), shade(colour, -0.6), 0xFFFFFFFF] for k in (0, 0.5, -0.3, 0.25)]
    return atlas(sizes, comps, anims, pals, [block(w, h, i < 2 and not ui) for i, (w, h) in enumerate(sizes)])


def glyphs(size, baseline, chars, palettes):
    """Rasterises chars with a 1-pixel shadow; entry i = chars[i], frame 0 = no glyph."""
    font = ImageFont.truetype(FONT, size)
    frames, pixels, entries = [(1, 1)], [[0]], []
    for ch in chars:
        im = Image.new('L', (size * 2, size * 2))
        draw = ImageDraw.Draw(im)
        draw.fontmode = '1'
        draw.text((2, baseline + 4), ch, font=font, fill=255, anchor='ls')
        box = im.getbbox()
        if ch == ' ' or box is None:
            entries.append((0, 0, 0, 0))
            continue
        x0, y0, x1, y1 = box
        w, h = x1 - x0 + 1, y1 - y0 + 1
        px = [0] * (w * h)
        for y in range(y0, y1):
            for x in range(x0, x1):
                if im.getpixel((x, y)) > 127:
                    px[(y - y0) * w + x - x0] = 1
                    if im.getpixel((x + 1, y + 1)) <= 127:
                        px[(y - y0 + 1) * w + x - x0 + 1] = 2
        entries.append((len(frames), 0, y0 - 4, 0))
        frames.append((w, h))
        pixels.append(px)
    return atlas(frames, [entries], [[(0, 0, 0, 0, 0)]], palettes, pixels)


def word_box(word, size, w, h):
    """A framed w x h box (1 fill, 2 frame) with word centred in colour 3."""
    im = Image.new('L', (w, h))
    draw = ImageDraw.Draw(im)
    draw.fontmode = '1'
    draw.text((w // 2, h // 2), word, font=ImageFont.truetype(FONT, size), fill=255, anchor='mm')
    return [3 if im.getpixel((i % w, i // w)) > 127 else v for i, v in enumerate(block(w, h))]


def strings(table):
    b = struct.pack('<H', len(table))
    for s in table:
        u = s.encode('utf-8')
        b += struct.pack('<H', len(u)) + u
    return b


TEXT = {
    0: 'Press any key', 2: 'Play', 3: 'About', 4: 'Exit',
    5: 'Placeholder game data.\\nArrows or 2 4 6 8 move, 5 acts, soft keys open menus.',
    6: 'The land is in danger. Walk, jump and fight your way through eight levels to set it free.',
    7: 'World map', 8: 'Title', 9: 'Score', 10: 'Best', 11: 'Power', 12: 'Guard', 13: 'Time',
    14: 'Beginner', 15: 'Fighter', 16: 'Warrior', 17: 'Hero', 18: 'Legend',
    41: 'More health for the hero.', 42: 'Hit harder.', 43: 'Take less damage.',
    44: 'Pages of the gallery.', 48: 'Bought!', 49: 'Not enough gold.',
    50: 'Health', 51: 'Power', 52: 'Guard', 53: 'Pages', 54: 'Price:', 55: 'Gold:',
    58: 'Shop', 59: 'Start', 60: 'Shop',
    63: 'Bronze', 64: 'Silver', 65: 'Gold', 66: 'Star',
    67: 'Chapter 1: the green lands.', 68: 'Chapter 2: under the hills.',
    69: 'Chapter 3: the old river.', 70: 'Chapter 4: the dark castle.',
    71: 'Locked: finish the chapter before.', 73: 'Choose a level',
    74: 'Meadow', 75: 'Forest', 76: 'Caves', 77: 'Mines', 78: 'River', 79: 'Castle',
    80: 'Tower', 81: 'Throne', 82: 'Cleared', 83: 'Loading...', 84: 'Rank: ', 85: 'Hint',
    107: 'Continue', 108: 'Restart checkpoint', 109: 'Restart level', 110: 'Quit level',
    111: 'Options', 112: 'Help', 113: 'Exit game', 114: 'Try again', 115: 'Restart level',
    116: 'Main menu', 117: 'Exit game', 118: 'Time', 119: 'Bonus', 120: 'Gold',
    121: 'Defeated', 122: 'Total', 124: 'Next level', 125: 'Play again', 126: 'Exit game',
    127: 'Gold', 128: 'Score', 129: 'Chapter 1\\nThe journey begins.',
    130: 'Chapter 2\\nDown into the hills.', 131: 'Chapter 3\\nAlong the river.',
    132: 'Saved games', 133: 'New game', 134: 'Slot 1', 135: 'Slot 2',
    136: 'Choose a slot.', 137: 'This slot is in use.', 138: 'Saved game 1', 139: 'Saved game 2',
    141: 'Yes', 142: 'No', 143: 'Enable sound?', 144: 'On', 145: 'Off', 146: 'Sound',
    147: 'Reset', 148: 'Quit the game?', 149: 'Help 1: move with the arrows or 4 and 6.',
    150: 'Help 2: jump with up or 2.', 151: 'Help 3: attack with 5.',
    152: 'Help 4: collect gold to buy upgrades.', 153: 'Help 5: the left soft key pauses.',
    154: 'Help 6: reach the end of each level.', 155: 'Help 7: progress is saved by itself.',
    156: '$', 158: 'Buy this?', 159: 'Best: ', 160: 'Delete all progress?',
    162: 'Maximum level', 163: 'In use', 164: 'Press 5 to use', 165: 'New chapter unlocked!',
    166: 'More games',
}
TEXT.update({i: 'Story page %d.' % (i - 18) for i in range(19, 32)})
TEXT.update({i: 'Tip %d: watch your health.' % (i - 31) for i in range(32, 38)})
TEXT.update({i: 'Hint %d: use the shop between levels.' % (i - 85) for i in range(86, 107)})


def fonts():
    pal = [[CLEAR, 0xFF000000 | c, 0xFF000000] for c in
           (0xFFFFFF, 0xFFFF99, 0x99CCFF, 0x66FF66, 0xFF6666, 0xFFCC33, 0xAAAAAA, 0x66FFFF)]
    digits = ' 0123456789' + CHARS[11:]  # entries 1..10 are the digits-only table's
    return [glyphs(11, 9, CHARS, pal), glyphs(14, 12, digits, [pal[5]])]


def title():
    w, h = 240, 320
    px = []
    for y in range(h):
        for x in range(w):
            if 60 <= y < 140 and 30 <= x < 210:
                c = 7 if y in (60, 139) or x in (30, 209) else 6
            elif y >= 230 + int(8 * math.sin(x / 20)):
                c = 5 if (x // 12 + y // 12) % 2 else 4
            else:
                c = 1 + y * 3 // 230
            px.append(c)
    pals = [[CLEAR, 0xFF203060, 0xFF305090, 0xFF4070C0, 0xFF206020, 0xFF307030, 0xFF000040, 0xFFFFFFFF],
            [CLEAR, 0xFF301030, 0xFF502050, 0xFF703070, 0xFF402010, 0xFF503020, 0xFF200020, 0xFFFFCC33]]
    return atlas([(0, 0, w, h)], [[(0, 0, 0, 0)]], [[(0, 0, 0, 0, 0)]], pals, None, (w, h, px))


def logo():
    w, h = 160, 48
    px = word_box('LOADING', 20, w, h)
    return atlas([(w, h)], [[(0, -w // 2, -h // 2, 0)]], [[(0, 0, 0, 0, 0)]],
                 [[CLEAR, 0xFF102060, 0xFFFFFFFF, 0xFFFFCC33]], [px])


def tiles(colour):
    """Tileset: frames 0..7, 24x24; composite i and animation i draw frame i."""
    px = []
    for t in range(8):
        p = block(24, 24)
        if t == 0:  # ground top: a light top band
            p = [3 if i < 24 * 4 else v for i, v in enumerate(p)]
        elif t == 3:  # bricks
            p = [2 if (i // 24) % 8 == 0 or (i % 24) == (0 if (i // 192) % 2 else 12) else v
                 for i, v in enumerate(p)]
        px.append(p)
    pal = [CLEAR, shade(colour, 0), shade(colour, -0.6), shade(colour, 0.5)]
    return atlas([(24, 24)] * 8, [[(i, 0, 0, 0)] for i in range(8)],
                 [[(i, 0, 0, 0, 0)] for i in range(8)], [pal], px)


def backdrop(colour):
    """Background: one 264x336 frame (the view plus one cell), so it does not scroll."""
    w, h = 264, 336
    px = [1 + min(5, y // 48) if y < 250 + int(20 * math.sin(x / 30)) else 7
          for y in range(h) for x in range(w)]
    pals = [[CLEAR] + [shade(colour, 0.8 - k * 0.1) for k in range(6)] + [shade(colour, 0.2)]]
    return atlas([(w, h)], [[(0, 0, 0, 0)]], [[(0, 0, 0, 0, 0)]], pals, [px])


def level(n):
    """Level n: a walled room with a floor, a ledge and a step; player, enemies, pickups, goal."""
    w, h = 20 + 2 * n, 15
    solid = {}
    for x in range(w):
        solid[x, h - 1] = 0  # floor: tile 0
    for y in range(h - 1):
        solid[0, y] = solid[w - 1, y] = 3  # walls: bricks
    for x in range(7, 10):
        solid[x, 10] = 2  # ledge
    if n:
        solid[w // 2 + 2, h - 2] = 1  # a step to jump over
    coll = bytes(20 if (x, y) in solid else 0 for y in range(h) for x in range(w))
    tile = bytes(solid.get((x, y), 255) for y in range(h) for x in range(w))
    floor = (h - 1) * 24
    actors = [(0, 0, 48, floor, 1, 0), (1, 11, w * 12, floor, 2, 3),
              (2, 3, 8 * 24 + 12, 10 * 24, 3, 0), (2, 3, w * 12 - 72, floor, 4, 1),
              (3, 2, (w - 3) * 24, floor, 5, 0)]
    if n >= 4:
        actors.append((1, 11, w * 18, floor, 6, 3))
    defs = b''.join(bytes([len(a)]) + struct.pack('<%dh' % len(a), *a) for a in actors)
    # one script (id 1): one camera page, one line at time 0 without commands
    script = bytes([1]) + struct.pack('<HB2xBxHHB', 1, 1, 1, 1, 0, 0)
    size = struct.pack('<HH', w, h)
    flips = bytes((w * h + 3) // 4)
    return [defs, coll, size, b'', tile, size, flips, script]


def midi(i):
    """A standard MIDI file (format 0): samples 0..6 (music channel) a looping six-note tune,
    the others one short note; instrument and pitch vary with the id."""
    notes = [60 + i, 64 + i, 67 + i, 72 + i, 67 + i, 64 + i] if i < 7 else [48 + i * 5 % 36]
    track = bytearray([0, 0xC0, i * 7 % 128])
    for n in notes:
        track += bytes([0, 0x90, n, 100, 48, 0x80, n, 0])
    track += bytes([0, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def main():
    os.makedirs(OUT, exist_ok=True)
    write(0, fonts() + [title(), logo()])
    # slots 0..3 (Actor): player blue, enemy red (both walk on composites 0 and 1), pickup
    # yellow (16x16), goal green (40x40); 16..20 and 25 menus and HUD in grey; the rest other hues
    actors = {0: (0x3070FF, (0, 1)), 1: (0xE03030, (0, 1)), 2: (0xFFD020, (3, 3)), 3: (0x30C040, (7, 7))}
    ui = (16, 17, 18, 19, 20, 25)
    sheets = []
    for s in range(26):
        r, g, b = colorsys.hsv_to_rgb(s / 26.0, 0.5, 0.8)
        colour, cells = actors.get(s, (int(r * 255) << 16 | int(g * 255) << 8 | int(b * 255), None))
        sheets.append(sheet(0xA0A0C0 if s in ui else colour, s in ui, cells))
    write(1, sheets)
    for n in range(8):
        write(2 + n, level(n))
    table0 = [TEXT.get(i, 'Text %d' % i) for i in range(200)]
    write(10, [strings(table0)] +
          [strings(['Level %d text %d' % (n + 1, i) for i in range(64)]) for n in range(8)])
    write(11, [tiles(c) for c in (0x8B5A2B, 0x707880, 0x6A5A8C)] +
          [backdrop(c) for c in (0x4080E0, 0x504060, 0xE0A040)])
    write(12, [struct.pack('<256i', *[round(4096 * math.sin(math.pi * i / 128)) for i in range(256)])])
    write(13, [midi(i) for i in range(25)])


if __name__ == '__main__':
    main()
