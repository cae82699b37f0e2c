#!/usr/bin/env python3
"""Writes the game's placeholder resources into src/main/resources (or the directory given as argument).

Everything written here is placeholder content: blank art (every sprite frame is a flat colour box
of its logical size), placeholder texts ("T<id>" for every text id 0..722) and a small 5x7 bitmap
font of our own. Files: fn0, fn1, I, PACK0_0, PACK0_1, PACK0_2, ms0..ms8, gs0..gs7.
Fighter sprites and data (fs*, gc0) come from make_fighters.py. Formats: design notes data.md.
"""
import struct
import sys

from blobs import archive_files, flat_frame, flat_sprite, layer_blob, write_files, RESOURCES

# Character table: index 0 breaking space, 1 non-breaking space, then '!'..'~'.
# loadText appends U+00B6 as index len.
CHARS = [0x20, 0xA0] + list(range(0x21, 0x7F))
INDEX = {chr(c): i for i, c in enumerate(CHARS)}

# 5x7 font: rows of 5 bits (0x10 = left column), top row first. 7 rows stand on the baseline;
# glyphs with 9 rows have two rows below it.
FONT = {
    '!': '04040404040004', '"': '0A0A0A00000000', '#': '0A0A1F0A1F0A0A', '$': '040F140E051E04',
    '%': '18190204081303', '&': '0C12140815120D', "'": '04040800000000',
    '(': '02040808080402', ')': '08040202020408', '*': '0004150E150400', '+': '0004041F040400',
    ',': '00000000000C0408', '-': '0000001F000000', '.': '00000000000C0C', '/': '00010204081000',
    '0': '0E11131519110E', '1': '040C040404040E', '2': '0E11010204081F',
    '3': '1F02040201110E', '4': '02060A121F0202', '5': '1F101E0101110E',
    '6': '0608101E11110E', '7': '1F010204080808', '8': '0E11110E11110E', '9': '0E11110F01020C',
    ':': '000C0C000C0C00', ';': '000C0C000C0408', '<': '02040810080402', '=': '00001F001F0000',
    '>': '08040201020408', '?': '0E110102040004', '@': '0E11010D15150E',
    'A': '0E11111F111111', 'B': '1E11111E11111E', 'C': '0E11101010110E', 'D': '1C12111111121C',
    'E': '1F10101E10101F', 'F': '1F10101E101010', 'G': '0E11101711110F', 'H': '1111111F111111',
    'I': '0E04040404040E', 'J': '0702020202120C', 'K': '11121418141211', 'L': '1010101010101F',
    'M': '111B1515111111', 'N': '11111915131111', 'O': '0E11111111110E', 'P': '1E11111E101010',
    'Q': '0E11111115120D', 'R': '1E11111E141211', 'S': '0F10100E01011E', 'T': '1F040404040404',
    'U': '1111111111110E', 'V': '11111111110A04', 'W': '1111111515150A', 'X': '11110A040A1111',
    'Y': '1111110A040404', 'Z': '1F01020408101F',
    '[': '0E08080808080E', '\\': '00100804020100', ']': '0E02020202020E', '^': '040A1100000000',
    '_': '0000000000001F', '`': '08040200000000',
    'a': '00000E010F110F', 'b': '1010161911111E', 'c': '00000E1010110E', 'd': '01010D1311110F',
    'e': '00000E111F100E', 'f': '0609081C080808', 'g': '00000F1111110F010E', 'h': '10101619111111',
    'i': '04000C0404040E', 'j': '02000602020202120C', 'k': '10101214181412', 'l': '0C04040404040E',
    'm': '00001A15151111', 'n': '00001619111111', 'o': '00000E1111110E', 'p': '00001E1111111E1010',
    'q': '00000F1111110F0101', 'r': '00001619101010', 's': '00000E100E011E', 't': '08081C08080906',
    'u': '0000111111130D', 'v': '00001111110A04', 'w': '0000111115150A', 'x': '0000110A040A11',
    'y': '0000111111110F010E', 'z': '00001F0204081F',
    '{': '02040408040402', '|': '04040404040404', '}': '08040402040408', '~': '00000815020000',
    '\u00b6': '0F1D1D0D050505',
}

CELL_W, CELL_H, ASCENT, COLUMNS = 5, 9, 7, 16
# Styles: 0 normal (white), 1 highlight (yellow), 2 third style (light green).
FONT_COLOURS = [0xFFFFFFFF, 0xFFFFE040, 0xFF80FF80]
LINE_HEIGHT, BASELINE, SPACE_WIDTH, SPACING = 11, 8, 4, 1


def glyph_sheet():
    """Layer with every glyph of the character table in 5x9 cells, 16 per row, one palette per style."""
    chars = [chr(c) for c in CHARS] + ['\u00b6']
    rows = (len(chars) + COLUMNS - 1) // COLUMNS
    width, height = COLUMNS * CELL_W, rows * CELL_H
    pixels = bytearray(width * height)
    for i, ch in enumerate(chars):
        bits = FONT.get(ch, '')
        x0, y0 = i % COLUMNS * CELL_W, i // COLUMNS * CELL_H
        for r in range(len(bits) // 2):
            v = int(bits[2 * r:2 * r + 2], 16)
            for c in range(CELL_W):
                if v & (0x10 >> c):
                    pixels[(y0 + r) * width + x0 + c] = 1
    return layer_blob(width, height, [[0, colour] for colour in FONT_COLOURS], pixels)


def font_metrics():
    """Plain font header and one simple glyph record per character index 0..len (big-endian)."""
    count = len(CHARS) + 1
    recs = b''
    for j in range(count):
        height = 0 if j in (0, 1) else CELL_H
        recs += struct.pack('>HbbBBb', j, CELL_W, height, j % COLUMNS * CELL_W, j // COLUMNS * CELL_H, ASCENT)
    return bytes([LINE_HEIGHT, BASELINE, SPACE_WIDTH, SPACING]) + struct.pack('>HH', count, 0) + recs


def text_block(start, ids):
    """PACK block: s16 start, s16 count, per text s16 length and u16 character indices (big-endian)."""
    out = struct.pack('>hh', start, len(ids))
    for i in ids:
        codes = [INDEX[c] for c in 'T%d' % i]
        out += struct.pack('>h', len(codes)) + b''.join(struct.pack('>H', c) for c in codes)
    return out


def pal(*colours):
    """One palette: transparent colour 0, then the given RGB colours (opaque)."""
    return [[0] + [0xFF000000 | c for c in colours]]


F = flat_frame
# Menu sprites (ms pairs), for a 240x320 screen. Colour 1, 2, ... index pal(...).
MENU = [
    # 0/1 title screen: 0 scenery drawn at (W/2, H); 1, 2 figures left and right of 3, the centre figure
    flat_sprite([F(640, 200, 320, 200, 1), F(56, 100, 56, 100, 2), F(56, 100, 0, 100, 3), F(64, 120, 32, 120, 4)],
                pal(0x283850, 0x2060C0, 0xC02020, 0xE0A020)),
    # 2/3 splash logo, centred, in Overlay animation 0
    flat_sprite([F(120, 60, 60, 30, 1)], pal(0xC03020), [(0, 0, 1000, 0)]),
    # 4/5 menu background, top-left at (0, y)
    flat_sprite([F(640, 200, 0, 0, 1)], pal(0x203050)),
    # 6/7 ornament, bottom-right at (W, H)
    flat_sprite([F(48, 48, 48, 48, 1)], pal(0x34467A)),
    # 8/9 menu logo, top-centre
    flat_sprite([F(160, 32, 80, 0, 1)], pal(0xB03020)),
    # 10/11 softkey icons: 0-8 bottom-left at (0, H), 9-17 bottom-right at (W, H)
    flat_sprite([F(24, 14, 0, 14, 1)] * 9 + [F(24, 14, 24, 14, 1)] * 9, pal(0x909090)),
    # 12/13 menu chrome: 0 cell cursor, 1 header underline, 2 board title panel, 3 header,
    # 4/5 option off/on marks, 6 list cursor (left of the text), 7 board cell 7
    flat_sprite([F(10, 10, 0, 0, 1), F(640, 4, 0, 0, 2), F(120, 20, 0, 0, 3), F(640, 28, 0, 0, 4),
                 F(8, 8, 0, 8, 5), F(8, 8, 0, 8, 6), F(8, 8, 8, 4, 1), F(36, 24, 0, 0, 7)],
                pal(0xF8C604, 0xC08020, 0x404860, 0x702818, 0x808080, 0x40C040, 0x806040)),
    # 14/15 fighter portraits, top-left; one colour per fighter
    flat_sprite([F(40, 36, 0, 0, 1 + k % 8) for k in range(8)],
                pal(0x2060C0, 0xC02020, 0x20A040, 0xE0A020, 0x8040C0, 0x20B0B0, 0xC06020, 0x707070), min_frames=17),
    # 16/17 select board: 0-7 cells, top-left; 8 centre piece, centred
    flat_sprite([F(36, 24, 0, 0, 1 + k % 4) for k in range(8)] + [F(64, 24, 32, 12, 5)],
                pal(0x506080, 0x605080, 0x508060, 0x806050, 0xA08030), min_frames=17),
    # 18/19 arrows: 0 up (top-centre), 1 down (bottom-centre), 2 left (left-middle), 3 right (right-middle)
    flat_sprite([F(9, 6, 4, 0, 1), F(9, 6, 4, 6, 1), F(6, 9, 0, 4, 1), F(6, 9, 6, 4, 1)], pal(0xF8C604)),
    # 20/21 panel behind text boxes, drawn at (0, 0) through a clip
    flat_sprite([F(640, 640, 0, 0, 1)], pal(0x101828)),
    # 22/23 box title band (top-left) and coin icon (top-left)
    flat_sprite([F(219, 16, 0, 0, 1), F(12, 12, 0, 0, 2)], pal(0x505870, 0xF0C020)),
]


def stage(far, mid, floor):
    """Stage background: 0 far and 1 mid layers above the ground line, 2 the floor strip that sets the
    stage bounds (x -320..320, 40 px below ground); animation k shows frame k, looping."""
    return flat_sprite([F(640, 90, 320, 90, 1), F(640, 40, 320, 40, 2), F(640, 40, 320, 0, 3)],
                       pal(far, mid, floor), [(k, k, 100, 0) for k in range(3)])


GAME = [
    stage(0x5070A0, 0x406030, 0x806040),   # 0/1 stage 0
    stage(0x907050, 0x705030, 0x504030),   # 2/3 stage 1
    stage(0x203040, 0x304050, 0x404040),   # 4/5 stage 2
    # 6/7 hit effects, centred; animation k shows frame k once
    flat_sprite([F(12 + 2 * k, 12 + 2 * k, 6 + k, 6 + k, 1 + k % 2) for k in range(7)], pal(0xFFFFFF, 0xFFD040),
                [(k, k, 200, 1) for k in range(7)]),
    # 8/9 shadow under a fighter, centred on the floor point
    flat_sprite([F(40, 8, 20, 4, 1)], pal(0x202020)),
    # 10/11 round banner, centred; animation 0 plays once (1 s)
    flat_sprite([F(160, 40, 80, 20, 1), F(180, 44, 90, 22, 2)], pal(0xC03020, 0xE05030), [(0, 1, 500, 1)]),
    # 12/13 health bar plates: 0 top-left at (0, 0), 1 top-right at (W, 0)
    flat_sprite([F(86, 24, 0, 0, 1), F(86, 24, 86, 0, 1)], pal(0x303030)),
    # 14/15 timer digits 0-9 and 10 (no limit), bottom-centre
    flat_sprite([F(11, 16, 6, 16, 1)] * 10 + [F(22, 16, 11, 16, 1)], pal(0xF0F0F0), min_frames=17),
    # 16/17 round and fight banners, centred: 0 round, 1 fight, 2 word, 3-12 numbers, 13-14 banners
    flat_sprite([F(120, 24, 60, 12, 1), F(140, 32, 70, 16, 2), F(80, 24, 40, 12, 1)]
                + [F(24, 24, 12, 12, 2)] * 10 + [F(160, 32, 80, 16, 1)] * 2, pal(0x3050C0, 0xC03020), min_frames=17),
    # 18/19 result banners, centred
    flat_sprite([F(160, 32, 80, 16, 1 + k % 2) for k in range(9)], pal(0x3050C0, 0xC08020), min_frames=17),
    # 20/21 pickup marker on the floor, bottom-centre
    flat_sprite([F(24, 6, 12, 6, 1)], pal(0xF0E020)),
    # 22/23 round marks: 0-4 the marking animation (animation 0, once), 5 empty mark, 6 won mark
    flat_sprite([F(3 + k, 3 + k, (3 + k) // 2, 0, 2) for k in range(5)] + [F(7, 7, 3, 0, 1), F(7, 7, 3, 0, 2)],
                pal(0x505050, 0xF8C604), [(0, 4, 80, 1)], min_frames=17),
]

MS_OFFSETS = [0, 1, 2, 3, 4, 9, 11, 15, 16, 24]      # GameCanvas.menuArchiveOffsets
GS_OFFSETS = [0, 2, 4, 6, 11, 13, 17, 19, 24]       # GameCanvas.gameArchiveOffsets
FN_OFFSETS = [0, 3, 5]                               # GameCanvas.fontArchiveOffsets


def files():
    out = {}
    chartab = struct.pack('>H', len(CHARS)) + b''.join(struct.pack('>H', c) for c in CHARS)
    sheet = glyph_sheet()
    out.update(archive_files('fn', FN_OFFSETS, [chartab, font_metrics(), sheet, font_metrics(), sheet]))
    name = b'English'
    out['I'] = bytes([1, 0, 0]) + struct.pack('>H', len(name)) + name
    out['PACK0_0'] = text_block(0, range(0, 156))
    out['PACK0_2'] = text_block(156, [156])
    out['PACK0_1'] = text_block(157, range(157, 723))
    out.update(archive_files('ms', MS_OFFSETS, [e for pair in MENU for e in pair]))
    out.update(archive_files('gs', GS_OFFSETS, [e for pair in GAME for e in pair]))
    return out


if __name__ == '__main__':
    write_files(sys.argv[1] if len(sys.argv) > 1 else RESOURCES, files())
