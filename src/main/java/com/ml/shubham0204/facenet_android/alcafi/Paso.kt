package com.ml.shubham0204.facenet_android.alcafi

/** Un paso guiado del enrolamiento: texto a mostrar y pose esperada. */
data class Paso(val texto: String, val pose: Int)
