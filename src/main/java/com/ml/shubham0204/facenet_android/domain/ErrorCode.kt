/*
 * Why a face could not be taken from an image; carried by AppException.
 */
package com.ml.shubham0204.facenet_android.domain

enum class ErrorCode {
    FACE_DETECTOR_FAILURE,
    NO_FACE,
    MULTIPLE_FACES,
}
