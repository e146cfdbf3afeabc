#!/usr/bin/python3
"""Draws stand-in camera frames of one person for the start command (stubs/arrancar.sh): the stand-in
models (stubs/modelos.py) see a bright oval on a dark ground as a face, its colour pattern as who it
is and its tint as where it looks. The frames cycle through looking ahead, right, left and up, six
frames each, so an enrollment finds every pose.

Usage: caras.py DIR [PATTERN 0..2]
"""
import os, struct, sys, zlib
import numpy as np


def png(ruta, img):
    h, w, _ = img.shape
    crudo = b"".join(b"\x00" + fila.tobytes() for fila in img)
    def trozo(t, d): return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)
    with open(ruta, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + trozo(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
                + trozo(b"IDAT", zlib.compress(crudo)) + trozo(b"IEND", b""))


def cuadro(patron, giro=0.0, cabeceo=0.0, w=640, h=480, cx=320, cy=240, ancho=180):
    img = np.full((h, w, 3), 20, dtype=np.float32)
    a = ancho / 2; b = a * 1.2
    y, x = np.mgrid[0:h, 0:w]
    dx, dy = (x - cx) / a, (y - cy) / b
    m = 130 * (1 - cabeceo)
    base = np.array([m * (1 + giro), 130 * (1 + cabeceo), m * (1 - giro)])
    mitad = {0: dx < 0, 1: dy < 0, 2: (dx < 0) == (dy < 0)}[patron]
    d = np.array({0: [40, 0, -40], 1: [-20, 40, -20], 2: [40, -40, 0]}[patron], dtype=np.float32)
    cara = dx * dx + dy * dy <= 1
    img[cara] = base + np.where(mitad[cara][:, None], d, -d)
    return np.clip(img, 0, 255).astype(np.uint8)


if __name__ == "__main__":
    dir_ = sys.argv[1]; patron = int(sys.argv[2]) if len(sys.argv) > 2 else 0
    os.makedirs(dir_, exist_ok=True)
    poses = [(0, 0)] * 6 + [(0.42, 0)] * 6 + [(-0.42, 0)] * 6 + [(0, 0.4)] * 6
    for i, (g, c) in enumerate(poses):
        png(f"{dir_}/{i:03d}.png", cuadro(patron, g, c))
