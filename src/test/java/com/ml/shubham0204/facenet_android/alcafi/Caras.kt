package com.ml.shubham0204.facenet_android.alcafi

import android.graphics.Bitmap
import android.graphics.Color

/** Camera frames for the stand-in models: a dark ground with one bright oval per face. */
object Caras {
    /**
     * patron 0..2 paints one of three colour patterns (who it is), -1 a flat grey photo; giro is
     * the sine of the yaw and cabeceo the nod, both set through the face's tint.
     */
    data class Cara(
        val cx: Int, val cy: Int, val ancho: Int = 180, val patron: Int = 0,
        val giro: Float = 0f, val cabeceo: Float = 0f,
    )

    fun cuadro(vararg caras: Cara, w: Int = 640, h: Int = 480): Bitmap {
        val px = IntArray(w * h) { Color.rgb(20, 20, 20) }
        for (c in caras) {
            val a = c.ancho / 2f; val b = a * 1.2f
            val m = 130 * (1 - c.cabeceo)
            val base = floatArrayOf(m * (1 + c.giro), 130 * (1 + c.cabeceo), m * (1 - c.giro))
            for (y in maxOf(0, (c.cy - b).toInt()) until minOf(h, (c.cy + b).toInt() + 1))
                for (x in maxOf(0, (c.cx - a).toInt()) until minOf(w, (c.cx + a).toInt() + 1)) {
                    val dx = (x - c.cx) / a; val dy = (y - c.cy) / b
                    if (dx * dx + dy * dy > 1) continue
                    val d = when (c.patron) {
                        -1 -> intArrayOf(0, 0, 0)
                        0 -> if (dx < 0) intArrayOf(40, 0, -40) else intArrayOf(-40, 0, 40)
                        1 -> if (dy < 0) intArrayOf(-20, 40, -20) else intArrayOf(20, -40, 20)
                        else -> if ((dx < 0) == (dy < 0)) intArrayOf(40, -40, 0) else intArrayOf(-40, 40, 0)
                    }
                    val k = { i: Int -> (base[i] + d[i]).toInt().coerceIn(0, 255) }
                    px[y * w + x] = Color.rgb(k(0), k(1), k(2))
                }
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }
}
