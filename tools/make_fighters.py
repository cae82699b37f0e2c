#!/usr/bin/env python3
"""Writes the placeholder fighters into src/main/resources (or the directory given as argument):
fs0..fs15 (fs(2i) = sprite metadata, fs(2i+1) = Layer of fighter type i) and gc0 (8 entries, the
fighter data GameCanvas.loadActor parses; layout: design notes data.md 9.4).

The art is blank: every sprite frame is a flat colour box (colour 1 body, colour 2 the front marks:
face, fist, foot, guarding arm). What the gc tables mean is documented in Actor.java.
"""
import colorsys
import struct
import sys

from blobs import archive_files, flat_frame, layer_blob, sprite_blob, write_files, RESOURCES

# Sprite frames: (w, h, pivotX, pivotY, colour). Frame 0 is the standing body (its height is read
# by GameCanvas's menus), pivots are at the feet.
FRAMES = [
    (24, 56, 12, 56, 1),  # 0 stand
    (24, 54, 12, 54, 1),  # 1 walk
    (28, 36, 14, 36, 1),  # 2 crouch
    (22, 44, 11, 44, 1),  # 3 jump
    (20, 54, 10, 54, 1),  # 4 guard
    (20, 6, 0, 3, 2),     # 5 fist (punch)
    (24, 8, 0, 4, 2),     # 6 foot (kick)
    (24, 52, 12, 52, 1),  # 7 hit
    (52, 14, 26, 14, 1),  # 8 lying
    (40, 24, 20, 24, 1),  # 9 falling
    (24, 62, 12, 62, 1),  # 10 win
    (30, 50, 15, 50, 1),  # 11 taunt
    (26, 34, 13, 34, 1),  # 12 crouch guard
    (4, 8, 0, 0, 2),      # 13 face mark
    (6, 24, 0, 0, 2),     # 14 guarding arm
]


def art(frame, x, y):
    return (0, x, y, 0, 0, 0, 0, frame)


def body(l, r, top):
    return (1, l, r, top, 0, 0, 0, 0)


def hit(l, r, top, bottom, row):
    return (2, l, r, top, bottom, 0, 0, row)


def extent(l, r, top):
    return (3, l, r, top, 0, 0, 0, 0)


# Poses: parts (kind, a, b, c0, c1, c2, c3, ref), see Actor.
POSES = [
    [art(0, 0, 0), art(13, 8, -52), body(-12, 12, -56)],                        # 0 stand
    [art(1, 0, 0), art(13, 8, -50), body(-12, 12, -54)],                        # 1 walk
    [art(2, 0, 0), art(13, 10, -32), body(-14, 14, -36)],                       # 2 crouch
    [art(3, 0, 0), art(13, 7, -40), body(-11, 11, -44)],                        # 3 jump
    [art(4, 0, 0), art(14, 10, -48), body(-10, 10, -54)],                       # 4 guard
    [art(0, 0, 0), art(13, 8, -52), art(5, 12, -45), body(-12, 12, -56),
     hit(12, 32, -48, -42, 1)],                                                 # 5 punch
    [art(0, 0, 0), art(13, 8, -52), art(6, 12, -28), body(-12, 12, -56),
     hit(12, 36, -32, -24, 2)],                                                 # 6 kick
    [art(7, -3, 0), art(13, 5, -48), body(-15, 9, -52)],                        # 7 hit
    [art(8, 0, 0), extent(-26, 26, -14)],                                       # 8 lying
    [art(9, 0, 0), extent(-20, 20, -24)],                                       # 9 falling
    [art(10, 0, 0), art(13, 8, -58), body(-12, 12, -62)],                       # 10 win
    [art(11, 0, 0), art(13, 11, -46), body(-15, 15, -50)],                      # 11 taunt
    [art(12, 0, 0), art(14, 13, -34), body(-13, 13, -34)],                      # 12 crouch guard
]

# Attack data rows: damage, hit-stun ms, knock-back x, y px/s, push px, flags (1 down, 2 high).
ATTACKS = [
    (0, 0, 0, 0, 0, 0),
    (8, 250, 60, 0, 10, 2),      # 1 punch
    (12, 350, 100, -180, 6, 1),  # 2 kick: knocks down
]

HOLD = 255
# Animations by action id: steps (pose, ms) and where the last step goes (a step, or HOLD).
ANIMS = {
    0: ([(0, 1000)], 0),
    1: ([(1, 180), (0, 180)], 0),
    2: ([(1, 220), (0, 220)], 0),
    3: ([(3, 2000)], HOLD),
    5: ([(4, 1000)], 0),
    6: ([(12, 1000)], 0),
    7: ([(3, 2000)], HOLD),
    8: ([(0, 80), (5, 120), (0, 120)], HOLD),
    9: ([(9, 300), (8, 700)], HOLD),
    11: ([(0, 120), (6, 150), (0, 180)], HOLD),
    15: ([(7, 250)], HOLD),
    16: ([(4, 200)], HOLD),
    20: ([(9, 350), (8, 1500)], HOLD),
    22: ([(2, 250), (0, 100)], HOLD),
    27: ([(10, 1500)], HOLD),
    28: ([(11, 600)], HOLD),                          # taunt variants 0..4 = actions 28..32
    29: ([(11, 200), (0, 200), (11, 200)], HOLD),
    30: ([(10, 300), (11, 300)], HOLD),
    31: ([(2, 300), (10, 300)], HOLD),
    32: ([(11, 150, -4), (11, 150), (11, 150, -4), (11, 150)], HOLD),
}
ANIM_COUNT = 33

# Moves by action: (x, y px/s, kind 0 walk / 1 impulse, start ms, end ms (0 = while the action lasts)).
MOVES = {
    1: [(70, 0, 0, 0, 0)],
    2: [(-50, 0, 0, 0, 0)],
    3: [(0, -340, 1, 0, 0)],
}


def gc_entry():
    b = bytearray([len(POSES)])
    for parts in POSES:
        b += bytes([0, len(parts)])
        for kind, a, bb, c0, c1, c2, c3, ref in parts:
            b += struct.pack('<Bhhbbbbb', kind, a, bb, c0, c1, c2, c3, ref)
        b += bytes(9)
    b.append(len(ATTACKS))
    for damage, stun, kx, ky, push, flags in ATTACKS:
        # loadActor stores the third short in slot 3 and the fourth in slot 2
        b += struct.pack('<hhhhhB', damage, stun, ky, kx, push, flags)
    b += bytes(a if a in ANIMS else 0 for a in range(68))
    for a in range(28):
        moves = MOVES.get(a, [])
        b.append(len(moves))
        for x, y, kind, start, end in moves:
            b += struct.pack('<hhHHHH', x, y, kind, start, end, 0)
    records = []
    for a in range(ANIM_COUNT):
        steps, after = ANIMS.get(a, ANIMS[0])
        for s, st in enumerate(steps):
            pose, ms, dy = (st + (0,))[:3]
            records.append(struct.pack('<BBhhBBh', s, pose, 0, dy, 0, after if s == len(steps) - 1 else 0, ms))
    b.append(len(records))
    return bytes(b) + b''.join(records)


def palettes(kind):
    """8 palettes (variants) of colours transparent, body, marks; 7 is the player-edited one."""
    out = []
    for p in range(8):
        h = (kind * 45 + p * 97) % 360 / 360.0
        rgb = [colorsys.hsv_to_rgb(h, 0.65, 0.95), colorsys.hsv_to_rgb(h, 0.8, 0.45)]
        out.append([0] + [0xFF000000 | int(r * 255) << 16 | int(g * 255) << 8 | int(bl * 255) for r, g, bl in rgb])
    return out


def files():
    fs = []
    for kind in range(8):
        fs.append(sprite_blob([flat_frame(w, h, px, py, c) for w, h, px, py, c in FRAMES], [(0, 0, 100, 0)]))
        fs.append(layer_blob(1, 1, palettes(kind), b'\0'))
    out = archive_files('fs', list(range(17)), fs)
    out.update(archive_files('gc', [0, 8], [gc_entry()] * 8))
    return out


if __name__ == '__main__':
    write_files(sys.argv[1] if len(sys.argv) > 1 else RESOURCES, files())
