/*
 * Writes two PNGs, one with a face and one empty frame, into the external "prueba" folder. It then
 * sends the PruebaRostros.ACCION broadcast and checks that resultados.csv gets a header and one
 * row per image.
 */
package com.ml.shubham0204.facenet_android.alcafi

import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ml.shubham0204.facenet_android.MainApplication
import com.ml.shubham0204.facenet_android.alcafi.Caras.Cara
import com.ml.shubham0204.facenet_android.alcafi.Caras.cuadro
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PruebaRostrosTest {
    @Test
    fun theBroadcastWritesOneRowPerTestImage() {
        val ctx = ApplicationProvider.getApplicationContext<MainApplication>()
        val carpeta = File(ctx.getExternalFilesDir(null), "prueba").apply { mkdirs() }
        for ((nombre, b) in listOf("a_cara.png" to cuadro(Cara(320, 240)), "b_vacia.png" to cuadro()))
            File(carpeta, nombre).outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        ctx.sendBroadcast(Intent(PruebaRostros.ACCION))
        // Idling the main looper delivers the broadcast to its receiver.
        shadowOf(Looper.getMainLooper()).idle()
        val csv = File(carpeta, "resultados.csv")
        // The file appears after delivery, so the test polls for it.
        esperar(20) { csv.exists() }
        val filas = csv.readLines().drop(1)
        assertEquals(2, filas.size)
        assertTrue(filas[0].startsWith("a_cara.png,") && !filas[0].endsWith("sin cara"))
        // An image with no face keeps its name and a 0, leaves the measure columns empty and ends
        // with "sin cara".
        assertEquals("b_vacia.png,0,,,,,,,,,,sin cara", filas[1])
    }
}
