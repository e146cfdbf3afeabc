/*
 * Runs the app's own Adms against ServidorAdms over HTTP on loopback under Robolectric. It covers
 * linking and staff sync, each command kind with its answer code, queue uploads while the server
 * is down and after it returns, a 401 on punches, and queFue and estadoDe. Every test points
 * ajustes.servidor at a server made by servidor, and fin clears that setting and stops every
 * server started.
 */
package com.ml.shubham0204.facenet_android.alcafi

import adms.ServidorAdms
import androidx.test.core.app.ApplicationProvider
import com.ml.shubham0204.facenet_android.MainApplication
import java.security.MessageDigest
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Adms as the app builds it, against the stand-in server over real HTTP on loopback. */
@RunWith(RobolectricTestRunner::class)
class AdmsTest {
    private val app = ApplicationProvider.getApplicationContext<MainApplication>().checador
    private val servidores = ArrayList<ServidorAdms>()

    /**
     * Port 0 lets iniciar pick a free port and return it. The option AlcaLatidoSeg is set to "3"
     * before the app is pointed at the new address, and each server is kept so fin can stop it.
     */
    private fun servidor(semilla: String, puerto: Int = 0): ServidorAdms {
        val s = ServidorAdms(semilla).also { servidores.add(it) }
        val p = s.iniciar(puerto)
        app.ajustes.poner("AlcaLatidoSeg", "3")
        app.ajustes.servidor = "http://127.0.0.1:$p"
        return s
    }

    @After
    fun fin() {
        app.motor   // the warm-up iniciar started ends before the test does
        app.ajustes.servidor = ""
        servidores.forEach { it.detener() }
    }

    @Test
    fun fromAnEmptyAppTheLoopLinksTakesTheStaffAndAnswersEachCommandOnce() {
        // This starts the offset far off, 5000, so the check below shows that linking brought
        // desfaseSeg back within ±2 seconds.
        app.ajustes.desfaseSeg = 5000
        val s = servidor("motel=Motel Sol\npin=1234\nempleado=7|Ana|Cocina|2\ncomando=REBOOT")
        esperar { s.respuestas.size == 2 && app.db.empleado("7")?.depto == "Cocina" }
        assertTrue(app.adms.estado.value.autorizado)
        assertEquals("Motel Sol", app.ajustes.motel)
        assertTrue(app.ajustes.pinCorrecto("1234"))
        assertTrue(app.ajustes.desfaseSeg in -2L..2L)
        assertEquals(Db.Empleado("7", "Ana", "Cocina", 2), app.db.empleado("7"))
        // This sleeps longer than the 3 set for AlcaLatidoSeg so another round can pass. The
        // answer list must still hold only two entries, which shows each command is answered once.
        Thread.sleep(3500)
        assertEquals(listOf("ID=1&Return=0&CMD=DATA", "ID=2&Return=0&CMD=REBOOT"), s.respuestas)
    }

    @Test
    fun eachCommandKindIsCarriedOutAndAnswered() {
        app.db.guardarEmpleado("9", "Zoe")
        app.db.guardarPlantilla("9", floatArrayOf(1f), "m")
        app.db.guardarEmpleado("8", "Eva")
        // This collector answers enroll requests: pin 4 gets 5 and any other pin gets 0. That is
        // where ID=6's Return=5 comes from.
        app.scope.launch { app.adms.enrolar.collect { it.respuesta.complete(if (it.pin == "4") 5 else 0) } }
        val s = servidor(listOf("DATA DELETE user Pin=9", "SET OPTION AlcaUmbral11=70,AlcaCuadros=99,Otra=1",
            "GET OPTION AlcaUmbral11,AlcaCuadros,Nada", "DATA UPDATE userauthorize Pin=9", "DATA DELETE userauthorize Pin=8",
            "ENROLL_BIO PIN=4", "FOO 1")
            .joinToString("\n") { "comando=$it" })
        esperar { s.respuestas.size == 7 }
        // Answers keep command order with IDs 1 to 7, and the unknown FOO is answered with -629.
        assertEquals(listOf("ID=1&Return=0&CMD=DATA", "ID=2&Return=0&CMD=SET", "ID=3&Return=0&CMD=GET",
            "ID=4&Return=0&CMD=DATA", "ID=5&Return=0&CMD=DATA", "ID=6&Return=5&CMD=ENROLL_BIO",
            "ID=7&Return=-629&CMD=FOO"), s.respuestas)
        // DATA DELETE user removes pin 9 and its templates. DATA DELETE userauthorize Pin=8 leaves
        // Eva's record in place.
        assertNull(app.db.empleado("9"))
        assertEquals("Eva", app.db.empleado("8")?.nombre)
        assertTrue(app.db.plantillas().none { it.pin == "9" })
        assertEquals(70, app.ajustes.get("AlcaUmbral11"))
        // SET stored 99 for AlcaCuadros but 3 is read back. GET reports only the known keys, so
        // Nada is missing from querydata.
        assertEquals(3, app.ajustes.get("AlcaCuadros"))
        assertEquals(listOf("AlcaUmbral11=70,AlcaCuadros=3,"), s.de("querydata"))
    }

    @Test
    fun theQueueWaitsWhileTheServerIsDownThenGoesUpInOrderInItsBatches() {
        val db = app.db
        // This queues 25 + 2 + 60 = 87 items of three kinds.
        repeat(25) { db.encolar("rtlog", "pin=$it") }
        repeat(2) { db.encolar("foto", "photo=$it") }
        repeat(60) { db.encolar("puntaje", "index=$it") }
        val caido = servidor("")
        // The port is read back from the URL so the restarted server answers at the same address
        // the app already holds.
        val puerto = app.ajustes.servidor.substringAfterLast(':').toInt()
        caido.detener(); servidores.clear()
        app.adms.subirCola()
        assertEquals(87, db.cuantosPendientes())
        val s = servidor("", puerto)
        app.adms.subirCola()
        assertEquals(0, db.cuantosPendientes())
        // Uploads go oldest first in batches: 25 punches go up as 20 + 5, 60 scores as 50 + 10,
        // and photos go one per request.
        assertEquals(listOf(20, 5), s.de("rtlog").map { it.trim().lines().size })
        assertEquals("pin=0", s.de("rtlog")[0].lines()[0])
        assertEquals(listOf("photo=0\n", "photo=1\n"), s.de("ATTPHOTO"))
        assertEquals(listOf(50, 10), s.de("alcafipuntaje").map { it.trim().lines().size })
    }

    @Test
    fun a401OnPunchesDropsTheAuthorizationAndKeepsThePunch() {
        val s = servidor("")
        esperar { app.adms.estado.value.autorizado }
        s.rechazarRtlog = true
        app.db.encolar("rtlog", "pin=1")
        app.adms.subirCola()
        // After the 401 the authorization is dropped, but the punch stays queued for a later
        // upload.
        assertFalse(app.adms.estado.value.autorizado)
        assertEquals(1, app.db.pendientes("rtlog", 20).size)
    }

    @Test
    fun queFueGivesAudioOnlyWhenEveryFileCameAndEstadoDeNeedsAServer() {
        val hora = "2026-12-16 08:00:00"
        // With no server set, estadoDe gives null.
        assertNull(app.adms.estadoDe("7", hora))
        val s = servidor("empleado=7|Ana|Cocina|1")
        app.db.encolar("rtlog", "time=$hora\tpin=7")
        app.adms.subirCola()
        // This sets audioFaltante to the SHA-1 hex of "entrada". While that file is withheld,
        // queFue still returns the type but an empty audio list; once it is cleared, two audio
        // entries come back.
        s.audioFaltante = MessageDigest.getInstance("SHA-1").digest("entrada".toByteArray()).joinToString("") { "%02x".format(it) }
        val sinAudio = app.adms.queFue("7", hora)!!
        assertEquals("entrada", sinAudio.tipo)
        assertEquals(emptyList<Any>(), sinAudio.audio)
        s.audioFaltante = ""
        assertEquals(2, app.adms.queFue("7", hora)!!.audio.size)
        assertEquals("dentro", app.adms.estadoDe("7", hora)!!.estado)
    }
}

/** Waits up to [seg] seconds for [cond]. */
fun esperar(seg: Int = 25, cond: () -> Boolean) {
    // esperar polls every 100 ms. Once the deadline passes, check throws IllegalStateException
    // with "no llegó a tiempo", so a stuck condition fails the test instead of hanging it.
    val tope = System.currentTimeMillis() + seg * 1000L
    while (!cond()) {
        check(System.currentTimeMillis() < tope) { "no llegó a tiempo" }
        Thread.sleep(100)
    }
}
