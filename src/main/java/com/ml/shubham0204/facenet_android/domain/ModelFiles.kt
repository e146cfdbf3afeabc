/*
 * Gives native code a filesystem path for bundled model assets, copying each asset into
 * app-private storage under models/ when it is missing or its size differs.
 */
package com.ml.shubham0204.facenet_android.domain

import android.content.Context
import java.io.File

object ModelFiles {
    const val YUNET = "face_detection_yunet_2023mar.onnx"
    const val AURAFACE = "auraface_v1_glintr100.onnx"

    /** Returns an absolute filesystem path for [asset], copying it out of the assets if needed. */
    fun path(context: Context, asset: String): String {
        val f = File(context.filesDir, "models/$asset")
        // If the asset's length can't be read, expected is -1 and only a missing file triggers a
        // copy.
        val expected = try { context.assets.openFd(asset).use { it.length } } catch (e: Exception) { -1L }
        if (!f.exists() || (expected >= 0 && f.length() != expected)) {
            f.parentFile?.mkdirs()
            // Copying to a .tmp file first keeps an interrupted copy away from the final name; the
            // copy buffer is 1 MiB.
            val tmp = File(f.parentFile, "$asset.tmp")
            context.assets.open(asset).use { input -> tmp.outputStream().use { input.copyTo(it, 1 shl 20) } }
            tmp.renameTo(f)
        }
        return f.absolutePath
    }
}
