/*
 * Checks the app's engine on frames drawn by Caras. It covers matching between templates,
 * liveness, where a detected face lies and how wide it is, and the pose, light and sharpness
 * measures, including their values with no landmarks and on boxes partly or wholly outside the
 * frame.
 */
package com.ml.shubham0204.facenet_android.alcafi

import android.graphics.Rect
import androidx.test.core.app.ApplicationProvider
import com.ml.shubham0204.facenet_android.MainApplication
import com.ml.shubham0204.facenet_android.alcafi.Caras.Cara
import com.ml.shubham0204.facenet_android.alcafi.Caras.cuadro
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MotorTest {
    private val motor = ApplicationProvider.getApplicationContext<MainApplication>().checador.motor

    @Test
    fun aFaceMatchesItsOwnTemplateNotAnothersAndOnlyAColouredFaceIsLive() = runBlocking {
        val ana = motor.cara(cuadro(Cara(320, 240)))!!
        val otraToma = motor.cara(cuadro(Cara(280, 260, ancho = 200)))!!
        val beto = motor.cara(cuadro(Cara(320, 240, patron = 1)))!!
        // Templates come from centred patterns 0 and 1. The probe is pattern 0 moved and drawn
        // wider, so it must score above 0.9 against pin 1 and below 0.3 against pin 2.
        val plantillas = listOf(Db.Plantilla("1", motor.plantilla(ana).first), Db.Plantilla("2", motor.plantilla(beto).first))
        val s = motor.parecidos(motor.plantilla(otraToma).first, plantillas)
        assertTrue("$s", s.getValue("1") > 0.9f && s.getValue("2") < 0.3f)
        val gris = cuadro(Cara(320, 240, patron = -1))
        // The first value of vivo is the score: above 0.9 for a coloured face, below 0.3 for a
        // flat grey one.
        assertTrue(motor.vivo(cuadro(Cara(320, 240)), ana.det.rect).first > 0.9f)
        assertTrue(motor.vivo(gris, motor.cara(gris)!!.det.rect).first < 0.3f)
    }

    @Test
    fun detectionFindsEachFaceWhereItWasDrawn() = runBlocking {
        // Portrait 480x640 frame; the box centre must fall within 10 px of where the oval was
        // drawn, and its width within 15 px of the default 180.
        val c = motor.cara(cuadro(Cara(200, 400), w = 480, h = 640))!!
        assertEquals(200f, c.det.rect.exactCenterX(), 10f)
        assertEquals(400f, c.det.rect.exactCenterY(), 10f)
        assertEquals(180f, c.anchoPx.toFloat(), 15f)
        assertEquals(2, motor.detector.detect(cuadro(Cara(150, 240), Cara(490, 240, patron = 1))).size)
        // A frame with no oval gives null rather than a face.
        assertNull(motor.cara(cuadro()))
    }

    @Test
    fun poseLightAndSharpnessFollowTheFaceAndHoldAtTheEdges() = runBlocking {
        val f = cuadro(Cara(320, 240))
        val recto = motor.cara(f)!!
        assertEquals(0f, recto.giro, 3f)
        // Caras takes giro as a sine, and asin(0.42) is about 24.8 degrees, so giro is expected in
        // degrees, within 4.
        assertEquals(25f, motor.cara(cuadro(Cara(320, 240, giro = 0.42f)))!!.giro, 4f)
        // A raised face must lower cabeceo by at least 0.06.
        assertTrue(recto.cabeceo - motor.cara(cuadro(Cara(320, 240, cabeceo = 0.4f)))!!.cabeceo >= 0.06f)
        // With no landmarks, giro falls back to 0 and cabeceo to 0.5.
        val sinPuntos = recto.det.copy(landmarks = emptyList())
        assertEquals(0f, motor.giro(sinPuntos))
        assertEquals(0.5f, motor.cabeceo(sinPuntos))
        assertTrue(recto.luz > 60 && motor.nitidez(f, recto.det.rect) > 10f)
        // A box on the flat background has no sharpness at all.
        assertEquals(0f, motor.nitidez(f, Rect(10, 10, 20, 20)))
        // A box running past the 640x480 edge measures the same as the clipped box, and a box
        // wholly outside gives light 0.
        assertEquals(motor.luz(f, Rect(400, 200, 639, 479)), motor.luz(f, Rect(400, 200, 900, 700)))
        assertEquals(0, motor.luz(f, Rect(700, 500, 800, 600)))
    }

    @Test
    fun parecidosKeepsEachPinsBestWithinThePinFilter() {
        // Scores are dot products with v: 0.2 and 0.9 for pin 1, and 0.5 for pin 2. Pin 1 keeps
        // its best, 0.9, and the set argument drops every other pin.
        val v = floatArrayOf(1f, 0f)
        val pl = listOf(Db.Plantilla("1", floatArrayOf(0.2f, 1f)), Db.Plantilla("1", floatArrayOf(0.9f, 0f)),
            Db.Plantilla("2", floatArrayOf(0.5f, 0f)))
        assertEquals(mapOf("1" to 0.9f, "2" to 0.5f), motor.parecidos(v, pl))
        assertEquals(mapOf("2" to 0.5f), motor.parecidos(v, pl, setOf("2")))
    }
}
