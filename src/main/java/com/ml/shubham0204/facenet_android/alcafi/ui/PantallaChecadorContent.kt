/*
 * Lays out the checker screen inside a BoxWithConstraints. It measures the available space, picks
 * one of three arrangements, and places a header above a camera view and a panel. The constructor
 * holds the app, a camera-binding callback and three State holders, which are handed down to the
 * child composables. Because invoke is an extension on BoxWithConstraintsScope, it can read
 * maxWidth and maxHeight, so it must be called from inside a BoxWithConstraints content block.
 */
package com.ml.shubham0204.facenet_android.alcafi.ui

import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ml.shubham0204.facenet_android.alcafi.Adms
import com.ml.shubham0204.facenet_android.alcafi.AppChecador
import com.ml.shubham0204.facenet_android.alcafi.Flujo

internal class PantallaChecadorContent(
    private val app: AppChecador,
    private val camara: (PreviewView) -> Unit,
    private val pantalla: State<Flujo.Pantalla>,
    private val version: State<Long>,
    private val conexion: State<Adms.Estado>
) {

    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        val esVertical = maxHeight > maxWidth
        // The screen is compact when its shorter side is below 600 dp, so a 400×800 dp phone is
        // compact in both orientations.
        val compacto = minOf(maxWidth, maxHeight) < 600.dp
        // Portrait uses the width and landscape uses the height, so base is always the shorter (or
        // equal) side.
        val base = if (esVertical) maxWidth else maxHeight
        // The dp value of base is reused as a number of sp. A compact base of 400 gives 52 sp, and
        // a base of 300 gives 39, which is raised to 40. A non-compact base of 800 gives 128 sp,
        // and a base of 1000 gives 160, which is capped at 150.
        val metrica = (if (compacto) (base.value * 0.13f).coerceIn(40f, 56f) else
            (base.value * 0.16f).coerceIn(56f, 150f)).sp
        // collectAsState with no initial value reads a StateFlow, so this composable recomposes
        // whenever reposo or congelada emits a new value.
        val reposo = app.flujo.reposo.collectAsState()
        val congelada = app.flujo.congelada.collectAsState()

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Reading conexion.value here means a change in connection state recomposes this scope
            // and updates the header.
            Encabezado(app, conexion.value, compacto, Modifier.fillMaxWidth())

            // In compact portrait the view gets 40% of the height left below the header and the
            // panel gets 60%. Both use tighter padding than the non-compact portrait branch.
            if (esVertical && compacto) {
                PantallaChecadorVista(
                    camara,
                    pantalla,
                    reposo,
                    congelada,
                    Modifier
                        .weight(0.4f)
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                )
                PantallaChecadorPanel(
                    app,
                    metrica,
                    compacto,
                    pantalla,
                    esVertical,
                    version,
                    Modifier
                        .weight(0.6f)
                        .fillMaxWidth()
                        .padding(start = 14.dp, end = 14.dp, top = 4.dp, bottom = 10.dp)
                )
            } else if (esVertical) {
                PantallaChecadorVista(
                    camara,
                    pantalla,
                    reposo,
                    congelada,
                    Modifier
                        .weight(0.4f)
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 8.dp)
                )
                PantallaChecadorPanel(
                    app,
                    metrica,
                    compacto,
                    pantalla,
                    esVertical,
                    version,
                    Modifier
                        .weight(0.6f)
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp, vertical = 8.dp)
                )
            } else {
                // In landscape, weight(1f) gives this Row all the height under the header. The
                // view takes 44% of the width and the panel takes 56%.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    PantallaChecadorVista(
                        camara,
                        pantalla,
                        reposo,
                        congelada,
                        Modifier
                            .weight(0.44f)
                            .fillMaxHeight()
                            .padding(start = 20.dp, top = 8.dp, end = 8.dp, bottom = 20.dp)
                    )
                    PantallaChecadorPanel(
                        app,
                        metrica,
                        compacto,
                        pantalla,
                        esVertical,
                        version,
                        Modifier
                            .weight(0.56f)
                            .fillMaxHeight()
                            .padding(horizontal = 24.dp, vertical = 8.dp)
                    )
                }
            }
        }
    }
}
