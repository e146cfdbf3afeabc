#!/usr/bin/python3
"""Stand-in face models for the checker: the real YuNet, AuraFace and anti-spoof weights can't be
had here, so this writes three small ONNX graphs with the same inputs and outputs, computed from
the image with plain ops (no learned weights, no fixed answers). The build runs it into the assets.

A "face" is a bright blob on a dark ground (mean of R, G, B above ~80 of 255):
- face_detection_yunet_2023mar.onnx: 1x3x640x640 BGR 0..255 -> cls_/obj_/bbox_/kps_ for strides 8,
  16 and 32 (only stride 32 finds faces). Moment sums over a 320 px window give the blob's centre
  and size; the five landmarks follow face proportions, with the nose moved sideways by the blob's
  (R-B)/(R+B) (sine of the yaw) and up by its green excess (the nod).
- auraface_v1_glintr100.onnx: 1x3x112x112 RGB in [-1, 1] -> 192 values: the colour pattern of
  the crop (8x8 average pool, less the grey level of each cell and the mean tint), so two shots of
  one face embed alike and faces painted in other patterns don't.
- face_spoof.onnx: 1x3x80x80 RGB 0..255 -> logits (spoof, live) from how colourful the crop is
  for its light: a flat grey photo scores low, a coloured face high.
"""
import sys
import numpy as np
import onnx
from onnx import TensorProto, helper as h, numpy_helper

nodes, inits, n = [], [], [0]


def op(tipo, *ins, **attrs):
    n[0] += 1
    out = f"t{n[0]}"
    nodes.append(h.make_node(tipo, list(ins), [out], **attrs))
    return out


def const(v):
    n[0] += 1
    name = f"c{n[0]}"
    inits.append(numpy_helper.from_array(np.asarray(v, dtype=np.float32), name))
    return name


def ints(v):
    n[0] += 1
    name = f"i{n[0]}"
    inits.append(numpy_helper.from_array(np.asarray(v, dtype=np.int64), name))
    return name


def canal(x, c):
    return op("Slice", x, ints([c]), ints([c + 1]), ints([1]))


def mul(a, b): return op("Mul", a, b)
def add(a, b): return op("Add", a, b)
def sub(a, b): return op("Sub", a, b)
def div(a, b): return op("Div", a, b)
def relu(a): return op("Relu", a)
def minimo1(a): return sub(const(1), relu(sub(const(1), a)))  # min(1, a)


def modelo(nombre, entrada, forma, salidas, rango, ruta):
    g = h.make_graph(nodes, nombre, [h.make_tensor_value_info(entrada, TensorProto.FLOAT, forma)],
                     [h.make_tensor_value_info(s, TensorProto.FLOAT, ["?"] * rango) for s in salidas], inits)
    m = h.make_model(g, opset_imports=[h.make_opsetid("", 17)])
    m.ir_version = 8
    onnx.checker.check_model(m)
    onnx.save(m, ruta)
    nodes.clear(); inits.clear()


def salida(x, nombre, celdas, k):
    """[1,k,H,W] -> [1,H*W,k] named nombre."""
    t = op("Transpose", x, perm=[0, 2, 3, 1])
    nodes.append(h.make_node("Reshape", [t, ints([1, celdas, k])], [nombre]))


def yunet(ruta):
    x = "input"
    p8 = op("AveragePool", x, kernel_shape=[8, 8], strides=[8, 8])        # [1,3,80,80], BGR
    b, g, r = canal(p8, 0), canal(p8, 1), canal(p8, 2)
    luz = div(add(add(b, g), r), const(3))
    m = minimo1(relu(div(sub(luz, const(40)), const(40))))                 # 1 on the face
    centros = (np.arange(80, dtype=np.float32) + 0.5) * 8
    X = const(np.tile(centros, (80, 1)).reshape(1, 1, 80, 80))
    Y = const(np.tile(centros[:, None], (1, 80)).reshape(1, 1, 80, 80))
    mx, my = mul(m, X), mul(m, Y)
    mapas = op("Concat", m, mx, my, mul(mx, X), mul(my, Y), mul(m, r), mul(m, g), mul(m, b), axis=1)
    # A 40-cell window centred on each stride-32 cell: sums / 1600.
    v = op("AveragePool", mapas, kernel_shape=[40, 40], strides=[4, 4], pads=[18, 18, 18, 18],
           count_include_pad=1)
    a = [canal(v, i) for i in range(8)]
    s0 = add(a[0], const(1e-6))
    cx, cy = div(a[1], s0), div(a[2], s0)
    w = mul(const(4), op("Sqrt", add(relu(sub(div(a[3], s0), mul(cx, cx))), const(1))))
    hh = mul(const(4), op("Sqrt", add(relu(sub(div(a[4], s0), mul(cy, cy))), const(1))))
    rr, gg, bb = div(a[5], s0), div(a[6], s0), div(a[7], s0)
    giro = div(sub(rr, bb), add(add(rr, bb), const(1)))                    # sine of the yaw
    rb = div(add(rr, bb), const(2))
    nod = div(sub(gg, rb), add(add(gg, rb), const(1)))
    col = np.tile(np.arange(20, dtype=np.float32), (20, 1)).reshape(1, 1, 20, 20)
    C, R = const(col), const(col.transpose(0, 1, 3, 2))
    CX, CY = const((col + 0.5) * 32), const((col.transpose(0, 1, 3, 2) + 0.5) * 32)
    dx, dy = sub(cx, CX), sub(cy, CY)
    centro = op("Exp", div(add(mul(dx, dx), mul(dy, dy)), const(-2048)))
    en_cara = op("AveragePool", m, kernel_shape=[4, 4], strides=[4, 4])
    cls = mul(en_cara, centro)
    obj = minimo1(mul(a[0], const(64)))                                    # >= 25 face cells
    u = const(1 / 32)
    bbox = op("Concat", sub(mul(cx, u), C), sub(mul(cy, u), R),
              op("Log", mul(w, u)), op("Log", mul(hh, u)), axis=1)
    ojo = mul(w, const(0.18))
    ojoY = sub(cy, mul(hh, const(0.12)))
    bocaY = add(cy, mul(hh, const(0.20)))
    narizX = add(cx, mul(mul(ojo, const(1.2)), giro))
    narizY = add(ojoY, mul(mul(hh, const(0.32)), sub(const(0.5), mul(nod, const(0.25)))))
    boca = mul(w, const(0.15))
    puntos = [(sub(cx, ojo), ojoY), (add(cx, ojo), ojoY), (narizX, narizY),
              (sub(cx, boca), bocaY), (add(cx, boca), bocaY)]
    kps = op("Concat", *[e for px, py in puntos for e in (sub(mul(px, u), C), sub(mul(py, u), R))], axis=1)
    salida(cls, "cls_32", 400, 1); salida(obj, "obj_32", 400, 1)
    salida(bbox, "bbox_32", 400, 4); salida(kps, "kps_32", 400, 10)
    for st in (8, 16):                                                     # no faces at these strides
        cero = mul(canal(op("AveragePool", x, kernel_shape=[st, st], strides=[st, st]), 0), const(0))
        celdas = (640 // st) ** 2
        salida(cero, f"cls_{st}", celdas, 1); salida(cero, f"obj_{st}", celdas, 1)
        salida(op("Concat", *[cero] * 4, axis=1), f"bbox_{st}", celdas, 4)
        salida(op("Concat", *[cero] * 10, axis=1), f"kps_{st}", celdas, 10)
    modelo("yunet", x, [1, 3, 640, 640],
           [f"{k}_{st}" for st in (8, 16, 32) for k in ("cls", "obj", "bbox", "kps")], 3, ruta)


def auraface(ruta):
    p = op("AveragePool", "input", kernel_shape=[14, 14], strides=[14, 14])  # [1,3,8,8]
    croma = sub(p, op("ReduceMean", p, axes=[1], keepdims=1))
    patron = sub(croma, op("ReduceMean", croma, axes=[2, 3], keepdims=1))
    nodes.append(h.make_node("Flatten", [patron], ["embedding"]))
    modelo("auraface", "input", [1, 3, 112, 112], ["embedding"], 2, ruta)


def spoof(ruta):
    x = "input"
    croma = sub(x, op("ReduceMean", x, axes=[1], keepdims=1))
    todo = dict(axes=[1, 2, 3], keepdims=0)
    c = div(op("ReduceMean", add(relu(croma), relu(op("Neg", croma))), **todo),
            add(op("ReduceMean", x, **todo), const(1)))                    # colour per unit of light
    vivo = mul(sub(c, const(0.05)), const(20))
    dos = op("Concat", op("Neg", vivo), vivo, axis=0)
    nodes.append(h.make_node("Unsqueeze", [dos, ints([0])], ["logits"]))
    modelo("spoof", x, [1, 3, 80, 80], ["logits"], 2, ruta)


if __name__ == "__main__":
    d = sys.argv[1]
    yunet(f"{d}/face_detection_yunet_2023mar.onnx")
    auraface(f"{d}/auraface_v1_glintr100.onnx")
    spoof(f"{d}/face_spoof.onnx")
