/*
 * Error type that carries an ErrorCode instead of a message.
 */
package com.ml.shubham0204.facenet_android.domain

class AppException(val errorCode: ErrorCode) : Exception()
