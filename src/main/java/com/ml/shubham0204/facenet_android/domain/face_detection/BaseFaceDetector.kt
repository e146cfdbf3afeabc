/*
 * Common ground of the face detectors: the two ways to ask for faces, and the helpers they share
 * to check a box against its image and to read an image from a Uri.
 */
package com.ml.shubham0204.facenet_android.domain.face_detection

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri

abstract class BaseFaceDetector {

    /** The one face of the image at [imageUri], aligned, or the reason there is none. */
    abstract suspend fun getCroppedFace(imageUri: Uri): Result<Bitmap>

    /** Every face of [frameBitmap] with its box. */
    abstract suspend fun getAllCroppedFaces(frameBitmap: Bitmap): List<Pair<Bitmap, Rect>>

    /** True when [rect] is not empty and lies within [bitmap]. */
    protected fun validateRect(bitmap: Bitmap, rect: Rect): Boolean =
        !rect.isEmpty && rect.left >= 0 && rect.top >= 0 &&
            rect.right <= bitmap.width && rect.bottom <= bitmap.height

    /** The decoded image, or null when it can't be read. */
    protected fun getBitmapFromUri(context: Context, uri: Uri): Bitmap? =
        try {
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }
}
