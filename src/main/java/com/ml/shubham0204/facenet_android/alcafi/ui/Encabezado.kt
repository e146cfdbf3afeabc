/*
 * The checker's header: motel name, the server's clock, connection and authorization, pending
 * uploads and the last error from Adms.Estado, and the way into settings (Pin when a PIN hash is
 * set, straight to Config when none is).
 */
package com.ml.shubham0204.facenet_android.alcafi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ml.shubham0204.facenet_android.alcafi.Adms
import com.ml.shubham0204.facenet_android.alcafi.AppChecador
import com.ml.shubham0204.facenet_android.alcafi.Flujo
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.delay

@Composable
internal fun Encabezado(app: AppChecador, estado: Adms.Estado, compacto: Boolean, modifier: Modifier) {
    // hora starts empty, so the clock shows nothing until the first tick of the effect below.
    var hora by remember { mutableStateOf("") }
    // Keyed on Unit, the effect starts once when the header enters composition. Leaving
    // composition cancels it at its delay, which ends the endless loop.
    LaunchedEffect(Unit) {
        while (true) {
            // Locale.US keeps ASCII digits, and HH is the 24-hour clock, e.g. 14:05. Only minutes
            // are shown, so the one-second tick makes a new minute appear within a second.
            hora = SimpleDateFormat("HH:mm", Locale.US).format(app.adms.hora())
            delay(1000)
        }
    }
    // This is the size for every status line and the button: 13 sp on compact screens, 16 sp
    // otherwise.
    val chico = if (compacto) 13.sp else 16.sp
    Row(
        modifier.background(Marca.Tarjeta).padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives this column all the width the clock and button leave, which pushes
        // those two to the right edge.
        Column(Modifier.weight(1f)) {
            Texto(app.ajustes.motel.ifBlank { "Checador" }, if (compacto) 18.sp else 24.sp, Marca.Texto, negrita = true)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Texto(if (estado.conectado) "En línea" else "Sin conexión", chico,
                    if (estado.conectado) Marca.Verde else Marca.Rojo)
                Texto(if (estado.autorizado) "Autorizado" else "Sin autorizar", chico,
                    if (estado.autorizado) Marca.Verde else Marca.Ambar)
                // The pending count appears only when it is above zero.
                if (estado.pendientes > 0) Texto("${estado.pendientes} pendientes", chico, Marca.Tenue)
            }
            if (estado.error.isNotBlank()) Texto(estado.error, chico, Marca.Rojo)
        }
        Texto(hora, if (compacto) 24.sp else 34.sp, Marca.Texto, negrita = true)
        Boton("Ajustes", chico, Marca.TarjetaAlta) {
            // An empty pinHash means no settings PIN is set, so the button opens Config directly.
            // Any other value sends the person through the Pin keypad first.
            app.flujo.irA(if (app.ajustes.pinHash.isEmpty()) Flujo.Pantalla.Config else Flujo.Pantalla.Pin)
        }
    }
}

/**
 * A thin BasicText wrapper: only colour, size and weight vary, and the defaults are Marca.Texto
 * and normal weight.
 */
@Composable
internal fun Texto(texto: String, tam: TextUnit, color: Color = Marca.Texto, negrita: Boolean = false, modifier: Modifier = Modifier) {
    BasicText(texto, modifier, TextStyle(color = color, fontSize = tam,
        fontWeight = if (negrita) FontWeight.Bold else FontWeight.Normal))
}

@Composable
internal fun Boton(texto: String, tam: TextUnit, fondo: Color = Marca.Naranja, modifier: Modifier = Modifier,
                   activo: Boolean = true, alTocar: () -> Unit) {
    // When activo is false, the text is dimmed, the background becomes Marca.Borde and the click
    // is disabled, so alTocar never runs. Padding comes after background and clickable, so the
    // coloured shape and the touch area include it.
    Texto(texto, tam, if (activo) Marca.Texto else Marca.Tenue, negrita = true,
        modifier = modifier
            .background(if (activo) fondo else Marca.Borde, RoundedCornerShape(10.dp))
            .clickable(enabled = activo, onClick = alTocar)
            .padding(horizontal = 16.dp, vertical = 10.dp))
}
