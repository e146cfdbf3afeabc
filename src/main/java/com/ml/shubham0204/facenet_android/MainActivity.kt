/*
 * The checker's only activity. It shows PantallaChecadorContent inside a BoxWithConstraints, binds
 * the front camera for it (preview plus an analysis stream whose frames go to cuadro), speaks what
 * the screens say through Voz, hands the server's enrollment requests to Flujo, applies the
 * brightness and pins the kiosk on resume, and passes every touch to Flujo.
 */
package com.ml.shubham0204.facenet_android

import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.ml.shubham0204.facenet_android.alcafi.AppChecador
import com.ml.shubham0204.facenet_android.alcafi.Flujo
import com.ml.shubham0204.facenet_android.alcafi.Kiosco
import com.ml.shubham0204.facenet_android.alcafi.Voz
import com.ml.shubham0204.facenet_android.alcafi.ui.Marca
import com.ml.shubham0204.facenet_android.alcafi.ui.PantallaChecadorContent
import java.util.concurrent.Executors
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    private val app: AppChecador get() = (application as MainApplication).checador
    private lateinit var voz: Voz
    private val ejecutor = Executors.newSingleThreadExecutor()
    /** Last frame handed to Flujo; frozen on screen once frames stop being used. */
    private var ultimo: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        voz = Voz(this, app.ajustes)
        app.flujo.hablando = { !voz.callada() }
        setContent {
            val pantalla = app.flujo.pantalla.collectAsState()
            val version = app.adms.cambioPersonal.collectAsState()
            val conexion = app.adms.estado.collectAsState()
            val contenido = remember { PantallaChecadorContent(app, ::camara, pantalla, version, conexion) }
            BoxWithConstraints(Modifier.fillMaxSize().background(Marca.Fondo)) {
                with(contenido) { invoke() }
            }
        }
        lifecycleScope.launch { app.flujo.pantalla.collect { hablar(it) } }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                app.adms.enrolar.collect { app.flujo.enrolar(it.pin, it.respuesta) }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        window.attributes = window.attributes.apply { screenBrightness = app.ajustes.brillo / 100f }
        Kiosco.fijar(this, app.ajustes)
    }

    override fun onDestroy() {
        voz.cerrar()
        ejecutor.shutdown()
        super.onDestroy()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        app.flujo.toque()
        return super.dispatchTouchEvent(ev)
    }

    /** A camera frame: to Flujo while it wants frames, else the last one stays as a still. */
    internal fun cuadro(b: Bitmap) {
        if (app.flujo.usaCuadros) { app.flujo.nuevoCuadro(b); ultimo = b }
        else ultimo?.let { app.flujo.congelar(it); ultimo = null }
    }

    private fun hablar(p: Flujo.Pantalla) {
        when (p) {
            is Flujo.Pantalla.Resultado ->
                if (p.audio.isNotBlank()) voz.audio(p.audio)
                else voz.frase("", p.voz.ifBlank { p.titulo }, urgente = true)
            is Flujo.Pantalla.Buscando -> voz.frase("", "Mira a la cámara")
            is Flujo.Pantalla.Verificando -> voz.frase("", p.mensaje)
            is Flujo.Pantalla.Enrolando -> voz.frase("", p.mensaje)
            else -> {}
        }
    }

    /** Binds the front camera to [vista]; a device without one logs it and goes on. */
    private fun camara(vista: PreviewView) {
        val futuro = ProcessCameraProvider.getInstance(this)
        futuro.addListener({
            try {
                val proveedor = futuro.get()
                val preview = Preview.Builder().build().also { it.surfaceProvider = vista.surfaceProvider }
                val analisis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                    .build()
                analisis.setAnalyzer(ejecutor) { img -> img.use { cuadro(it.toBitmap()) } }
                proveedor.unbindAll()
                proveedor.bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, preview, analisis)
            } catch (e: Exception) {
                Log.w("MainActivity", "sin cámara: ${e.message}")
            }
        }, ContextCompat.getMainExecutor(this))
    }
}
