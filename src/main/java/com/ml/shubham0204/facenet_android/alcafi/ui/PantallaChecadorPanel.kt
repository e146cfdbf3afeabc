/*
 * The panel side of the checker's screen: one part per Flujo.Pantalla. Inicio offers the
 * departments of the people on file, Buscando and Verificando follow the camera, Candidatos lets
 * a person tap their face or discard it, Resultado and Enrolando tell how it went, and Pin and
 * Config guard and hold the settings (server, serial, kiosk).
 */
package com.ml.shubham0204.facenet_android.alcafi.ui

import android.app.Activity
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ml.shubham0204.facenet_android.alcafi.AppChecador
import com.ml.shubham0204.facenet_android.alcafi.Flujo
import com.ml.shubham0204.facenet_android.alcafi.Kiosco
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Every size comes from metrica. With metrica 40.sp, body text is 16, buttons 18, headings 24 and
 * the result title 40. The column scrolls, so long department or candidate lists stay reachable.
 */
@Composable
internal fun PantallaChecadorPanel(
    app: AppChecador,
    metrica: TextUnit,
    compacto: Boolean,
    pantalla: State<Flujo.Pantalla>,
    esVertical: Boolean,
    version: State<Long>,
    modifier: Modifier
) {
    val flujo = app.flujo
    val texto = metrica * 0.4f
    val boton = metrica * 0.45f
    Column(
        modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(if (compacto) 8.dp else 14.dp),
        horizontalAlignment = if (esVertical) Alignment.CenterHorizontally else Alignment.Start
    ) {
        // Reading pantalla.value recomposes the panel on every screen change. Pin and Config are
        // matched as single objects, while the other screens are matched by type for their fields.
        when (val p = pantalla.value) {
            is Flujo.Pantalla.Inicio -> {
                // Keyed on version.value, the department list is only rebuilt from db.empleados()
                // when that value changes. distinct keeps the first-seen order.
                val deptos = remember(version.value) { app.db.empleados().map { it.depto }.distinct() }
                Texto("Elige tu departamento", metrica * 0.6f, negrita = true)
                if (p.aviso.isNotBlank()) Texto(p.aviso, texto, Marca.Ambar)
                // With no employees on file there are no buttons, and this notice shows instead.
                if (deptos.isEmpty()) Texto("Aún no hay personal registrado", texto, Marca.Tenue)
                deptos.forEach { d -> Boton(d, boton, Marca.Naranja, Modifier.fillMaxWidth()) { flujo.elegirDepto(d) } }
            }
            is Flujo.Pantalla.Buscando -> {
                Texto(p.depto, texto, Marca.Tenue)
                Texto("Mira a la cámara", metrica * 0.6f, negrita = true)
                Boton("Cancelar", boton, Marca.TarjetaAlta) { flujo.cancelar() }
            }
            is Flujo.Pantalla.Candidatos -> {
                Texto("¿Quién eres? Toca tu foto", metrica * 0.6f, negrita = true)
                if (p.aviso.isNotBlank()) Texto(p.aviso, texto, Marca.Ambar)
                p.lista.forEach { c ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Tapping the photo or name picks this person. "No soy yo" discards only
                        // this candidate.
                        Candidato(app, c, metrica) { flujo.elegirPersona(c) }
                        Boton("No soy yo", texto, Marca.TarjetaAlta) { flujo.descartar(c) }
                    }
                }
                // A null estado shows nothing. turno and sera are appended only when not blank,
                // e.g. "Estado: dentro · turno 2".
                p.estado?.let { e ->
                    Texto("Estado: ${e.estado}" + (if (e.turno.isNotBlank()) " · turno ${e.turno}" else "") +
                        (if (e.sera.isNotBlank()) " · se registrará ${e.sera}" else ""), texto, Marca.Tenue)
                }
                Texto("Quedan ${segundosHasta(p.hasta)} s", texto, Marca.Tenue)
                Boton("Cancelar", boton, Marca.TarjetaAlta) { flujo.cancelar() }
            }
            is Flujo.Pantalla.Verificando -> {
                Texto(p.nombre, texto, Marca.Tenue)
                Texto(p.mensaje, metrica * 0.6f, negrita = true)
                Box(Modifier.fillMaxWidth().height(14.dp).background(Marca.Tarjeta, RoundedCornerShape(7.dp))) {
                    // progreso is clamped to 0..1 before it sets the fill fraction. 0.25 fills a
                    // quarter of the track, and values out of range neither overflow nor go
                    // negative.
                    Box(Modifier.fillMaxWidth(p.progreso.coerceIn(0f, 1f)).fillMaxHeight()
                        .background(Marca.Turquesa, RoundedCornerShape(7.dp)))
                }
                if (p.aviso.isNotBlank()) Texto(p.aviso, texto, Marca.Ambar)
                if (p.registrando.isNotBlank()) Texto("Se registrará: ${p.registrando}", texto, Marca.Tenue)
            }
            is Flujo.Pantalla.Resultado -> {
                // The title is green when ok is true and red otherwise.
                Texto(p.titulo, metrica, if (p.ok) Marca.Verde else Marca.Rojo, negrita = true)
                Texto(p.detalle, texto)
                if (p.tipo.isNotBlank()) Texto(p.tipo, metrica * 0.7f, Marca.Naranja, negrita = true)
                if (p.turno.isNotBlank()) Texto(p.turno, texto, Marca.Tenue)
            }
            is Flujo.Pantalla.Enrolando -> {
                Texto("Registro de rostro: ${p.nombre}", texto, Marca.Tenue)
                Texto(p.mensaje, metrica * 0.6f, negrita = true)
                // For example "Tomas 2 de 5 · quedan 7 s". The seconds come from segundosHasta.
                Texto("Tomas ${p.tomadas} de ${p.total} · quedan ${segundosHasta(p.hasta)} s", texto, Marca.Tenue)
            }
            Flujo.Pantalla.Pin -> Pin(app, texto, boton)
            Flujo.Pantalla.Config -> Config(app, texto, boton)
        }
    }
}

/** Whole seconds left until [hasta], counted down on screen. */
@Composable
private fun segundosHasta(hasta: Long): Long {
    // ahora is remembered once and then refreshed every 500 ms. Keying the effect on hasta
    // restarts the ticking when a new deadline arrives.
    var ahora by remember { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(hasta) { while (true) { ahora = System.currentTimeMillis(); delay(500) } }
    // Adding 999 rounds up: 1500 ms left gives 2, and 1 ms gives 1. Once the deadline has passed,
    // the result is clamped to 0, e.g. -2000 ms gives -1, which becomes 0.
    return ((hasta - ahora + 999) / 1000).coerceAtLeast(0)
}

/** The candidate's face from dirRostros/<pin>.jpg, else their name. */
@Composable
private fun Candidato(app: AppChecador, c: Flujo.Candidato, metrica: TextUnit, alTocar: () -> Unit) {
    // Keyed on c.pin, the file is decoded once per candidate. decodeFile gives null for a missing
    // or unreadable file, and the name is shown instead.
    val foto = remember(c.pin) { BitmapFactory.decodeFile(File(app.dirRostros, "${c.pin}.jpg").path) }
    // The number from metrica's sp is used as dp: metrica 40 gives a 96 dp square.
    val lado = (metrica.value * 2.4f).dp
    // The click area wraps the orange border, and the 4 dp padding sits inside that border.
    val marco = Modifier.clickable(onClick = alTocar).border(3.dp, Marca.Naranja, RoundedCornerShape(12.dp)).padding(4.dp)
    if (foto != null) Image(foto.asImageBitmap(), c.nombre, marco.size(lado), contentScale = ContentScale.Crop)
    else Texto(c.nombre, metrica * 0.45f, negrita = true, modifier = marco.padding(12.dp))
}

/** Keypad for the settings PIN, checked with Ajustes.pinCorrecto and locked after failures. */
@Composable
private fun Pin(app: AppChecador, texto: TextUnit, boton: TextUnit) {
    // clave and aviso live only in composition, while the failure count and lock time are held in
    // Ajustes.
    val aj = app.ajustes
    var clave by remember { mutableStateOf("") }
    var aviso by remember { mutableStateOf("") }
    val ahora = System.currentTimeMillis()
    // This is worked out anew on each composition from the time read just above.
    val bloqueado = ahora < aj.pinBloqueoHasta
    // While locked, this waits out the remaining time and then sets aviso to a single space. That
    // change recomposes the keypad so bloqueado is re-read and the keys come back. Being blank,
    // the space shows no red message.
    LaunchedEffect(aj.pinBloqueoHasta) { if (bloqueado) { delay(aj.pinBloqueoHasta - ahora); aviso = " " } }
    Texto("Clave de ajustes", texto * 1.4f, negrita = true)
    Texto("•".repeat(clave.length).ifEmpty { " " }, texto * 1.4f)
    if (bloqueado) Texto("Bloqueado hasta las ${SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(aj.pinBloqueoHasta))}", texto, Marca.Rojo)
    else if (aviso.isNotBlank()) Texto(aviso, texto, Marca.Rojo)
    // Each string is one row and each character is one key. '<' deletes the last digit, '✓' checks
    // the key and the rest are digits.
    listOf("123", "456", "789", "<0✓").forEach { fila ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            fila.forEach { t ->
                Boton(t.toString(), boton, if (t == '✓') Marca.Verde else Marca.TarjetaAlta, activo = !bloqueado) {
                    when (t) {
                        '<' -> clave = clave.dropLast(1)
                        '✓' -> {
                            // A right PIN clears the failure count and the lock before Config
                            // opens.
                            if (aj.pinCorrecto(clave)) { aj.pinFallos = 0; aj.pinBloqueoHasta = 0; app.flujo.irA(Flujo.Pantalla.Config) }
                            else {
                                aj.pinFallos += 1
                                aviso = "Clave incorrecta"
                                // On the third wrong PIN in a row, the count goes back to 0 and
                                // the lock is set to now plus 60 s, so three more tries follow the
                                // lock.
                                if (aj.pinFallos >= PIN_INTENTOS) { aj.pinFallos = 0; aj.pinBloqueoHasta = System.currentTimeMillis() + PIN_BLOQUEO_MS }
                            }
                            // The typed key is cleared after every check, right or wrong.
                            clave = ""
                        }
                        else -> if (clave.length < 12) clave += t
                    }
                }
            }
        }
    }
    Boton("Cancelar", boton, Marca.TarjetaAlta) { app.flujo.cancelar() }
}

/** Wrong PINs in a row before the keypad locks, and for how long. */
private const val PIN_INTENTOS = 3
/**
 * One minute in milliseconds.
 */
private const val PIN_BLOQUEO_MS = 60_000L

/** Server URL, serial and kiosk mode. */
@Composable
private fun Config(app: AppChecador, texto: TextUnit, boton: TextUnit) {
    // The cast throws ClassCastException if this is composed under a context that is not an
    // Activity. Kiosco's calls need the Activity.
    val act = LocalContext.current as Activity
    // Edits stay in this local copy until "Guardar servidor" is tapped.
    var servidor by remember { mutableStateOf(app.ajustes.servidor) }
    // The kiosk line reads cambio inside let, so each button that bumps it recomposes that line
    // and asks Kiosco for its state again.
    var cambio by remember { mutableStateOf(0) }
    Texto("Ajustes", texto * 1.4f, negrita = true)
    Texto("Servidor", texto, Marca.Tenue)
    BasicTextField(servidor, { servidor = it }, Modifier.fillMaxWidth().background(Marca.Tarjeta).padding(10.dp),
        textStyle = TextStyle(color = Marca.Texto, fontSize = texto), singleLine = true)
    // After saving, the field shows the value as Ajustes holds it after the assignment.
    Boton("Guardar servidor", boton) { app.ajustes.servidor = servidor; servidor = app.ajustes.servidor }
    Texto("Serie: ${app.ajustes.sn}", texto)
    cambio.let {
        Texto("Quiosco: " + (if (app.ajustes.kiosco) "activo" else "apagado") +
            " · inicio ${siNo(Kiosco.esInicio(act))} · dueño ${siNo(Kiosco.preparado(act))} · fijada ${siNo(Kiosco.fijada(act))}",
            texto, Marca.Tenue)
    }
    // Each of the three kiosk actions bumps cambio so the status line reflects its effect.
    Boton("Activar quiosco", boton, Marca.Verde) { Kiosco.activar(act, app.ajustes); cambio++ }
    Boton("Desactivar", boton, Marca.Ambar) { Kiosco.desactivar(act, app.ajustes); cambio++ }
    Boton("Salir del quiosco", boton, Marca.Rojo) { Kiosco.liberar(act, app.ajustes); cambio++ }
    Boton("Volver", boton, Marca.TarjetaAlta) { app.flujo.cancelar() }
}

private fun siNo(b: Boolean) = if (b) "sí" else "no"
