/*
 * Passive anti-spoof check with an ONNX Runtime session built once in init from the path
 * ModelFiles.path returns. detectSpoof crops a square around the face box, scales it to 80x80,
 * packs it into planar RGB floats, runs the session under a mutex on the Default dispatcher and
 * turns the two logits (spoof, live) into the probability that the face is live.
 */
package com.ml.shubham0204.facenet_android.domain.face_detection

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import com.ml.shubham0204.facenet_android.domain.ModelFiles
import java.nio.FloatBuffer
import kotlin.math.exp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class FaceSpoofDetector(context: Context) {

    /** realScore: 0..1, how sure the model is that the face is live. */
    data class FaceSpoofResult(val realScore: Float, val timeMillis: Long)

    /** Side of the square model input. */
    private val size = 80
    /** The crop is this many times the larger side of the face box, so some ground is seen. */
    private val escala = 1.5f
    private val env = OrtEnvironment.getEnvironment()
    private val session: OrtSession
    private val mutex = Mutex()

    init {
        val opts = OrtSession.SessionOptions().apply {
            setIntraOpNumThreads(2)
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
        }
        session = env.createSession(ModelFiles.path(context, "face_spoof.onnx"), opts)
    }

    suspend fun detectSpoof(frame: Bitmap, rect: Rect): FaceSpoofResult =
        withContext(Dispatchers.Default) {
            val t0 = System.currentTimeMillis()
            // Square around the box centre, clamped to the frame.
            val lado = (maxOf(rect.width(), rect.height()) * escala).toInt()
                .coerceIn(1, minOf(frame.width, frame.height))
            val x0 = (rect.centerX() - lado / 2).coerceIn(0, frame.width - lado)
            val y0 = (rect.centerY() - lado / 2).coerceIn(0, frame.height - lado)
            val crop = Bitmap.createScaledBitmap(Bitmap.createBitmap(frame, x0, y0, lado, lado), size, size, true)
            val px = IntArray(size * size)
            crop.getPixels(px, 0, size, 0, 0, size, size)
            val plane = size * size
            val fb = FloatBuffer.allocate(3 * plane)
            val arr = fb.array()
            for (i in 0 until plane) {
                val p = px[i]
                arr[i] = ((p shr 16) and 0xFF).toFloat()
                arr[plane + i] = ((p shr 8) and 0xFF).toFloat()
                arr[2 * plane + i] = (p and 0xFF).toFloat()
            }
            val logits = mutex.withLock {
                OnnxTensor.createTensor(env, fb, longArrayOf(1, 3, size.toLong(), size.toLong())).use { t ->
                    session.run(mapOf(session.inputNames.first() to t)).use { out ->
                        (out[0] as OnnxTensor).floatBuffer.let { b -> FloatArray(b.remaining()).also { b.get(it) } }
                    }
                }
            }
            // Softmax of (spoof, live): the live share.
            val vivo = 1f / (1f + exp(logits[0] - logits[1]))
            FaceSpoofResult(vivo, System.currentTimeMillis() - t0)
        }
}
