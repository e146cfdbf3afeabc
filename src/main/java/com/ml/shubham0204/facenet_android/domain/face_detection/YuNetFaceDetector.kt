/*
 * Detects faces with a YuNet ONNX model run through ONNX Runtime and returns each face warped into
 * a 112x112 crop aligned by its five landmarks. detect drives the pipeline. It scales the bitmap
 * so its longer side is 640, draws it at the top-left of a black 640x640 canvas and packs it into
 * planar floats. The model then runs under a mutex on the single shared session. Each stride's
 * output grid is decoded into boxes and landmarks, mapped back to source pixels, pruned by greedy
 * non-maximum suppression and aligned with a least-squares similarity transform. getCroppedFace
 * and getAllCroppedFaces both build on detect.
 */
package com.ml.shubham0204.facenet_android.domain.face_detection

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.net.Uri
import com.ml.shubham0204.facenet_android.domain.AppException
import com.ml.shubham0204.facenet_android.domain.ErrorCode
import com.ml.shubham0204.facenet_android.domain.ModelFiles
import java.nio.FloatBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Pure-Kotlin YuNet detector (2023mar ONNX model). Produces an already-aligned
 * 112x112 face via its 5 landmarks + ArcFace similarity transform.
 */
class YuNetFaceDetector(
    private val context: Context,
    private val scoreThreshold: Float = 0.75f,
    private val nmsThreshold: Float = 0.3f,
) : BaseFaceDetector() {

    /**
     * Side of the square model input; each stride's output grid is inputSize/stride cells wide,
     * e.g. 80, 40 and 20 cells for strides 8, 16 and 32.
     */
    private val inputSize = 640
    /**
     * decode looks up cls_, obj_, bbox_ and kps_ tensors suffixed by each stride, so all twelve
     * outputs must exist or getValue throws.
     */
    private val strides = intArrayOf(8, 16, 32)
    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    private val session: OrtSession
    /**
     * Serializes session.run, so concurrent detect calls take turns on the one session while
     * preprocessing and decoding still run in parallel.
     */
    private val mutex = Mutex()

    init {
        val opts = OrtSession.SessionOptions().apply {
            setIntraOpNumThreads(2)
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
        }
        // The session is created in the constructor, so an unreadable model file makes
        // construction throw rather than the first detection.
        session = env.createSession(ModelFiles.path(context, ModelFiles.YUNET), opts)
    }

    data class DetectedFace(
        val rect: Rect,
        val landmarks: List<PointF>,
        val score: Float,
        val aligned: Bitmap, // already 112x112
    )

    override suspend fun getCroppedFace(imageUri: Uri): Result<Bitmap> =
        withContext(Dispatchers.IO) {
            /**
             * A null bitmap maps to FACE_DETECTOR_FAILURE, zero faces to NO_FACE and more than one
             * face to MULTIPLE_FACES; only a single-face image yields a crop.
             */
            val bmp = getBitmapFromUri(context, imageUri)
                ?: return@withContext Result.failure(AppException(ErrorCode.FACE_DETECTOR_FAILURE))
            val faces = detect(bmp)
            when {
                faces.isEmpty() -> Result.failure(AppException(ErrorCode.NO_FACE))
                faces.size > 1 -> Result.failure(AppException(ErrorCode.MULTIPLE_FACES))
                else -> Result.success(faces[0].aligned)
            }
        }

    /** Returns the aligned face and its bounding box for every detection that passes validateRect. */
    override suspend fun getAllCroppedFaces(frameBitmap: Bitmap): List<Pair<Bitmap, Rect>> =
        detect(frameBitmap)
            .filter { validateRect(frameBitmap, it.rect) }
            .map { it.aligned to it.rect }

    // ---- core pipeline -------------------------------------------------------

    suspend fun detect(bitmap: Bitmap): List<DetectedFace> = withContext(Dispatchers.Default) {
        // Brings the longer side to 640; a 1280x960 image gives 0.5 and is drawn as 640x480, while
        // images smaller than 640 are scaled up.
        val scale = inputSize.toFloat() / max(bitmap.width, bitmap.height)
        val inputBuffer = toInputBuffer(bitmap, scale)
        val outputs = mutex.withLock { runModel(inputBuffer) }
        // Boxes come out in 640-space, and multiplying by 1/scale (2 in the example above) returns
        // them to source-bitmap coordinates, which align relies on.
        val decoded = decode(outputs)
            .map { it.scaled(1f / scale) } // back to original-bitmap pixel space
        val nms = nms(decoded)
        // Corners are truncated and not clipped, so a rect can extend past the bitmap; only
        // getAllCroppedFaces filters through validateRect.
        nms.map { raw ->
            DetectedFace(
                rect = Rect(raw.x1.toInt(), raw.y1.toInt(), raw.x2.toInt(), raw.y2.toInt()),
                landmarks = raw.kps,
                score = raw.score,
                aligned = align(bitmap, raw.kps),
            )
        }
    }

    /** Resize (aspect-preserving, top-left, padded with black) + NCHW BGR float32 (no mean/std). */
    private fun toInputBuffer(bitmap: Bitmap, scale: Float): FloatBuffer {
        // Clamped to at least 1 so createScaledBitmap never gets a zero dimension for very thin
        // images; the rest of the canvas stays black.
        val newW = (bitmap.width * scale).toInt().coerceIn(1, inputSize)
        val newH = (bitmap.height * scale).toInt().coerceIn(1, inputSize)
        val padded = Bitmap.createBitmap(inputSize, inputSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(padded)
        canvas.drawColor(Color.BLACK)
        val scaled = Bitmap.createScaledBitmap(bitmap, newW, newH, true)
        canvas.drawBitmap(scaled, 0f, 0f, null)

        val pixels = IntArray(inputSize * inputSize)
        padded.getPixels(pixels, 0, inputSize, 0, 0, inputSize, inputSize)
        val plane = inputSize * inputSize
        val buf = FloatBuffer.allocate(3 * plane)
        val arr = buf.array()
        // Android pixels are packed ARGB ints with blue in the low byte; each channel fills its
        // own 640*640 plane in B, G, R order as raw 0–255 values, with alpha dropped.
        for (i in 0 until plane) {
            val p = pixels[i]
            arr[i] = (p and 0xFF).toFloat() // B
            arr[plane + i] = ((p shr 8) and 0xFF).toFloat() // G
            arr[2 * plane + i] = ((p shr 16) and 0xFF).toFloat() // R
        }
        // Writes go through array(), so the position stays 0 and createTensor reads the whole
        // buffer.
        return buf
    }

    private fun runModel(input: FloatBuffer): Map<String, FloatArray> {
        val shape = longArrayOf(1, 3, inputSize.toLong(), inputSize.toLong())
        // use closes both the tensor and the result; each output is first copied into a FloatArray
        // keyed by its name, so the map outlives the native buffers.
        OnnxTensor.createTensor(env, input, shape).use { tensor ->
            session.run(mapOf(session.inputNames.first() to tensor)).use { result ->
                return result.associate { (name, value) ->
                    val t = value as OnnxTensor
                    val fb = t.floatBuffer
                    val arr = FloatArray(fb.remaining())
                    fb.get(arr)
                    name to arr
                }
            }
        }
    }

    private fun decode(out: Map<String, FloatArray>): List<RawFace> {
        val results = ArrayList<RawFace>()
        for (stride in strides) {
            val cls = out.getValue("cls_$stride")
            val obj = out.getValue("obj_$stride")
            val bbox = out.getValue("bbox_$stride")
            val kps = out.getValue("kps_$stride")
            val cols = inputSize / stride
            val rows = inputSize / stride
            for (row in 0 until rows) {
                for (col in 0 until cols) {
                    // Row-major cell index; bbox holds 4 values and kps 10 values per cell at this
                    // index.
                    val idx = row * cols + col
                    // Final score = sqrt(cls * obj), both clamped to [0, 1].
                    val score = sqrt(((cls[idx].coerceIn(0f, 1f) * obj[idx].coerceIn(0f, 1f))))
                    // With cls 0.9 and obj 0.7 the score is sqrt(0.63) ≈ 0.794, which passes the
                    // default threshold of 0.75.
                    if (score < scoreThreshold) continue

                    // Center offsets are in cell units, so col 10 with offset 0.5 at stride 8
                    // gives cx = 84 px; width and height are log-encoded, so exp(0)*8 = 8 px.
                    val cx = (col + bbox[idx * 4]) * stride
                    val cy = (row + bbox[idx * 4 + 1]) * stride
                    val w = exp(bbox[idx * 4 + 2]) * stride
                    val h = exp(bbox[idx * 4 + 3]) * stride

                    // Landmarks are decoded like the center, as offsets from the cell corner and
                    // without exp.
                    val landmarks = (0 until 5).map { k ->
                        val lx = (col + kps[idx * 10 + k * 2]) * stride
                        val ly = (row + kps[idx * 10 + k * 2 + 1]) * stride
                        PointF(lx, ly)
                    }
                    results.add(RawFace(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2, landmarks, score))
                }
            }
        }
        return results
    }

    private data class RawFace(
        val x1: Float,
        val y1: Float,
        val x2: Float,
        val y2: Float,
        val kps: List<PointF>,
        val score: Float,
    ) {
        /**
         * Negative spans are clamped to zero, so an inverted box has zero area.
         */
        val area: Float get() = max(0f, x2 - x1) * max(0f, y2 - y1)
        /**
         * Scaling about the origin suits the input layout, because the image was drawn at the
         * top-left with no offset.
         */
        fun scaled(s: Float) =
            RawFace(
                x1 * s,
                y1 * s,
                x2 * s,
                y2 * s,
                kps.map { PointF(it.x * s, it.y * s) },
                score,
            )
    }

    private fun nms(faces: List<RawFace>): List<RawFace> {
        // Keeps the best remaining box and drops every box whose IoU with it exceeds nmsThreshold,
        // so the output comes out in descending score order.
        val sorted = faces.sortedByDescending { it.score }.toMutableList()
        val kept = ArrayList<RawFace>()
        while (sorted.isNotEmpty()) {
            val top = sorted.removeAt(0)
            kept.add(top)
            sorted.removeAll { iou(top, it) > nmsThreshold }
        }
        return kept
    }

    /**
     * (0,0,10,10) and (5,0,15,10) give intersection 50 and union 150, an IoU of 0.333, so with 0.3
     * the weaker box is dropped; a zero union counts as no overlap.
     */
    private fun iou(a: RawFace, b: RawFace): Float {
        val iw = max(0f, min(a.x2, b.x2) - max(a.x1, b.x1))
        val ih = max(0f, min(a.y2, b.y2) - max(a.y1, b.y1))
        val inter = iw * ih
        val union = a.area + b.area - inter
        return if (union <= 0f) 0f else inter / union
    }

    // ---- alignment -----------------------------------------------------------
    //
    // Similarity transform (scale+rotation+translation, no shear) mapping
    // detected landmarks onto the canonical ArcFace template.

    private fun align(src: Bitmap, kps: List<PointF>): Bitmap {
        // m maps source landmarks onto the template, so drawing src through it lands the face in
        // the crop; anything outside is clipped and uncovered pixels stay transparent.
        val m = similarityTransform(kps, ARCFACE_TEMPLATE)
        val out = Bitmap.createBitmap(ALIGNED_SIZE, ALIGNED_SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // Bitmap filtering smooths sampling when the transform scales or rotates.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        canvas.drawBitmap(src, m, paint)
        return out
    }

    companion object {
        /**
         * Side of every aligned crop, in the same coordinates as the template.
         */
        const val ALIGNED_SIZE = 112

        // ArcFace reference template (112x112), LeftEye, RightEye, Nose, LeftMouth, RightMouth.
        val ARCFACE_TEMPLATE = listOf(
            PointF(38.2946f, 51.6963f),
            PointF(73.5318f, 51.5014f),
            PointF(56.0252f, 71.7366f),
            PointF(41.5493f, 92.3655f),
            PointF(70.7299f, 92.2041f),
        )

        /**
         * Returns a Matrix M such that M maps src landmarks onto dst template (forward direction).
         */
        fun similarityTransform(src: List<PointF>, dst: List<PointF>): Matrix {
            // Both point sets are centered on their means, so the fit reduces to a rotation-scale
            // from centered sums, computed in doubles.
            val n = src.size
            var mxS = 0.0; var myS = 0.0; var mxD = 0.0; var myD = 0.0
            for (i in 0 until n) { mxS += src[i].x; myS += src[i].y; mxD += dst[i].x; myD += dst[i].y }
            mxS /= n; myS /= n; mxD /= n; myD /= n

            var num1 = 0.0 // sum (sx*dx + sy*dy)
            var num2 = 0.0 // sum (sx*dy - sy*dx)
            var den = 0.0  // sum (sx*sx + sy*sy)
            for (i in 0 until n) {
                val sx = src[i].x - mxS; val sy = src[i].y - myS
                val dx = dst[i].x - mxD; val dy = dst[i].y - myD
                num1 += sx * dx + sy * dy
                num2 += sx * dy - sy * dx
                den += sx * sx + sy * sy
            }
            // Least-squares fit of dst ≈ [a −b; b a]·src + t. If all source points coincide, den
            // is 0 and the identity rotation-scale is used.
            val a = if (den == 0.0) 1.0 else num1 / den
            val b = if (den == 0.0) 0.0 else num2 / den
            // Chosen so the source centroid lands exactly on the template centroid.
            val tx = mxD - (a * mxS - b * myS)
            val ty = myD - (b * mxS + a * myS)

            val forward = Matrix()
            // Row-major values for setValues: x' = a·x − b·y + tx and y' = b·x + a·y + ty.
            val f = floatArrayOf(
                a.toFloat(), (-b).toFloat(), tx.toFloat(),
                b.toFloat(), a.toFloat(), ty.toFloat(),
                0f, 0f, 1f,
            )
            forward.setValues(f)
            return forward
        }
    }
}
