/*
 * The camera side of the checker's screen: the live preview (its PreviewView is handed to camara
 * once), the face oval, the challenge's turn direction, the frozen still where frames aren't in
 * use, and a dark veil while the screen rests.
 */
package com.ml.shubham0204.facenet_android.alcafi.ui

import android.graphics.Bitmap
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.ml.shubham0204.facenet_android.alcafi.Flujo

@Composable
internal fun PantallaChecadorVista(
    camara: (PreviewView) -> Unit,
    pantalla: State<Flujo.Pantalla>,
    reposo: State<Boolean>,
    congelada: State<Bitmap?>,
    modifier: Modifier
) {
    val p = pantalla.value
    // Only these three screens use live frames. Every other screen counts as still.
    val enVivo = p is Flujo.Pantalla.Buscando || p is Flujo.Pantalla.Verificando || p is Flujo.Pantalla.Enrolando
    Box(modifier.clip(RoundedCornerShape(16.dp)).background(Color.Black)) {
        // The factory runs only when the view is created, so camara binds the camera once rather
        // than on every recomposition.
        AndroidView({ ctx -> PreviewView(ctx).also(camara) }, Modifier.fillMaxSize())
        val foto = congelada.value
        // The frozen frame covers the preview only off the live screens, and only when a frame has
        // been kept.
        if (!enVivo && foto != null) Image(foto.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        Canvas(Modifier.fillMaxSize()) {
            val w = size.minDimension * 0.55f
            // For a 1000x800 box, the oval is 440 wide and 572 tall, drawn from (280, 114), which
            // centres it. It is turquoise while live and grey otherwise.
            drawOval(if (enVivo) Marca.Turquesa else Marca.Borde, Offset((size.width - w) / 2, (size.height - w * 1.3f) / 2),
                Size(w, w * 1.3f), style = Stroke(6.dp.toPx()))
        }
        // A positive giro shows "← Gira", a negative one "Gira →", and zero shows no hint.
        if (p is Flujo.Pantalla.Verificando && p.giro != 0)
            Texto(if (p.giro > 0) "← Gira" else "Gira →", 40.sp, Marca.Naranja, negrita = true,
                Modifier.align(Alignment.TopCenter).padding(12.dp))
        // Drawn last, the 80% black veil covers the preview, the oval and the hint.
        if (reposo.value) Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.8f)))
    }
}
