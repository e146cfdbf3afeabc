/*
 * Bundles a YuNet face detector, an AuraFace embedder and a passive anti-spoof model into one
 * engine. cara picks the largest face in a frame and attaches its width, yaw, brightness, nose
 * pitch and detection time. Callers then pass that Cara to plantilla for an embedding, or its rect
 * to nitidez and vivo for sharpness and liveness scores. parecidos scores an embedding against
 * stored templates and keeps the best score for each pin. plantilla relies on the aligned crop
 * carried by a Cara, so it follows a call to cara.
 */
package com.ml.shubham0204.facenet_android.alcafi

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Rect
import com.ml.shubham0204.facenet_android.domain.embeddings.AuraFace
import com.ml.shubham0204.facenet_android.domain.face_detection.FaceSpoofDetector
import com.ml.shubham0204.facenet_android.domain.face_detection.YuNetFaceDetector
import kotlin.math.asin
import kotlin.math.hypot

/**
 * Motor compartido: detección YuNet + asistentes de calidad + plantilla AuraFace.
 */
class Motor(context: Context) {

    companion object {
        const val MODELO = "auraface-v1"
    }

    /**
     * Public, so callers can also run detection directly instead of going through cara.
     */
    val detector = YuNetFaceDetector(context)
    private val aura = AuraFace(context)

    /** Anti-foto pasivo. */
    private val spoof = FaceSpoofDetector(context)

    /**
     * Bundles one detection with the quality metrics measured on the same frame; anchoPx is the
     * rect width in pixels, used as face size.
     */
    data class Cara(
        val det: YuNetFaceDetector.DetectedFace,
        val anchoPx: Int,
        val giro: Float,
        val luz: Int,
        val msDet: Long,
        /** Posición vertical de la nariz entre ojos y boca (ver [cabeceo]).
         *  Default 0.5 = neutral. */
        val cabeceo: Float = 0.5f,
    )

    /**
     * Detecta la cara más grande del frame y calcula su pose y luz.
     * [msDet] es sólo el tiempo de detección YuNet.
     */
    suspend fun cara(frame: Bitmap): Cara? {
        val t0 = System.currentTimeMillis()
        val res = detector.detect(frame)
        val msDet = System.currentTimeMillis() - t0
        // Picks the face with the largest rect area; a frame with no detections yields null rather
        // than a Cara.
        val d = res.maxByOrNull { it.rect.width() * it.rect.height() } ?: return null
        return Cara(d, d.rect.width(), giro(d), luz(frame, d.rect), msDet, cabeceo(d))
    }

    /**
     * Posición de la CABEZA por los 5 landmarks de YuNet (convención OpenCV):
     * 0=ojo izq · 1=ojo der · 2=nariz · 3=comisura izq · 4=comisura der.
     * Devuelve la posición vertical de la punta de la nariz entre ojos y boca: 0=al ojo · 1=a la boca.
     * 0.5 si faltan landmarks o la distancia ojos-boca es menor de 1 px.
     */
    fun cabeceo(c: YuNetFaceDetector.DetectedFace): Float {
        val lm = c.landmarks
        if (lm.size < 5) return 0.5f
        val yEye = (lm[0].y + lm[1].y) / 2f
        val yMouth = (lm[3].y + lm[4].y) / 2f
        val h = yMouth - yEye
        if (h < 1f) return 0.5f
        // Example: eyes at y=100, mouth at y=160 and nose at y=130 give (130-100)/60 = 0.5. The
        // result is not clamped, so it can fall outside 0..1.
        return (lm[2].y - yEye) / h
    }

    /**
     * Nitidez (varianza del Laplaciano) del RECORTE de CARA escalado a 112×112.
     * Si el rect queda fuera del bitmap o es muy pequeño (<16×16 px), devuelve 0.
     */
    fun nitidez(frame: Bitmap, rect: Rect): Float {
        // Clamp estricto al frame: createBitmap lanza IllegalArgumentException si el rect
        // cae fuera de la imagen.
        val safe = Rect(
            rect.left.coerceAtLeast(0),
            rect.top.coerceAtLeast(0),
            rect.right.coerceAtMost(frame.width),
            rect.bottom.coerceAtMost(frame.height)
        )
        if (safe.width() < 16 || safe.height() < 16) return 0f
        // Scaling every crop to 112×112 keeps the variance comparable between near and far faces.
        val crop = Bitmap.createScaledBitmap(
            Bitmap.createBitmap(frame, safe.left, safe.top, safe.width(), safe.height()),
            112, 112, true
        )
        val px = IntArray(112 * 112)
        crop.getPixels(px, 0, 112, 0, 0, 112, 112)
        // BT.601 luma weights applied to the ARGB int; alpha is ignored.
        val gray = FloatArray(px.size) {
            val c = px[it]
            (((c shr 16) and 0xFF) * 0.299f + ((c shr 8) and 0xFF) * 0.587f + (c and 0xFF) * 0.114f)
        }
        var s = 0.0; var s2 = 0.0; var n = 0
        // Skipping the one-pixel border keeps all four neighbours inside the 112-wide row stride,
        // which gives 110×110 = 12100 samples.
        for (y in 1 until 111) for (x in 1 until 111) {
            val i = y * 112 + x
            val lap = (gray[i - 1] + gray[i + 1] + gray[i - 112] + gray[i + 112] - 4 * gray[i])
            s += lap; s2 += lap * lap; n++
        }
        val mean = s / n
        // Variance is computed as E[x²] minus the squared mean: a flat crop gives 0, and sharper
        // edges give larger values.
        return (s2 / n - mean * mean).toFloat()
    }

    /** Plantilla AuraFace del recorte alineado de la detección de [c]. */
    suspend fun plantilla(c: Cara): Pair<FloatArray, Long> {
        val t0 = System.currentTimeMillis()
        // The measured time covers only the embedding call, not detection.
        val v = aura.getFaceEmbedding(c.det.aligned)
        return v to (System.currentTimeMillis() - t0)
    }

    /**
     * Anti-foto pasivo. Devuelve el SCORE de "es un rostro vivo real" y el tiempo.
     * NO aborta por debajo de un umbral: lo expone al llamador para decidir.
     * Si el rect recortado al frame es menor de 8×8 px, devuelve (0, 0).
     */
    suspend fun vivo(frame: Bitmap, rect: Rect): Pair<Float, Long> {
        val safe = Rect(
            rect.left.coerceAtLeast(0), rect.top.coerceAtLeast(0),
            rect.right.coerceAtMost(frame.width - 1), rect.bottom.coerceAtMost(frame.height - 1)
        )
        // A crop that is too small reports score 0 and time 0 instead of calling the model.
        if (safe.width() < 8 || safe.height() < 8) return 0f to 0L
        val d = spoof.detectSpoof(frame, safe)
        return d.realScore to d.timeMillis
    }

    /**
     * Ángulo de GIRO en grados (~0 de frente), estimado por el desplazamiento horizontal de la
     * nariz respecto al centro de los ojos, normalizado por la distancia entre ojos.
     * 0 si faltan landmarks o los ojos están a menos de 1 px.
     */
    fun giro(c: YuNetFaceDetector.DetectedFace): Float {
        val lm = c.landmarks
        if (lm.size < 3) return 0f
        val eyeCx = (lm[0].x + lm[1].x) / 2f
        val eyeDist = hypot(lm[1].x - lm[0].x, lm[1].y - lm[0].y)
        if (eyeDist < 1f) return 0f
        // Dividing by 0.6 maps a nose offset of 0.6 eye distances to 90°. Example: eyes 60 px
        // apart and the nose 18 px right of centre give 18/60/0.6 = 0.5, which is 30°. The clamp
        // keeps asin defined.
        val sin = ((lm[2].x - eyeCx) / eyeDist / 0.6f).coerceIn(-1f, 1f)
        return Math.toDegrees(asin(sin.toDouble())).toFloat()
    }

    /**
     * Luminancia media SOLO en los píxeles de la CARA, 0..255.
     * Submuestreo: un píxel cada [step] filas/columnas (ancho de la cara / 24).
     */
    fun luz(frame: Bitmap, rect: Rect): Int {
        val x1 = rect.left.coerceAtLeast(0)
        val y1 = rect.top.coerceAtLeast(0)
        val x2 = rect.right.coerceAtMost(frame.width - 1)
        val y2 = rect.bottom.coerceAtMost(frame.height - 1)
        if (x2 <= x1 || y2 <= y1) return 0
        // Example: a face 240 px wide gives a step of 10, so about 25×25 pixels are sampled. Faces
        // narrower than 48 px get a step of 1.
        val step = (((x2 - x1).coerceAtLeast(1)) / 24).coerceAtLeast(1)
        var sum = 0L; var n = 0
        var y = y1; while (y <= y2) {
            var x = x1; while (x <= x2) {
                val c = frame.getPixel(x, y)
                // These integer weights over 1000 match the float weights used in nitidez; the
                // division truncates per pixel.
                sum += ((c shr 16 and 0xFF) * 299 + (c shr 8 and 0xFF) * 587 + (c and 0xFF) * 114) / 1000
                n++; x += step
            }
            y += step
        }
        return if (n == 0) 0 else (sum / n).toInt()
    }

    /**
     * Producto escalar máximo de cada pin entre [v] y sus plantillas.
     * [pines] acota el cálculo a ese conjunto (opcional).
     */
    fun parecidos(
        v: FloatArray,
        plantillas: List<Db.Plantilla>,
        pines: Set<String>? = null,
    ): Map<String, Float> {
        val mejor = HashMap<String, Float>()
        for (pl in plantillas) {
            if (pines != null && pl.pin !in pines) continue
            var d = 0f
            // Iterates over v's length, so each stored vector must be at least that long.
            for (i in v.indices) d += v[i] * pl.vector[i]
            // A pin not seen yet starts at -2, so any higher dot product records it. For
            // unit-length vectors, whose dot products lie in -1..1, the first template of each pin
            // always does.
            val actual = mejor[pl.pin] ?: -2f
            if (d > actual) mejor[pl.pin] = d
        }
        // Pins that were filtered out, or that have no templates, are absent from the map.
        return mejor
    }
}
