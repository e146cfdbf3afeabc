/*
 * Turns an aligned face bitmap into an L2-normalized embedding with an ONNX Runtime session built
 * once in init from the path ModelFiles.path returns. getFaceEmbedding scales the bitmap to
 * 112x112 and packs it into a planar float buffer with toInput. It then runs the session under a
 * mutex on the Default dispatcher and normalizes the first output with l2Normalize.
 */
package com.ml.shubham0204.facenet_android.domain.embeddings

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import com.ml.shubham0204.facenet_android.domain.ModelFiles
import java.nio.FloatBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.sqrt

/**
 * Face recognition with AuraFace, exported to ONNX.
 *
 * Input: aligned + cropped face bitmap (scaled to 112x112 if needed). Output: L2-normalized FloatArray.
 *
 * Input preprocessing: RGB channels are normalized to [-1, 1] with (x - 127.5) / 127.5.
 */
class AuraFace(context: Context) {
    /**
     * Side length in pixels of the square input; also used as the getPixels stride and to size
     * each channel plane.
     */
    private val size = 112
    private val env = OrtEnvironment.getEnvironment()
    private val session: OrtSession
    /**
     * Lets only one coroutine at a time run inference on this instance's session.
     */
    private val mutex = Mutex()

    init {
        val opts = OrtSession.SessionOptions().apply {
            setIntraOpNumThreads(4)
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
        }
        val modelPath = ModelFiles.path(context, ModelFiles.AURAFACE)
        session = env.createSession(modelPath, opts)
    }

    suspend fun getFaceEmbedding(alignedFace: Bitmap): FloatArray =
        withContext(Dispatchers.Default) {
            val scaled =
                if (alignedFace.width != size || alignedFace.height != size) {
                    Bitmap.createScaledBitmap(alignedFace, size, size, true)
                } else {
                    alignedFace
                }
            val input: FloatBuffer = scaled.toInput()
            // NCHW shape with batch 1, matching the three consecutive planes that toInput writes.
            val shape = longArrayOf(1, 3, size.toLong(), size.toLong())
            mutex.withLock {
                OnnxTensor.createTensor(env, input, shape).use { t ->
                    session.run(mapOf(session.inputNames.first() to t)).use { out ->
                        val v = (out[0] as OnnxTensor).floatBuffer.let { b -> FloatArray(b.remaining()).also { b.get(it) } }
                        l2Normalize(v)
                    }
                }
            }
        }

    private fun Bitmap.toInput(): FloatBuffer {
        val px = IntArray(size * size)
        // Reads size×size pixels from the top-left with row stride size, so the bitmap must
        // already be size×size, which getFaceEmbedding ensures.
        getPixels(px, 0, size, 0, 0, size, size)
        val fb = FloatBuffer.allocate(size * size * 3)
        val arr = fb.array()
        val plane = size * size
        // Plane-major CHW layout
        for (i in 0 until plane) {
            val p = px[i]
            // Pixels are packed ARGB ints and alpha is dropped; for example, red 255 gives 1.0 and
            // red 0 gives -1.0.
            val r = ((p shr 16) and 0xFF).toFloat()
            val g = ((p shr 8) and 0xFF).toFloat()
            val b = (p and 0xFF).toFloat()
            // (x - 127.5) / 127.5 maps each channel to [-1, 1].
            arr[i] = (r - 127.5f) / 127.5f
            arr[plane + i] = (g - 127.5f) / 127.5f
            arr[2 * plane + i] = (b - 127.5f) / 127.5f
        }
        return fb
    }

    private fun l2Normalize(v: FloatArray): FloatArray {
        var s = 0f
        for (f in v) s += f * f
        // A zero vector is divided by 1 and stays zero instead of becoming NaN; [3, 4] gives n = 5
        // and [0.6, 0.8].
        val n = sqrt(s).let { if (it > 0f) it else 1f }
        return FloatArray(v.size) { v[it] / n }
    }
}
