/*
 * Stand-in device for starting the checker here: Robolectric hosts Android and starts the app the
 * way Android would (MainApplication and the main activity, from the manifest). This file plays the
 * rest of the device:
 * - the stand-in ADMS server (stubs/adms) on 127.0.0.1, seeded from a file, with the app pointed at it;
 * - the camera: the images of a folder, in name order and looping, handed to the activity where
 *   CameraX would hand its frames;
 * - the touchscreen: taps, at given seconds, on the element that shows a given text;
 * - the speaker: Robolectric's TextToSpeech and MediaPlayer answer, and what is said or played is logged;
 * - device ownership, when asked, for the kiosk;
 * - the face test run: images copied into the app's prueba/ folder and the broadcast sent.
 * It runs for the given seconds, logs each screen change and spoken text, and saves a PNG of the
 * screen at each change. Run it with stubs/arrancar.sh; it is not part of the test run.
 *
 * Options: --semilla FILE [--puerto N] --camara DIR --segundos N --capturas DIR
 *          [--toque SEG:TEXT]... [--dueno] [--prueba SEG:DIR]
 */
package dispositivo

import adms.ServidorAdms
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.ml.shubham0204.facenet_android.MainActivity
import com.ml.shubham0204.facenet_android.MainApplication
import com.ml.shubham0204.facenet_android.alcafi.Kiosco
import com.ml.shubham0204.facenet_android.alcafi.PruebaRostros
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h960dp-port-mdpi")
class Arranque {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun log(s: String) = println("[dispositivo] $s")

    @Test
    fun arrancar() {
        val args = (System.getProperty("arranque") ?: "").split(" ").filter { it.isNotBlank() }
        fun op(n: String) = args.indexOf("--$n").takeIf { it >= 0 }?.let { args[it + 1] }
        val toques = args.indices.filter { args[it] == "--toque" }.map { args[it + 1].split(":", limit = 2) }
            .map { (s, t) -> s.toLong() to t }.toMutableList()
        var prueba = op("prueba")?.split(":", limit = 2)?.let { (s, d) -> s.toLong() to d }
        val act = rule.activity
        val app = (act.application as MainApplication).checador

        val srv = ServidorAdms(File(op("semilla")!!).readText())
        app.ajustes.servidor = "http://127.0.0.1:${srv.iniciar(op("puerto")?.toInt() ?: 0)}"
        log("servidor ${app.ajustes.servidor}, serie ${app.ajustes.sn}")
        if ("--dueno" in args) shadowOf(act.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager)
            .setDeviceOwner(ComponentName(act, Kiosco.Admin::class.java))
        ShadowMediaPlayer.setMediaInfoProvider { ds ->
            log("suena: ${ReflectionHelpers.getField<String>(ds, "dataSource")}"); ShadowMediaPlayer.MediaInfo(1500, 0)
        }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)

        val fotos = File(op("camara")!!).listFiles { f -> f.extension.lowercase() in setOf("jpg", "jpeg", "png") }!!
            .sortedBy { it.name }.map { BitmapFactory.decodeFile(it.path) }
        log("cámara: ${fotos.size} imágenes")
        val fin = java.util.concurrent.atomic.AtomicBoolean(false)
        Thread {
            var i = 0
            while (!fin.get()) { act.cuadro(fotos[i++ % fotos.size].copy(Bitmap.Config.ARGB_8888, false)); Thread.sleep(100) }
        }.start()

        val capturas = File(op("capturas")!!).apply { mkdirs() }
        val inicio = System.currentTimeMillis()
        var antes: Any? = null
        var dichos = 0
        var n = 0
        while (System.currentTimeMillis() - inicio < op("segundos")!!.toLong() * 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.waitForIdle()
            val seg = (System.currentTimeMillis() - inicio) / 1000
            toques.filter { it.first <= seg }.forEach { t ->
                toques.remove(t)
                log("toque: ${t.second}")
                val nodo = rule.onAllNodes(hasText(t.second, substring = true) or
                    hasContentDescription(t.second, substring = true)).onFirst()
                try { nodo.performScrollTo() } catch (e: AssertionError) {}
                nodo.performClick()
            }
            prueba?.takeIf { it.first <= seg }?.let { (_, dir) ->
                val destino = File(act.getExternalFilesDir(null), "prueba").apply { mkdirs() }
                File(dir).listFiles()!!.forEach { it.copyTo(File(destino, it.name), overwrite = true) }
                log("prueba de rostros: ${destino.list()!!.size} archivos")
                act.sendBroadcast(Intent(PruebaRostros.ACCION))
                prueba = null
            }
            val p = app.flujo.pantalla.value
            if (p != antes) {
                antes = p
                log("pantalla: $p")
                rule.waitForIdle()
                rule.runOnUiThread {
                    val v = act.window.decorView
                    val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                    v.draw(Canvas(b))
                    File(capturas, "%03d-%s.png".format(n++, p::class.simpleName))
                        .outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
            }
            tts.spokenTextList.drop(dichos).forEach { log("dice: $it"); dichos++ }
            Thread.sleep(100)
        }
        fin.set(true)
        log("servidor recibió: " + listOf("rtlog", "ATTPHOTO", "alcafipuntaje", "biophoto", "querydata")
            .joinToString { "$it ${srv.de(it).size}" } + "; devicecmd ${srv.respuestas}")
        File(act.getExternalFilesDir(null), "prueba/resultados.csv").takeIf { it.exists() }?.let { log("resultados.csv:\n" + it.readText()) }
        srv.detener()
    }
}
