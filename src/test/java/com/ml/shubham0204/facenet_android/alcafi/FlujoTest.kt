/*
 * Drives the app's Flujo end to end under Robolectric. Setup gives pins 7 and 8 templates from
 * patterns 0 and 1, points Adms at a local ServidorAdms, and starts a thread that feeds a new
 * frame every 40 ms. Each test swaps `frente`, which picks the frame from the screen being shown,
 * then calls Flujo's entry points. `llega` waits for the expected screen among every screen
 * recorded in `vistas`, and assertions check the database and what the server received through
 * `srv.de`.
 */
package com.ml.shubham0204.facenet_android.alcafi

import adms.ServidorAdms
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import com.ml.shubham0204.facenet_android.MainApplication
import com.ml.shubham0204.facenet_android.alcafi.Caras.Cara
import com.ml.shubham0204.facenet_android.alcafi.Caras.cuadro
import com.ml.shubham0204.facenet_android.alcafi.Flujo.Pantalla
import java.io.File
import java.util.Collections
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Flujo as the app builds it, on frames the test draws, with Adms on the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class FlujoTest {
    /**
     * Read through the application, so every test works on the instance the app built.
     */
    private val app = ApplicationProvider.getApplicationContext<MainApplication>().checador
    private val flujo get() = app.flujo
    /**
     * Written by the collector coroutine and read by the test thread, hence the synchronized list;
     * reads take a toList snapshot first.
     */
    private val vistas = Collections.synchronizedList(ArrayList<Pantalla>())
    private val ana = cuadro(Cara(320, 240))
    /**
     * Volatile because the feeder thread reads it while tests replace it.
     */
    @Volatile private var frente: (Pantalla) -> Bitmap = { ana }
    @Volatile private var parar = false
    /**
     * The constructor queues one DATA UPDATE user command per employee, so the app can learn both
     * through getrequest.
     */
    private val srv = ServidorAdms("empleado=7|Ana|Cocina|1\nempleado=8|Beto|Cocina|2")

    @Before
    fun preparar() = runBlocking {
        mapOf("AlcaBuscarSeg" to "3", "AlcaElegirSeg" to "5", "AlcaVerificarSeg" to "4", "AlcaResultadoSeg" to "1")
            .forEach { (k, v) -> app.ajustes.poner(k, v) }
        // Templates come from the same centred frames the camera shows, so a pattern-0 frame
        // matches pin 7 and a pattern-1 frame matches pin 8; the `!!` fails setup if no face is
        // found.
        for ((pin, patron) in listOf("7" to 0, "8" to 1)) {
            app.db.guardarEmpleado(pin, if (pin == "7") "Ana" else "Beto")
            app.db.ponerDepto(pin, "Cocina", 1)
            val cara = app.motor.cara(cuadro(Cara(320, 240, patron = patron)))!!
            app.db.guardarPlantilla(pin, app.motor.plantilla(cara).first, Motor.MODELO)
        }
        // Port 0 lets the server take a free port, which iniciar returns.
        app.ajustes.servidor = "http://127.0.0.1:${srv.iniciar(0)}"
        // Every emission is kept, so a screen shown only briefly can still be found after it has
        // been replaced.
        app.scope.launch { flujo.pantalla.collect { vistas.add(it) } }
        Thread {
            while (!parar) {
                val b = frente(flujo.pantalla.value)
                // Each call gets a new copy, so Flujo never receives the bitmap the feeder keeps
                // drawing from.
                flujo.nuevoCuadro(b.copy(Bitmap.Config.ARGB_8888, false))
                Thread.sleep(40)
            }
        }.start()
    }

    @After
    fun fin() {
        parar = true
        // The server address is emptied before the server stops.
        app.ajustes.servidor = ""
        srv.detener()
    }

    /**
     * Waits through esperar for a matching screen, then returns the last match, which is the
     * newest one.
     */
    private inline fun <reified T : Pantalla> llega(seg: Int = 20, crossinline cond: (T) -> Boolean = { true }): T {
        esperar(seg) { vistas.toList().any { it is T && cond(it) } }
        return vistas.toList().last { it is T && cond(it) } as T
    }

    @Test
    fun aCheckInGoesFromTheDepartmentToAnUploadedPunchAndShowsWhatTheServerSaysItWas() {
        flujo.elegirDepto("Cocina")
        // The camera shows pattern 0, so pin 7 is the only candidate. The server has no punch for
        // it yet, an even count, so it reports "fuera".
        val c = llega<Pantalla.Candidatos> { it.estado != null }
        assertEquals(listOf("7"), c.lista.map { it.pin })
        assertEquals("fuera", c.estado!!.estado)
        flujo.elegirPersona(c.lista[0])
        // After the rtlog upload the server counts one punch for pin 7, an odd count, so checada
        // answers tipo=entrada.
        val r = llega<Pantalla.Resultado> { it.tipo.isNotEmpty() }
        assertTrue(r.ok)
        assertEquals("entrada", r.tipo)
        assertTrue(srv.de("rtlog").single().contains("pin=7"))
        assertEquals(1, srv.de("ATTPHOTO").size)
        assertTrue(srv.de("alcafipuntaje").single().contains("result=ok"))
    }

    @Test
    fun anEnrollmentTakesEveryPoseAndLeavesTemplatesAndAFacePhoto() = runBlocking {
        val poses = mapOf(
            "Mira al frente" to cuadro(Cara(320, 240, patron = 2)),
            "Mira un poco a la derecha" to cuadro(Cara(320, 240, patron = 2, giro = 0.42f)),
            "Mira un poco a la izquierda" to cuadro(Cara(320, 240, patron = 2, giro = -0.42f)),
            "Levanta un poco la cara" to cuadro(Cara(320, 240, patron = 2, cabeceo = 0.4f)),
        )
        var ultimo = poses.getValue("Mira al frente")
        // Serves the pose whose prompt is on screen; on any other screen it repeats the last pose
        // served, so the face stays in view between prompts.
        frente = { p -> (p as? Pantalla.Enrolando)?.let { poses[it.mensaje] }?.also { ultimo = it } ?: ultimo }
        app.db.guardarEmpleado("9", "Zoe")
        val respuesta = CompletableDeferred<Int>()
        flujo.enrolar("9", respuesta)
        assertEquals(0, withTimeout(60_000) { respuesta.await() })
        // The four poses must leave five templates.
        assertEquals(5, app.db.plantillas().count { it.pin == "9" })
        assertTrue(File(app.dirRostros, "9.jpg").length() > 0)
        assertTrue(srv.de("biophoto").single().startsWith("biophoto pin=9\t"))
    }

    /**
     * The camera still shows pattern 0, which is already on file for pin 7, so enrolling pin 9
     * must answer 5.
     */
    @Test
    fun enrollingAFaceAlreadyOnFileAnswers5AndKeepsNoTemplate() = runBlocking {
        val respuesta = CompletableDeferred<Int>()
        flujo.enrolar("9", respuesta)
        assertEquals(5, withTimeout(30_000) { respuesta.await() })
        assertTrue(app.db.plantillas().none { it.pin == "9" })
    }

    @Test
    fun aSecondPunchInsideDuplicadaMinIsRefused() {
        // A punch for pin 7 ten seconds before the Adms clock makes the next one a duplicate;
        // elegirPersona is called directly, with no search.
        app.db.marcarChecada("7", app.adms.hora().time - 10_000)
        flujo.elegirPersona(Flujo.Candidato("7", "Ana", 0.9f))
        val r = llega<Pantalla.Resultado>()
        assertFalse(r.ok)
        assertEquals("No se registró tu checada", r.titulo)
        // The refused punch is neither queued locally nor uploaded.
        assertTrue(app.db.pendientes("rtlog", 20).isEmpty() && srv.de("rtlog").isEmpty())
    }

    @Test
    fun aFaceNotCloseEnoughEndsUnrecognised() {
        // Pattern 2 has no template, so no candidate scores close enough.
        val otra = cuadro(Cara(320, 240, patron = 2))
        frente = { otra }
        Thread.sleep(200)   // a frame of Ana drawn just before the switch is no longer the newest
        flujo.elegirDepto("Cocina")
        assertEquals("No te reconocí", llega<Pantalla.Resultado>().titulo)
    }

    @Test
    fun aFlatGreyFaceEndsAsFraudAndTheCandidatesComeBackForARetry() {
        flujo.elegirDepto("Cocina")
        val c = llega<Pantalla.Candidatos>()
        // A grey oval has no colour pattern, and the liveness check scores such a face low, so
        // verification fails.
        val gris = cuadro(Cara(320, 240, patron = -1))
        frente = { gris }
        flujo.elegirPersona(c.lista[0])
        assertEquals("No pude confirmar que eres tú", llega<Pantalla.Resultado>().titulo)
        // After the result, the candidates screen comes back with the retry notice.
        assertEquals("No se pudo verificar. Toca tu foto otra vez", llega<Pantalla.Candidatos> { it.aviso.isNotEmpty() }.aviso)
    }

    @Test
    fun discardingEveryoneOrWaitingTooLongReturnsToInicio() {
        flujo.elegirDepto("Cocina")
        // Cocina has one candidate, so discarding it leaves nobody and Flujo goes straight to
        // Inicio.
        flujo.descartar(llega<Pantalla.Candidatos>().lista[0])
        assertTrue(flujo.pantalla.value is Pantalla.Inicio)
        // Clearing keeps the earlier Inicio from satisfying the next wait.
        vistas.clear()
        flujo.elegirDepto("Cocina")
        llega<Pantalla.Candidatos>()
        // No choice is made here, so Inicio has to return on its own within 10.
        vistas.clear()
        llega<Pantalla.Inicio>(10)
    }
}
