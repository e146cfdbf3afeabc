/*
 * Fixed ARGB colors: dark greyish tones for background, cards, borders and text, plus brand and
 * status accents; being internal, the object is readable only within this module.
 */
package com.ml.shubham0204.facenet_android.alcafi.ui

import androidx.compose.ui.graphics.Color

/**
 * Colores de la identidad visual de la app.
 */
internal object Marca {
    // colores base
    val Fondo = Color(0xFF31313E)
    val Tarjeta = Color(0xFF3E3E4E)
    val TarjetaAlta = Color(0xFF4A4A5C)
    val Borde = Color(0xFF55556A)
    val Texto = Color(0xFFFFFFFF)
    val Tenue = Color(0xFFA8A8B8)

    // colores de la identidad y de estados
    val Naranja  = Color(0xFFF06A35)
    val Turquesa = Color(0xFF17A2B8)
    val Verde = Color(0xFF28A745)
    val Rojo  = Color(0xFFE3202D)
    val Ambar = Color(0xFFED8F47)
}
