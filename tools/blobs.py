"""Blob writers for the game's resource files (formats: design notes data.md sections 2 and 8).

All multi-byte values in these blobs are little-endian, as Layer.load and Sprite.parseFrames read them.
"""
import os
import struct


def layer_blob(width, height, palettes, pixels):
    """Layer: u16 width, u16 height, u8 P, u8 C, P*C u32 ARGB, width*height u8 colour indices.

    palettes is a list of P lists of C ARGB ints (colour 0 should be 0 = transparent);
    pixels is bytes of width*height colour indices.
    """
    colours = len(palettes[0])
    assert all(len(p) == colours for p in palettes) and len(pixels) == width * height
    return (struct.pack('<HHBB', width, height, len(palettes), colours)
            + b''.join(struct.pack('<I', c & 0xFFFFFFFF) for p in palettes for c in p)
            + bytes(pixels))


def sprite_blob(frames, anims):
    """Sprite metadata: u16 N, N*{s16 srcX, srcY, w, h, pivotX, pivotY}, u16 A, A*{u8 first, u8 last, u16 delayMs, u8 loops}.

    frames: list of (srcX, srcY, w, h, pivotX, pivotY); anims: list of (first, last, delayMs, loops), loops 0 = forever.
    """
    return (struct.pack('<H', len(frames)) + b''.join(struct.pack('<6h', *f) for f in frames)
            + struct.pack('<H', len(anims)) + b''.join(struct.pack('<BBHB', *a) for a in anims))


def flat_frame(w, h, pivot_x, pivot_y, colour):
    """A frame without art: a flat w*h area in colour index colour (>= 1) of the current palette (srcX = -colour)."""
    assert colour >= 1
    return (-colour, 0, w, h, pivot_x, pivot_y)


def flat_sprite(frames, palettes, anims=None, min_frames=0):
    """(metadata, layer) entry pair of a placeholder sprite over a 1x1 transparent image.

    frames are flat_frame tuples; the frame list is padded with copies of its last frame up to
    min_frames, and the animations (default: none) with one-shot 'animation k = frame k'.
    """
    frames = list(frames) + [frames[-1]] * (min_frames - len(frames))
    anims = list(anims if anims is not None else [])
    anims += [(k, k, 100, 1) for k in range(len(anims), len(frames))]
    return sprite_blob(frames, anims), layer_blob(1, 1, palettes, b'\0')


def archive_files(prefix, table, entries):
    """{file name: bytes} of an archive family: file j holds entries table[j]..table[j+1]-1, each
    file a u32 size per entry followed by the entries (GameCanvas.setArchive/readEntry)."""
    assert len(entries) == table[-1]
    out = {}
    for j in range(len(table) - 1):
        part = entries[table[j]:table[j + 1]]
        out[prefix + str(j)] = b''.join(struct.pack('<I', len(e)) for e in part) + b''.join(part)
    return out


def write_files(out_dir, files):
    """Writes {name: bytes} into out_dir."""
    os.makedirs(out_dir, exist_ok=True)
    for name, data in files.items():
        with open(os.path.join(out_dir, name), 'wb') as f:
            f.write(data)


RESOURCES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
