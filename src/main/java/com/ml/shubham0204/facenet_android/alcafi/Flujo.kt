/*
 * Runs a face check-in kiosk as one state machine whose current screen is published through a
 * StateFlow of Pantalla. Coroutines on the injected scope pull camera frames and ask the motor for
 * a face. They verify a chosen person 1:1 against their stored templates, optionally run a
 * head-turn challenge, queue the punch and a score log, or enroll a new face. Frames travel
 * nuevoCuadro → siguienteCuadro → cuadroYCara → verificar, reto or enrolar. Only one long task
 * lives in `tarea`, and every entry point cancels it before starting another. `actual` carries the
 * Intento from the candidate list to verification until terminar clears it. Delayed coroutines
 * compare `hasta` or `n` with the screen still showing, so they act only on the screen they
 * created.
 */
package com.ml.shubham0204.facenet_android.alcafi

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.sign
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds all flow state; it reads settings, motor, db and adms through `app` and launches every
 * background job on `scope`.
 */
class Flujo(
    private val app: AppChecador,
    private val scope: CoroutineScope,
) {
    /**
     * Each subclass is one screen; the data classes let code update a single field with copy()
     * while identity fields such as hasta and n stay the same.
     */
    sealed class Pantalla {
        data class Inicio(val aviso: String = "") : Pantalla()
        object Pin : Pantalla()
        data class Buscando(val depto: String) : Pantalla()
        /**
         * hasta is an epoch-ms deadline that serves both as the auto-return timer and as this
         * screen's identity; estado is filled in later, and only when the list has exactly one
         * entry.
         */
        data class Candidatos(
            val depto: String,
            val lista: List<Candidato>,
            val aviso: String = "",
            val hasta: Long = 0,
            val estado: Adms.EstadoPersona? = null, // ficha del unico candidato
        ) : Pantalla()

        /**
         * progreso is the fraction of the frame window filled during matching, or the turn
         * fraction during the challenge; both are shown clamped or proportional in 0..1.
         */
        data class Verificando(
            val nombre: String,
            val mensaje: String,
            val progreso: Float,        // 0..1
            val giro: Int = 0,          // 1 izquierda, -1 derecha, 0 sin reto
            val aviso: String = "",
            val registrando: String = "", // con un solo candidato, lo que se registrara
        ) : Pantalla()

        /**
         * Because n defaults to System.nanoTime() at construction, two results with identical text
         * still differ, and terminar/registrarChecada use n to tell whether their screen is still
         * up.
         */
        data class Resultado(
            val ok: Boolean,
            val titulo: String,
            val detalle: String,
            val tipo: String = "",
            val turno: String = "",
            val voz: String = "",        // frase a decir
            val audio: String = "",      // rutas de audio, una por linea
            val n: Long = System.nanoTime(), // identifica ESTA pantalla
        ) : Pantalla()

        /**
         * tomadas counts templates already accepted; hasta is the deadline for the whole
         * enrollment, not for one step.
         */
        data class Enrolando(
            val nombre: String,
            val mensaje: String,
            val tomadas: Int,
            val total: Int,
            val hasta: Long = 0,
        ) : Pantalla()

        object Config : Pantalla() // pantalla de ajustes
    }

    /**
     * terminar logs parecido multiplied by 100 as sbest and ssecond for the best and second
     * candidates.
     */
    data class Candidato(val pin: String, val nombre: String, val parecido: Float)

    /**
     * Re-reads app.ajustes on every access, so a changed setting is used from the next read on.
     */
    private val aj get() = app.ajustes

    /**
     * Set from outside; terminar polls it and keeps the result on screen while it returns true,
     * for at most 8 s extra.
     */
    @Volatile
    var hablando: () -> Boolean = { false }

    /**
     * Time of the last diagnostic, used to throttle diagnostico to one run every 2000 ms.
     */
    private var diagEn = 0L
    /**
     * Logs frame size, face size, turn and light, then overwrites diag.jpg; it returns early when
     * dirDiag is null, and write errors are ignored so enrollment continues.
     */
    private fun diagnostico(imagen: Bitmap, cara: Motor.Cara?, motivo: String) {
        val ahora = System.currentTimeMillis()
        if (ahora - diagEn < 2000) return
        diagEn = ahora
        Log.i("Flujo", "cuadro ${imagen.width}x${imagen.height} " +
                "cara=${cara?.let { "${it.anchoPx}px giro=${"%.1f".format(it.giro)} luz=${it.luz}" } ?: "ninguna"} " +
                "motivo='$motivo'")
        try { // el ultimo cuadro diagnosticado, para ver lo que ve la camara
            val dir = app.dirDiag ?: return
            FileOutputStream(File(dir, "diag.jpg")).use {
                imagen.compress(Bitmap.CompressFormat.JPEG, 80, it)
            }
        } catch (e: Exception) {}
    }

    /**
     * The single source of truth for the UI; every method below changes the flow only by assigning
     * this value.
     */
    private val _pantalla = MutableStateFlow<Pantalla>(Pantalla.Inicio())
    val pantalla: StateFlow<Pantalla> = _pantalla.asStateFlow()
    private val ocupado = AtomicBoolean(false)
    private var tarea: Job? = null

    // Ultimo cuadro de la camara (lo pone nuevoCuadro).
    @Volatile
    private var cuadro: Bitmap? = null

    // Los cuadros solo se usan mientras alguien los espera o la pantalla los pide.
    @Volatile
    private var quiereCuadrosHasta = 0L
    /**
     * True for 1500 ms after siguienteCuadro last polled, or while a camera screen is showing, so
     * it reports whether incoming frames are currently wanted.
     */
    val usaCuadros: Boolean
        get() = System.currentTimeMillis() < quiereCuadrosHasta ||
                _pantalla.value.let {
                    it is Pantalla.Buscando || it is Pantalla.Verificando || it is Pantalla.Enrolando
                }

    /**
     * Idle flag; it is only set from Inicio and is cleared by toque or by leaving Inicio.
     */
    private val _reposo = MutableStateFlow(false)
    val reposo: StateFlow<Boolean> = _reposo.asStateFlow()
    /**
     * Holds whatever bitmap congelar was last given; nothing in this class reads it back.
     */
    private val _congelada = MutableStateFlow<Bitmap?>(null)
    val congelada: StateFlow<Bitmap?> = _congelada.asStateFlow()
    @Volatile private var ultimoToque = System.currentTimeMillis()

    /**
     * Ticks every second for as long as the scope lives. Away from Inicio it keeps ultimoToque
     * fresh, so idle time counts only from the moment Inicio shows. Example: reposoSeg=60 and last
     * touch at t gives reposo at the first tick after t+60000; reposoSeg ≤ 0 disables it.
     */
    init { // reposo por inactividad: solo desde la pantalla inicial
        scope.launch {
            while (true) {
                delay(1000)
                val ahora = System.currentTimeMillis()
                if (_pantalla.value !is Pantalla.Inicio) {
                    ultimoToque = ahora
                    if (_reposo.value) _reposo.value = false
                } else aj.reposoSeg.takeIf { it > 0 }?.let { seg ->
                    if (!_reposo.value && ahora - ultimoToque > seg * 1000L)
                        _reposo.value = true
                }
            }
        }
    }

    /**
     * Resets the idle clock; siguienteCuadro also calls it, so a face check wakes the screen.
     */
    fun toque() {
        ultimoToque = System.currentTimeMillis()
        if (_reposo.value) _reposo.value = false // sale del reposo
    }

    fun congelar(b: Bitmap) { _congelada.value = b }

    /**
     * Only stores the reference; siguienteCuadro detects a new frame by identity, so passing the
     * same Bitmap object twice counts as one frame.
     */
    fun nuevoCuadro(b: Bitmap) { cuadro = b }

    /**
     * Captures the current frame first and returns only a different object, so a frame is never
     * processed twice. Each 30 ms poll pushes quiereCuadrosHasta 1500 ms ahead. If no frame
     * arrives it waits until cancelled.
     */
    private suspend fun siguienteCuadro(): Bitmap {
        val pasado = cuadro // el que ya se proceso: se espera uno NUEVO
        while (true) {
            quiereCuadrosHasta = System.currentTimeMillis() + 1500
            if (_reposo.value) toque() // alguien frente a la camara: sale del reposo
            cuadro?.let { if (it !== pasado) return it }
            delay(30)
        }
    }

    /**
     * A zero angle returns the same bitmap untouched; any other angle builds a new filtered bitmap
     * with the width and height swapped for 90 and 270.
     */
    private fun rotar(b: Bitmap, grados: Int): Bitmap {
        if (grados == 0) return b
        val m = Matrix().apply { postRotate(grados.toFloat()) }
        return Bitmap.createBitmap(b, 0, 0, b.width, b.height, m, true)
    }

    // Cuadro enderezado: si la camara entrega el cuadro girado, se prueban los
    // otros giros hasta encontrar la cara. Con giro confirmado solo se vuelve a
    // probar cada 8 cuadros sin cara.
    private var cuadroHorizontal: Boolean? = null
    /**
     * Rotation in degrees applied to every frame before detection; it persists across calls and is
     * reset when the frame orientation changes.
     */
    @Volatile
    private var giroCamara = 0
    private var giroConfirmado = false
    private var sinCara = 0
    /**
     * Tries the current rotation first, then the other three relative to it. Example: with
     * giroCamara=90 it tries 180, 0, then 270. Before a rotation is confirmed every face-less
     * frame triggers the full search. After confirmation, only every 8th consecutive miss does, so
     * the other 7 cost one detection each.
     */
    internal suspend fun cuadroYCara(): Pair<Bitmap, Motor.Cara?> {
        val b = siguienteCuadro()
        val horizontal = b.width > b.height
        // A switch between landscape and portrait frames invalidates the learned rotation, so it
        // drops back to 0 and unconfirmed.
        if (cuadroHorizontal != horizontal) {
            cuadroHorizontal = horizontal // cambio de orientacion: revalidar
            giroCamara = 0
            giroConfirmado = false
        }
        val q = rotar(b, giroCamara)
        val cara = app.motor.cara(q)
        if (cara != null) {
            sinCara = 0
            giroConfirmado = true
            return q to cara
        }
        // Pre-increments sinCara, so the search runs when the counter reaches 8, 16 and so on.
        if (giroConfirmado && ++sinCara % 8 != 0) return q to null
        for (g in listOf(90, 270, 180).map { (giroCamara + it) % 360 }) {
            val r = rotar(b, g)
            val c = app.motor.cara(r) ?: continue
            Log.i("Flujo", "camara girada: se corrige $g grados " +
                    "(cuadro ${b.width}x${b.height})")
            giroCamara = g
            sinCara = 0
            giroConfirmado = true
            return r to c
        }
        return q to null
    }

    /**
     * Cancelling first keeps the old task from overwriting the screen after the jump.
     */
    fun irA(p: Pantalla) {
        tarea?.cancel()
        _pantalla.value = p
    }

    fun cancelar() = irA(Pantalla.Inicio())

    /**
     * Clears registrando so the text from an earlier single-candidate choice is not shown.
     * buscarEnDepto then runs on Default as the new `tarea`.
     */
    fun elegirDepto(depto: String) {
        tarea?.cancel()
        registrando = ""
        _pantalla.value = Pantalla.Buscando(depto)
        tarea = scope.launch(Dispatchers.Default) {
            buscarEnDepto(depto)
        }
    }

    /*
     * Matches a face against one department's employees only. It reads camera frames until a face
     * passes the quality check or the search time runs out, then embeds that face and ranks the stored
     * templates by similarity. It then either verifies the best match directly or shows a short list
     * of candidates. Every exit goes through terminar, verificar or mostrarCandidatos, with the
     * Intento filled in along the way.
     */
    /**
     * Validación con departamento: busca la cara solo entre los empleados de [depto] y luego
     * verifica por atajo o muestra los candidatos.
     */
    private suspend fun buscarEnDepto(depto: String) {
        val i = Intento(depto)
        // gente limits the search to this department's pins, while porPin holds names for every
        // employee.
        val gente = app.db.empleados().filter { it.depto == depto }.map { it.pin }.toSet()
        val porPin = app.db.empleados().associate { it.pin to it.nombre }
        val plantillas = app.db.plantillas()
        // The deadline is fixed once: with buscarSeg = 8 it is now + 8000 ms, and every loop pass
        // checks it first.
        val tLimite = System.currentTimeMillis() + aj.buscarSeg * 1000L
        fun expiro() = System.currentTimeMillis() >= tLimite
        val fin: Pair<FloatArray, Long>
        buscar@ while (true) {
            if (expiro()) { terminar(i, "no_reconocido", "No te reconocí",
                "Acércate y mira a la cámara", false, ""); return }
            val (_, caraD) = cuadroYCara()
            // Frames without a face retry at once, so only the deadline can end a faceless search.
            if (caraD == null) continue
            i.msDet = caraD.msDet; i.caraPx = caraD.anchoPx; i.luz = caraD.luz
            if (problemaCalidad(caraD) != null) { _pantalla.value = Pantalla.Buscando(depto); continue }
            fin = app.motor.plantilla(caraD)
            break@buscar
        }
        val (embQ, msEmb) = fin
        i.msEmb = msEmb; i.vectorBusqueda = embQ
        // Scores are computed only for pins in gente and sorted highest first, and a pin with no name
        // becomes "User ID <pin>".
        val ranking = app.motor.parecidos(embQ, plantillas, gente)
            .entries.sortedByDescending { it.value }
            .map { Candidato(it.key, porPin[it.key] ?: "User ID ${it.key}", it.value) }
        i.mejor = ranking.getOrNull(0); i.segundo = ranking.getOrNull(1)
        // cercanos keeps scores at or above umbralDepto, capped at aj.candidatos, but the margin below
        // still uses the full ranking's runner-up.
        val cercanos = ranking.filter { it.parecido >= aj.umbralDepto }.take(aj.candidatos)
        if (cercanos.isEmpty()) {
            terminar(i, "no_reconocido", "No te reconocí", "Acércate y mira a la cámara", false, ""); return
        }
        i.lista = cercanos
        // With a top of 0.82 and a runner-up of 0.70 the margin is 0.12, and with a single score the
        // margin equals that score.
        val top = cercanos[0]; val margen = top.parecido - (ranking.getOrNull(1)?.parecido ?: 0f)
        if (aj.atajo && top.parecido >= aj.umbral11 && margen >= aj.margenAtajo) {
            i.atajo = true; verificar(i, top.pin, top.nombre); return
        }
        mostrarCandidatos(i)
    }

    // Estado entre busqueda y verificacion
    private var actual: Intento? = null
    @Volatile
    private var registrando = ""
    /**
     * One attempt from search to result. vuelta counts retries and is compared with aj.reintentos
     * in terminar. mejorSim starts at -2f, below the -1f used for a missing score, so the first
     * scored frame always sets mejorFoto.
     */
    internal class Intento(val depto: String, val vuelta: Int = 0) {
        var lista: List<Candidato> = emptyList()
        var pinElegido = ""
        val sims = ArrayList<Float>() // 1:1 por cuadro, para la bitacora
        val vivos = ArrayList<Float>()
        var reto = "no"
        var atajo = false
        val inicio = System.currentTimeMillis() // duracion total de la entrada
        var caraPx = 0
        var luz = 0
        var msDet = 0L
        var msEmb = 0L
        var msVivo = 0L
        var mejorSim = -2f
        var mejor: Candidato? = null
        var segundo: Candidato? = null
        var vectorBusqueda: FloatArray? = null
        var mejorFoto: Bitmap? = null // el cuadro con mejor parecido
    }

    /**
     * Stores the attempt in `actual`, publishes the list and starts a timer of elegirSeg seconds.
     * Example: elegirSeg=20 gives hasta = now+20000. When the timer fires it returns to Inicio
     * only if the same hasta is still showing, so a newer list or a choice is not undone.
     */
    private fun mostrarCandidatos(intento: Intento, aviso: String = "") {
        actual = intento
        val hasta = System.currentTimeMillis() + aj.elegirSeg * 1000L
        val estado = Pantalla.Candidatos(intento.depto, intento.lista, aviso, hasta)
        _pantalla.value = estado
        tarea?.cancel()
        tarea = scope.launch {
            delay(aj.elegirSeg * 1000L)
            // si no se eligio a tiempo, vuelve a la pantalla inicial
            (_pantalla.value as? Pantalla.Candidatos)?.let { if (it.hasta == estado.hasta) { actual = null; _pantalla.value = Pantalla.Inicio() } }
        }
        // Con un solo candidato se pide su ficha antes del toque.
        if (estado.lista.size == 1) {
            val pin = estado.lista[0].pin
            // The time comes from adms.hora(), the same clock used for punches, so the status
            // lookup matches what would be recorded.
            val hora = formato("yyyy-MM-dd HH:mm:ss").format(app.adms.hora())
            scope.launch(Dispatchers.IO) {
                // A null reply leaves the screen as it is. A late reply is applied only to the
                // same single-candidate screen, matched by hasta and pin.
                val estadoPersona = app.adms.estadoDe(pin, hora) ?: return@launch
                // solo si SIGUE siendo la misma eleccion sola
                (_pantalla.value as? Pantalla.Candidatos)?.let { c ->
                    if (c.hasta == estado.hasta && c.lista.size == 1 && c.lista[0].pin == pin)
                        _pantalla.value = c.copy(estado = estadoPersona)
                }
            }
        }
    }

    /**
     * If `actual` is null the fallback Intento has an empty list, so terminar will never offer a
     * retry for it. registrando gets the expected record type only when the single-candidate
     * status has already arrived.
     */
    fun elegirPersona(c: Candidato) {
        val intento = actual ?: Intento("")
        // Con un solo candidato se muestra lo que se registrara.
        val queda = (_pantalla.value as? Pantalla.Candidatos)?.let {
            it.estado?.sera.takeIf { e -> e != null && it.lista.size == 1 }
        }.orEmpty()
        registrando = queda
        tarea?.cancel()
        tarea = scope.launch(Dispatchers.Default) { verificar(intento, c.pin, c.nombre) }
    }

    /**
     * Removes one candidate by pin. An empty list ends at Inicio; otherwise mostrarCandidatos
     * restarts the timer with a new hasta and keeps the previous aviso.
     */
    fun descartar(c: Candidato) {
        val estado = _pantalla.value as? Pantalla.Candidatos ?: return
        val intento = actual ?: return
        val lista = estado.lista.filterNot { it.pin == c.pin }
        if (lista.isEmpty()) { // ya no queda nadie
            tarea?.cancel(); actual = null
            _pantalla.value = Pantalla.Inicio()
        } else {
            intento.lista = lista
            mostrarCandidatos(intento, estado.aviso)
        }
    }

    /**
     * Matches frames against only this pin's templates, keeping a sliding window of the last
     * `cuadros` scores. Judgement starts only once the window is full. Example: cuadros=5 with
     * average rule and umbral11=0.6 passes when five consecutive scores average at least 0.6 and
     * liveness passes. If the window never fills before verificarSeg expires, fallo stays empty
     * and the result is "calidad".
     */
    internal suspend fun verificar(intento: Intento, pin: String, nombre: String) {
        intento.pinElegido = pin
        val suyas = app.db.plantillas().filter { it.pin == pin }
        if (suyas.isEmpty()) {
            terminar(intento, "rechazo", "Sin rostro registrado",
                "Pide que registren tu rostro", false, motivo = "sin plantillas")
            return
        }

        val necesarios = aj.cuadros
        val hasta = System.currentTimeMillis() + aj.verificarSeg * 1000L
        val sims = ArrayDeque<Float>()
        val vivos = ArrayDeque<Float>()
        var puntaje = 0f
        var vivo = 1f
        var aviso = ""
        var previo: Rect? = null
        var fallo = ""
        var ok = false
        // The loop leaves only on success or at the deadline; failed judgements just update the
        // hint and keep trying with newer frames.
        while (System.currentTimeMillis() < hasta) {
            // Progress is the window fill, for example 3 of 5 frames gives 0.6.
            _pantalla.value = Pantalla.Verificando(nombre, "Mira a la cámara",
                sims.size.toFloat() / necesarios, aviso = aviso, registrando = registrando)
            val (cuadro, cara) = cuadroYCara()
            // No face means no score and no change to the window.
            if (cara == null) continue
            intento.caraPx = cara.anchoPx; intento.luz = cara.luz; intento.msDet = cara.msDet
            // A poor frame is skipped without clearing the window; only the hint changes.
            val problema = problemaCalidad(cara)
            if (problema != null) { aviso = problema; continue }
            // A large jump of the face box is treated as another person, so scores from the
            // earlier face cannot help it pass.
            if (!continua(previo, cara.det.rect)) {
                sims.clear(); vivos.clear() // otra cara: el promedio vuelve a cero
            }
            previo = cara.det.rect
            val (fs, msE) = app.motor.plantilla(cara)
            intento.msEmb = msE
            // parecidos returns scores keyed by pin; a missing entry counts as -1f, the lowest
            // score.
            val ultima = app.motor.parecidos(fs, suyas)[pin] ?: -1f
            sims.addLast(ultima)
            // Keeps at most `necesarios` scores, dropping the oldest, so the decision always uses
            // the latest frames.
            if (sims.size > necesarios) sims.removeFirst()
            if (aj.vivo) {
                val (s, msV) = app.motor.vivo(cuadro, cara.det.rect)
                vivos.addLast(s)
                if (vivos.size > necesarios) vivos.removeFirst()
                intento.msVivo = msV
            }
            // Remembers the frame with the highest single score; it becomes the punch or rejection
            // photo.
            if (ultima > intento.mejorSim) { intento.mejorSim = ultima; intento.mejorFoto = cuadro }
            if (sims.size >= necesarios) {
                puntaje = agregado(sims.toList())
                // With liveness off no scores are added, so vivo stays 1 and never blocks.
                vivo = if (vivos.isEmpty()) 1f else vivos.average().toFloat()
                val vivoOk = !aj.vivo || vivo >= aj.umbralVivo
                // Liveness is checked before the match score, so a spoof-like window is reported
                // as "fraude" even when the score was high.
                if (vivoOk && puntaje >= aj.umbral11) { ok = true; break }
                aviso = if (!vivoOk) "Mira de frente, sin lentes oscuros ni gorra"
                        else "Acércate y mira de frente"
                fallo = if (!vivoOk) "fraude" else "rechazo"
            }
        }
        // Copies the final windows into the attempt so terminar can log their average, minimum and
        // size.
        intento.sims.clear()
        intento.sims.addAll(sims)
        intento.vivos.clear()
        intento.vivos.addAll(vivos)
        if (!ok) {
            // The reason strings print the measured value as a percentage next to the raw setting
            // read by key, for example "antifraude 42 < 60".
            when (fallo) {
                "fraude" -> terminar(intento, "fraude", "No pude confirmar que eres tú",
                    "Mira de frente, sin lentes oscuros ni gorra", false,
                    motivo = "antifraude %.0f < %d".format(vivo * 100, aj.get("AlcaUmbralVivo")))
                "rechazo" -> terminar(intento, "rechazo", "No coincide",
                    "Toca tu foto otra vez o pide ayuda al gerente", false,
                    motivo = "1:1 %.1f < %d".format(puntaje * 100, aj.get("AlcaUmbral11")))
                else -> terminar(intento, "calidad", "No pude verte bien",
                    "Acércate, mira de frente y que haya luz", false,
                    motivo = "cuadros insuficientes")
            }
            return
        }

        // Reto: siempre (1) o solo si el puntaje quedo en zona dudosa (2)
        val dudoso = puntaje < aj.umbral11 + aj.margenDudoso ||
            (aj.vivo && vivo < aj.umbralVivo + 0.1f)
        // Setting 1 always challenges, 2 only challenges doubtful passes, and any other value
        // never does.
        val retar = when (aj.reto) {
            2 -> dudoso
            1 -> true
            else -> false
        }
        if (retar) {
            // A random direction means a photo or recording cannot anticipate which way to turn.
            val dir = if (Random.nextBoolean()) 1 else -1
            // `previo` is passed in so the challenge continues tracking the same face box that
            // passed matching.
            val pasa = reto(intento, nombre, dir, previo)
            intento.reto = if (pasa) "ok" else "fallo"
            if (!pasa) {
                terminar(intento, "reto", "No se completó el giro",
                    "Intenta de nuevo", false, motivo = "reto ${if (dir > 0) "izq" else "der"}")
                return
            }
        }

        // Only reached after passing matching and, when asked, the challenge.
        registrarChecada(intento, pin, nombre, puntaje)
    }

    // Resumen de los cuadros: el peor o el promedio, segun el ajuste.
    private fun agregado(s: List<Float>) =
        if (aj.reglaPeor) s.min() else s.average().toFloat()
    /**
     * The first frame (antes null) always continues. Example: previous box 100 px wide centred at
     * x=200 accepts a new centre at 259 but not at 260, since the limit is 60 px.
     */
    private fun continua(antes: Rect?, ahora: Rect): Boolean = antes == null ||
        (Math.abs(antes.centerX() - ahora.centerX()) < antes.width() * 0.6 &&
            Math.abs(antes.centerY() - ahora.centerY()) < antes.height() * 0.6)

    /**
     * Succeeds once the signed turn reaches retoGrados; returns false on timeout or when the face
     * box jumps. Example: retoGrados=20, dir=-1 and giro=-10 give progress 0.5. Quality is not
     * checked here, since a turned face would fail giroMax.
     */
    private suspend fun reto(
        intento: Intento, nombre: String, dir: Int, inicio: Rect?
    ): Boolean {
        val texto = if (dir > 0) "Gira la cabeza hacia tu izquierda"
                    else "Gira la cabeza hacia tu derecha"
        var previo = inicio
        val hasta = System.currentTimeMillis() + aj.retoSeg * 1000L
        while (System.currentTimeMillis() < hasta) {
            val (_, cara) = cuadroYCara()
            if (cara == null) continue
            if (!continua(previo, cara.det.rect)) return false
            previo = cara.det.rect
            val progreso = (cara.giro * dir) / aj.retoGrados
            _pantalla.value = Pantalla.Verificando(nombre, texto, progreso.coerceIn(0f, 1f), dir, registrando = registrando)
            if (cara.giro * dir >= aj.retoGrados) return true
        }
        return false
    }

    // null si la toma es aceptable
    internal fun problemaCalidad(c: Motor.Cara) = when {
        // Checks run in this order, so a small face reports "Acércate" even if it is also dark or
        // turned.
        c.anchoPx < aj.caraMin -> "Acércate"
        abs(c.giro) > aj.giroMax -> "Mira al frente"
        c.luz < aj.luzMin -> "Falta luz"
        else -> null
    }

    /**
     * A new formatter per call means no SimpleDateFormat instance is shared between coroutines;
     * Locale.US keeps digits ASCII.
     */
    private fun formato(p: String) = SimpleDateFormat(p, Locale.US)

    /**
     * Holds the n of the result screen still awaiting the server's reply; 0 means none, and
     * terminar waits while it matches its own screen.
     */
    @Volatile
    private var esperandoQueFue = 0L

    /**
     * Rejects repeats within duplicadaMin minutes using the local last-punch time. Otherwise it
     * queues the record, marks the punch, queues the photo, shows the result, then uploads and
     * fills tipo/turno/voz. Example: duplicadaMin=10 and a punch 4.5 min ago give min=4 and the
     * text "hace 4 min".
     */
    private fun registrarChecada(intento: Intento, pin: String, nombre: String, sim: Float) {
        val ahora = app.adms.hora()
        // checada duplicada: se decide localmente
        val ultima = app.db.ultimaChecada(pin)
        // ahora.time >= ultima means a stored punch later than the current clock never counts as a
        // duplicate.
        if (aj.duplicadaMin > 0 && ahora.time >= ultima && ahora.time - ultima < aj.duplicadaMin * 60_000L) {
            val min = ((ahora.time - ultima) / 60_000L).toInt()
            terminar(intento, "duplicada", "No se registró tu checada",
                "Ya checaste ${if (min < 1) "hace menos de un minuto" else "hace $min min"} " +
                        "(${formato("HH:mm").format(Date(ultima))}). " +
                        "Las checadas repetidas en ${aj.duplicadaMin} min no cuentan",
                false, motivo = "duplicada")
            return
        }
        val hora = formato("yyyy-MM-dd HH:mm:ss").format(ahora)
        // The index comes from db.siguiente("rtlog") for each queued record.
        val idx = app.db.siguiente("rtlog")
        app.db.encolar("rtlog",
            "time=$hora\tpin=$pin\tcardno=0\teventaddr=1\tevent=3\tinoutstatus=0\t" +
            "verifytype=15\tindex=$idx")
        // Marking right after queuing makes an immediate second attempt fall into the duplicate
        // check.
        app.db.marcarChecada(pin, ahora.time)
        // With foto ≥ 1 the best frame is queued here, and fotoYaEncolada keeps terminar from
        // queuing it again.
        if (aj.foto >= 1) encolarFoto(intento.mejorFoto, ahora, pin)
        // Dudosa = puntaje apenas por arriba del corte
        val dudosa = sim < aj.umbral11 + aj.margenDudoso
        terminar(intento, "ok", "Listo, $nombre", formato("HH:mm").format(ahora), true,
            "", revisar = dudosa, cuando = ahora, fotoYaEncolada = true)
        // Tipo, turno y voz los responde el servidor despues de subir la checada.
        val listo = _pantalla.value as? Pantalla.Resultado ?: return
        esperandoQueFue = listo.n // mientras responde, la pantalla espera
        scope.launch(Dispatchers.IO) {
            try { app.adms.subirCola() } catch (e: Exception) {}
            // The finally block clears the wait flag even when queFue throws, but only if no newer
            // screen has taken it over.
            val fue = try { app.adms.queFue(pin, hora) } finally {
                if (esperandoQueFue == listo.n) esperandoQueFue = 0
            }
            fue ?: return@launch
            val hoy = _pantalla.value as? Pantalla.Resultado ?: return@launch
            // The reply is applied only while the very same result screen is up, matched by n.
            if (hoy.n == listo.n) _pantalla.value = hoy.copy(
                tipo = fue.tipo, turno = fue.detalle, voz = fue.voz,
                audio = fue.audio.joinToString("\n") { it.absolutePath },
            )
        }
    }

    /**
     * Scales down so the longer side equals fotoLado and never scales up. Example: 1280x720 with
     * fotoLado=640 gives f=0.5 and 640x360. A null pin leaves the name as the timestamp alone.
     */
    private fun encolarFoto(bitmap: Bitmap?, cuando: Date, pin: String?) {
        bitmap ?: return
        val f = aj.fotoLado.toFloat() / maxOf(bitmap.width, bitmap.height)
        val b = if (f < 1f) Bitmap.createScaledBitmap(bitmap, (bitmap.width * f).toInt(),
                                                      (bitmap.height * f).toInt(), true) else bitmap
        val out = ByteArrayOutputStream()
        b.compress(Bitmap.CompressFormat.JPEG, aj.fotoCalidad, out)
        val jpg = out.toByteArray()
        val tag = formato("yyyyMMddHHmmss").format(cuando) + (pin?.let { "-$it" } ?: "") + ".jpg"
        app.db.encolar("foto", "pin=$tag\tsn=${aj.sn}\tsize=${jpg.size}\t" +
                       "photo=${Base64.encodeToString(jpg, Base64.NO_WRAP)}")
    }

    /**
     * Shared ending for every outcome. It may queue a rejection photo, logs scores, publishes the
     * result and starts an upload. After resultadoSeg, plus up to 8 s of waiting for the server or
     * speech, it returns to Inicio or reopens the candidates.
     */
    private fun terminar(
        intento: Intento, resultado: String, titulo: String, detalle: String, ok: Boolean,
        motivo: String, revisar: Boolean = false, cuando: Date = app.adms.hora(),
        fotoYaEncolada: Boolean = false,
    ) {
        // With foto == 2 a failure keeps the best matching frame, or else the current frame
        // rotated the same way detection used.
        if (!ok && !fotoYaEncolada && aj.foto == 2) // rechazo: se guarda la foto
            encolarFoto(intento.mejorFoto ?: cuadro?.let { rotar(it, giroCamara) }, cuando, pin = null)
        // bitacora de puntajes; con puntajes == 2 solo rechazos y dudosas
        if (aj.puntajes != 0 && !(aj.puntajes == 2 && (ok && !revisar))) {
            // Scores are written as percentages with two decimals; a missing value becomes an
            // empty field.
            val sTxt = { s: Float? -> if (s == null) "" else "%.2f".format(Locale.US, s * 100) }
            app.db.encolar("puntaje",
                listOf(
                    "index=${app.db.siguiente("puntaje")}",
                    "time=${formato("yyyy-MM-dd HH:mm:ss").format(cuando)}",
                    "pin=${intento.pinElegido}",
                    "best=${intento.mejor?.pin ?: ""}",
                    "second=${intento.segundo?.pin ?: ""}",
                    "depto=${intento.depto.replace('\t', ' ')}",
                    // puntajes en porcentaje
                    "sbest=${sTxt(intento.mejor?.parecido)}",
                    "ssecond=${sTxt(intento.segundo?.parecido)}",
                    "s11=${sTxt(if (intento.sims.isEmpty()) null else intento.sims.average().toFloat())}",
                    "s11min=${sTxt(intento.sims.minOrNull())}",
                    "frames=${intento.sims.size}",
                    "live=${sTxt(if (intento.vivos.isEmpty()) null else intento.vivos.average().toFloat())}",
                    "challenge=${intento.reto}",
                    "shortcut=${if (intento.atajo) 1 else 0}",
                    "result=$resultado",
                    "reason=${motivo.replace('\t', ' ')}",
                    "facepx=${intento.caraPx}",
                    "light=${intento.luz}",
                    "msdet=${intento.msDet}",
                    "msemb=${intento.msEmb}",
                    "mslive=${intento.msVivo}",
                    "mstotal=${System.currentTimeMillis() - intento.inicio}",
                    "thr=${aj.resumenUmbrales()}", // con que umbrales se juzgo esto
                    "review=${if (revisar) 1 else 0}",
                ).joinToString("\t"))
        }
        // Clearing the attempt means a later elegirPersona without a new list uses an empty
        // Intento.
        actual = null
        _pantalla.value = Pantalla.Resultado(ok, titulo, detalle)
        scope.launch(Dispatchers.IO) { try { app.adms.subirCola() } catch (e: Exception) {} }

        // Reintento: en vez de volver a la camara, se muestran otra vez los candidatos
        val reintenta = !ok && resultado in setOf("calidad", "reto", "fraude", "rechazo")
                && intento.lista.isNotEmpty() && intento.vuelta < aj.reintentos
                && intento.pinElegido.isNotEmpty()
                && motivo != "sin plantillas"
        // Captured right after publishing, so the delayed coroutine compares against this exact
        // screen's n.
        val miResultado = _pantalla.value as Pantalla.Resultado
        scope.launch {
            delay(aj.resultadoSeg * 1000L)
            // espera hasta 8 s mas a la respuesta del servidor o a que termine de hablar
            val tope = System.currentTimeMillis() + 8_000L
            // Polls every 200 ms, leaving early once the reply has arrived and speech has stopped.
            while (System.currentTimeMillis() < tope &&
                (esperandoQueFue == miResultado.n || hablando())) delay(200)
            val ahora = _pantalla.value as? Pantalla.Resultado ?: return@launch
            // Any newer screen, including a new Resultado, means the user has moved on and this
            // timer does nothing.
            if (ahora.n != miResultado.n) return@launch // ya se mostro otra cosa
            if (reintenta) {
                // A fresh Intento resets all scores and timing but keeps the list, with vuelta
                // increased by one.
                val sig = Intento(intento.depto, intento.vuelta + 1)
                sig.lista = intento.lista
                mostrarCandidatos(sig, "No se pudo verificar. Toca tu foto otra vez")
            } else {
                _pantalla.value = Pantalla.Inicio()
            }
        }
    }

    // Registro de rostro: un paso por pose; de cada paso se guarda la toma mas nitida.
    fun enrolar(pin: String, respuesta: CompletableDeferred<Int>) {
        // Registers a face pose by pose. respuesta completes with 5 when the face matches another
        // employee, -1 on timeout and 0 on success. Templates are replaced only when every step
        // succeeds.
        tarea?.cancel()
        tarea = scope.launch(Dispatchers.Default) {
            // Falls back to showing the pin when no employee record is found.
            val nombre = app.db.empleado(pin)?.nombre ?: "User ID $pin"
            // cada paso pide una pose: 0 de frente, 1 y -1 giro, 2 cabeceo
            val pasos = listOf(
                Paso("Mira al frente", 0),
                Paso("Mira un poco a la derecha", 1),
                Paso("Mira un poco a la izquierda", -1),
                Paso("Levanta un poco la cara", 2),
                Paso("Mira al frente", 0),
            ).take(aj.enrolFotos.coerceIn(1, 5))
            _pantalla.value = Pantalla.Enrolando(
                nombre, pasos[0].texto, 0, pasos.size, System.currentTimeMillis() + aj.enrolSeg * 1000L)
            val plantillas = ArrayList<FloatArray>()
            // Other employees' templates, used to stop the registration of a face already on file.
            val otros = app.db.plantillas().filter { it.pin != pin }
            // One deadline covers all steps, so a slow step leaves less time for the rest.
            val hasta = System.currentTimeMillis() + aj.enrolSeg * 1000L
            // Set from the first accepted frontal step; pose 2 stays unreachable without it except
            // through the 5-second fallback.
            var cabeceoAlFrente: Float? = null // referencia de cabeceo, del paso frontal
            var signoGiro = 0f                 // sentido del giro ya hecho, para exigir lo contrario
            var mejorFoto: Bitmap? = null
            var mejorRect: Rect? = null
            for (paso in pasos) {
                val inicioPaso = System.currentTimeMillis()
                val cuadros = ArrayList<Triple<Bitmap, Motor.Cara, Float>>() // (bitmap, cara, nitidez)
                var inicioRafaga = 0L
                var avisoFijo = ""
                // When the deadline passes mid-step the for loop still walks the remaining steps,
                // but each exits at once, and the count check below reports failure.
                while (System.currentTimeMillis() < hasta) {
                    val (b, c) = cuadroYCara()
                    // The first failing condition decides the hint, and any failure skips the
                    // frame.
                    val problema = if (c == null) "Coloca tu cara dentro del óvalo"
                        else if (c.anchoPx < aj.enrolCaraMin) "Acércate un poco"
                        else if (c.luz < aj.luzMin) "Falta luz"
                        else ""
                    diagnostico(b, c, problema)
                    // A problem with this frame outranks the sticky "stay still" hint, which
                    // outranks the step's own instruction.
                    val aviso = problema.ifEmpty { avisoFijo.ifEmpty { paso.texto } }
                    _pantalla.value = Pantalla.Enrolando(nombre, aviso,
                        plantillas.size, pasos.size, hasta)
                    if (c == null || problema.isNotEmpty()) continue
                    val giro = c.giro
                    // After 5 s in one step, any face turned less than giroMax is accepted instead
                    // of the requested pose.
                    val haPasadoMucho = System.currentTimeMillis() - inicioPaso > 5000L
                    // Pose -1 demands a turn of the opposite sign to the one recorded in pose 1.
                    // Pose 2 demands cabeceo at least 0.06 below the frontal reference, for
                    // example 0.44 or less when the front was 0.50.
                    val logradoPronto = when (paso.pose) {
                        0 -> abs(giro) < 10f
                        -1 -> abs(giro) in 12f..40f &&
                            (signoGiro == 0f || sign(giro) == -signoGiro)
                        1 -> abs(giro) in 12f..40f
                        else -> abs(giro) < 15f && cabeceoAlFrente != null && cabeceoAlFrente - c.cabeceo >= 0.06f
                    }
                    // Only consecutive qualifying frames are pooled; one non-qualifying frame
                    // clears the burst.
                    if (logradoPronto || (haPasadoMucho && abs(giro) < aj.giroMax)) {
                        if (cuadros.isEmpty()) inicioRafaga = System.currentTimeMillis()
                        cuadros.add(Triple(b, c, app.motor.nitidez(b, c.det.rect)))
                        // The burst closes after 3 frames or 400 ms after its first frame,
                        // whichever comes first.
                        val rafagaLlena = cuadros.size >= 3
                        val rafagaVencida = System.currentTimeMillis() - inicioRafaga >= 400
                        if (rafagaLlena || rafagaVencida) {
                            // maxBy on the third value keeps the sharpest frame of the burst.
                            val (nb, nc, nitidezDeMejor) = cuadros.maxBy { it.third } // el menos borroso
                            Log.i("Flujo", "registro paso ${paso.pose}: giro=${"%.1f".format(nc.giro)} " +
                                "cabeceo=${"%.2f".format(nc.cabeceo)} nitidez=${"%.0f".format(nitidezDeMejor)} " +
                                "(de ${cuadros.size})${if (!logradoPronto) " [pose no lograda en 5 s, se acepto la que habia]" else ""}")
                            // A blurry best frame restarts the same step with a fixed "Quédate
                            // quieto" hint instead of accepting it.
                            if (nitidezDeMejor < aj.nitidezMin) {
                                avisoFijo = "Quédate quieto" // la pose estaba bien, pero salio borrosa
                                cuadros.clear()
                                continue
                            }
                            val fsBest = app.motor.plantilla(nc).first
                            // este rostro YA es de otro empleado: se cancela el registro
                            val dup = app.motor.parecidos(fsBest, otros).maxByOrNull { it.value }
                            // The bar for "already registered" is umbral11 plus margenAtajo,
                            // stricter than a normal match, and it ends the whole registration.
                            if (dup != null && dup.value >= aj.umbral11 + aj.margenAtajo) {
                                _pantalla.value = Pantalla.Resultado(false,
                                    "Esta cara ya está registrada",
                                    "Pertenece a otro empleado (User ID ${dup.key})")
                                respuesta.complete(5)
                                delay(aj.resultadoSeg * 1000L)
                                _pantalla.value = Pantalla.Inicio()
                                return@launch
                            }
                            plantillas.add(fsBest)
                            // Only the first frontal step sets the reference, and the last frontal
                            // step does not move it.
                            if (paso.pose == 0 && cabeceoAlFrente == null) cabeceoAlFrente = nc.cabeceo
                            // The turn sign from pose 1 is kept so pose -1 must go the other way.
                            if (paso.pose == 1 && abs(nc.giro) >= 12f) signoGiro = sign(nc.giro)
                            // The photo comes from the first accepted step, so it is set whenever
                            // all steps succeed.
                            if (mejorFoto == null) { mejorFoto = nb; mejorRect = nc.det.rect }
                            // Leaves the frame loop and moves on to the next pose.
                            break // siguiente paso
                        }
                    } else {
                        cuadros.clear()
                    }
                }
            }
            // Fewer templates than steps means the shared deadline expired.
            if (plantillas.size < pasos.size) {
                _pantalla.value = Pantalla.Resultado(false,
                    "Registro fallido", "Se acabó el tiempo. Intenta de nuevo")
                respuesta.complete(-1)
                delay(aj.resultadoSeg * 1000L)
            } else {
                // Old templates are deleted only now, after every step has produced a new one.
                app.db.borrarPlantillas(pin)
                plantillas.forEach { app.db.guardarPlantilla(pin, it, Motor.MODELO) }
                // Foto del rostro
                val jpg = recorteJpg(mejorFoto!!, mejorRect!!)
                File(app.dirRostros, "$pin.jpg").writeBytes(jpg)
                // Biophoto, en una sola pieza
                val b64 = Base64.encodeToString(jpg, Base64.NO_WRAP)
                // The whole JPEG goes out Base64-encoded in one message, with size being the
                // encoded length.
                app.adms.mandarBiophoto("biophoto pin=$pin\tfilename=$pin.jpg\t" +
                    "type=9\tsize=${b64.length}\tcontent=$b64")
                // The timestamp change signals that personnel data changed to whatever observes
                // this value.
                app.adms.cambioPersonal.value = System.currentTimeMillis()
                respuesta.complete(0)
                _pantalla.value = Pantalla.Resultado(true, "Registro exitoso", nombre)
                delay(aj.resultadoSeg * 1000L)
            }
            _pantalla.value = Pantalla.Inicio()
        }
    }

    // Recorte cuadrado con margen alrededor de la cara, a 480 px de ancho
    private fun recorteJpg(f: Bitmap, r: Rect): ByteArray {
        // The crop is square with a side 1.8 times the larger box side, clamped to the frame and
        // trimmed at the edges, so it may end up non-square. Example: a 200x240 box gives a side
        // of 432. The result is scaled to 480 px wide with the height keeping the ratio.
        val lado = (maxOf(r.width(), r.height()) * 1.8f).toInt()
        val cx = r.centerX(); val cy = r.centerY()
        val x0 = (cx - lado / 2).coerceIn(0, maxOf(0, f.width - 1))
        val y0 = (cy - lado / 2).coerceIn(0, maxOf(0, f.height - 1))
        val w = minOf(lado, f.width - x0); val h = minOf(lado, f.height - y0)
        var out = Bitmap.createBitmap(f, x0, y0, w, h)
        out = Bitmap.createScaledBitmap(out, 480, (h * 480f / w).toInt(), true)
        val bos = ByteArrayOutputStream()
        out.compress(Bitmap.CompressFormat.JPEG, 85, bos)
        return bos.toByteArray()
    }
}
