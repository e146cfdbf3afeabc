/*
 * Starts MainActivity under Robolectric and checks the start screen, a department tap, spoken
 * results and rest mode.
 */
package com.ml.shubham0204.facenet_android.alcafi.ui

import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ml.shubham0204.facenet_android.MainActivity
import com.ml.shubham0204.facenet_android.MainApplication
import com.ml.shubham0204.facenet_android.alcafi.Flujo
import com.ml.shubham0204.facenet_android.alcafi.esperar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** The main activity as the manifest declares it. */
@RunWith(RobolectricTestRunner::class)
class PantallaTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = (rule.activity.application as MainApplication).checador

    /**
     * Adds two employees in two departments. cambioPersonal is set to the current time after the
     * writes, and the Inicio assertions depend on it.
     */
    private fun conPersonal() {
        app.db.guardarEmpleado("7", "Ana"); app.db.ponerDepto("7", "Cocina", 1)
        app.db.guardarEmpleado("8", "Beto"); app.db.ponerDepto("8", "Caja", 2)
        app.adms.cambioPersonal.value = System.currentTimeMillis()
    }

    @After
    fun motorListo() {
        app.motor   // the warm-up iniciar started ends before the test does
    }

    @Test
    fun theAppStartsOnInicioOfferingTheDepartmentsOnFile() {
        conPersonal()
        rule.onNodeWithText("Elige tu departamento").assertExists()
        rule.onNodeWithText("Cocina").assertExists()
        rule.onNodeWithText("Caja").assertExists()
        // No server address is set in this test.
        rule.onNodeWithText("Sin conexión").assertExists()
    }

    @Test
    fun aTapOnADepartmentStartsTheSearch() {
        conPersonal()
        rule.onNodeWithText("Caja").performClick()
        // Buscando compares by value, so the department name decides equality.
        assertEquals(Flujo.Pantalla.Buscando("Caja"), app.flujo.pantalla.value)
        rule.onNodeWithText("Mira a la cámara").assertExists()
    }

    @Test
    fun aResultIsSpokenWithTheServersPhraseElseItsTitle() {
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The init listener is fired with SUCCESS by hand, so the speech engine counts as ready
        // before any result is shown.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        app.flujo.irA(Flujo.Pantalla.Resultado(false, "No te reconocí", "Acércate"))
        rule.waitForIdle()
        // A result without voz speaks its title; one with voz speaks voz.
        assertEquals("No te reconocí", tts.lastSpokenText)
        app.flujo.irA(Flujo.Pantalla.Resultado(true, "Listo, Ana", "08:00", voz = "Bienvenida, Ana"))
        rule.waitForIdle()
        assertEquals("Bienvenida, Ana", tts.lastSpokenText)
    }

    @Test
    fun inicioRestsAfterReposoSegAndATouchWakesIt() {
        // Sets one second of rest time; reposo must turn true within 5.
        app.ajustes.poner("AlcaReposoSeg", "1")
        esperar(5) { app.flujo.reposo.value }
        // The touch is dispatched on the UI thread as an ACTION_DOWN event, the way a real touch
        // arrives.
        rule.runOnUiThread {
            val t = SystemClock.uptimeMillis()
            rule.activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        }
        assertFalse(app.flujo.reposo.value)
    }
}
