/*
 * Runs a polling client that keeps the device in touch with an iclock-style server. A coroutine
 * loop calls one pass after another; each pass re-handshakes when needed, refreshes the
 * pin-to-department map, sends a heartbeat, and then either executes the one command returned or
 * drains the local upload queue. Every request goes through a single helper that opens one
 * HttpURLConnection per call and returns the status code and body, or null on any exception. The
 * flags, the timestamps and the estado StateFlow are shared between the loop and the screen-facing
 * calls. ENROLL_BIO requests reach outside listeners through the enrolar flow and are answered
 * with a CompletableDeferred.
 */
package com.ml.shubham0204.facenet_android.alcafi

import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Cliente ADMS/iclock mínimo: handshake (GET cdata con AlcaMotel/AlcaPin/AlcaHora),
 * alta por POST registry, latido con GET getrequest y ejecución de los comandos
 * C:ID:TIPO, con su respuesta por POST devicecmd.
 *
 * También sube la cola local de pendientes (rtlog, biofotos, fotos y puntajes) y
 * pregunta al backend qué fue una checada (GET alcafi?q=checada).
 */
class Adms(
    private val ajustes: Ajustes,
    private val db: Db,
    private val dirRostros: File,
) {

    /**
     * Snapshot for the screen. conectado is set by tocar and cleared by a failed pass; autorizado
     * comes only from Realtime=1 in the handshake and is cleared by a 401 on rtlog upload.
     */
    data class Estado(
        val conectado: Boolean = false,
        val autorizado: Boolean = false,
        val pendientes: Int = 0,
        val ultimoContacto: Long = 0,
        val error: String = "",
    )

    // ── Qué fue / qué va a ser: datos de una checada que da el backend ──
    data class QueFue(
        val tipo: String,
        val detalle: String,     // texto de pantalla
        val voz: String,         // frase a decir
        val audio: List<File>,   // MP3 cacheados, en orden hablado
    )

    /**
     * Built only when the server sends a non-blank ahora; a missing turno or sera becomes an empty
     * string.
     */
    data class EstadoPersona(
        val estado: String,      // "fuera" si el servidor no lo manda
        val ahora: String,
        val turno: String,
        val sera: String,
    )

    /**
     * Always replaced through copy, so each update swaps the whole snapshot rather than mutating
     * fields.
     */
    private val _estado = MutableStateFlow(Estado())
    val estado: StateFlow<Estado> = _estado.asStateFlow()

    /** Pedido ENROLL_BIO del servidor; `respuesta` lleva el código de retorno del comando. */
    data class Enrolar(val pin: String, val cmdId: Long, val respuesta: CompletableDeferred<Int>)

    /** Emite uno por cada ENROLL_BIO del servidor. */
    private val _enrolar = MutableSharedFlow<Enrolar>(extraBufferCapacity = 1)
    /**
     * With no replay, an emission made while nothing collects is dropped, so ejecutar waits out
     * its timeout and replies -1.
     */
    val enrolar: SharedFlow<Enrolar> = _enrolar.asSharedFlow()

    /**
     * Epoch ms of the last successful handshake; zero forces one on the first pass.
     */
    private var ultimoHandshake = 0L
    private var registrado = false   // true tras el registry; se pierde con cualquier error de la vuelta
    /**
     * Epoch ms of the last successful department fetch.
     */
    private var ultimosDeptos = 0L

    /** Epoch ms del último cambio de personal (alta, baja, plantillas o deptos). */
    val cambioPersonal = MutableStateFlow(0L)
    /**
     * Also set back to true by every DATA UPDATE user command.
     */
    private var deptosPendientes = true   // primera vuelta: sembrar el depto de cada quien

    /** Arranca el bucle de comunicación. Llamar una vez desde la app. */
    fun iniciar(scope: CoroutineScope) {
        // Runs on IO because http blocks its thread.
        scope.launch(Dispatchers.IO) {
            while (isActive) {
                // Any exception from the pass means a 30 s wait instead of the returned delay.
                val espera = try { vuelta() } catch (e: Exception) {
                    Log.w("Adms", "vuelta", e)
                    registrado = false   // todo error → re-handshake
                    _estado.value = _estado.value.copy(conectado = false, error = e.message ?: e.javaClass.simpleName)
                    30_000L
                }
                // Refreshed after failed passes too, so the screen count stays current offline.
                _estado.value = _estado.value.copy(pendientes = db.cuantosPendientes())
                delay(espera)
            }
        }
    }

    /** Una pasada completa. Devuelve los ms a esperar antes de la siguiente. */
    private suspend fun vuelta(): Long {
        // Returns before any network use; the loop keeps checking every 5 s until a server is
        // configured.
        if (ajustes.servidor.isBlank()) return 5000   // sin servidor no hay nada que hacer
        val ahora = System.currentTimeMillis()

        // Handshake: garantiza el alta tras cada arranque o error y se repite
        // cada 30 min o mientras no haya autorización.
        if (!registrado || !_estado.value.autorizado || ahora - ultimoHandshake > 30 * 60_000L) handshake()
        // Because the handshake condition includes the unauthorized case, this one-minute wait is
        // followed by a fresh handshake on the next pass.
        if (!_estado.value.autorizado) return 60_000

        // Mapa pin→depto: al inicio, tras un cambio de empleado y cada 10 min.
        if (deptosPendientes || ahora - ultimosDeptos > 10 * 60_000L) deptos()

        // Latido: si viene comando se ejecuta y se vuelve a pedir enseguida.
        val resp = http("GET", "getrequest") ?: throw IllegalStateException("sin respuesta")
        // Any HTTP status counts as contact here, since http returns null only on exceptions.
        tocar()
        val cmd = resp.second.trim()
        // Example: "C:15:DATA DELETE user Pin=7" is executed and the next pass starts 200 ms
        // later, so queued commands arrive one per request; the upload queue waits until a
        // heartbeat brings no command.
        if (cmd.startsWith("C:")) { ejecutar(cmd); return 200 }   // drena rápido en cola
        // Sin comando → drena pendientes y espera el siguiente latido.
        subirCola()
        // latidoSeg is in seconds, e.g. 10 gives 10000 ms.
        return ajustes.latidoSeg * 1000L
    }

    /**
     * Also clears any error left by an earlier failed pass.
     */
    private fun tocar() { _estado.value = _estado.value.copy(conectado = true, ultimoContacto = System.currentTimeMillis(), error = "") }

    // ── handshake ───────────────────────────────────────────────────────────

    private fun handshake() {
        // error() throws IllegalStateException, which the loop catches, resetting registrado and
        // waiting 30 s.
        val resp = http("GET", "cdata", "&options=all&pushver=2.4.1&language=83") ?: error("sin respuesta del servidor")
        if (resp.first != 200) error("handshake HTTP ${resp.first}")
        var autorizado = false
        for (linea in resp.second.lines()) {
            // Splits at the first '=', so values may contain '='; lines without a key are skipped.
            val i = linea.indexOf('='); if (i <= 0) continue
            val k = linea.substring(0, i).trim(); val v = linea.substring(i + 1).trim()
            when (k) {
                "Realtime" -> if (v == "1") autorizado = true
                "AlcaMotel" -> ajustes.motel = v
                "AlcaPin" -> ajustes.pinHash = v.lowercase()
                "AlcaHora" -> try {
                    // Parsed in the device's default time zone; desfaseSeg is server minus local
                    // in whole seconds, e.g. a server 90 s ahead gives 90. A parse failure keeps
                    // the previous offset.
                    val srv = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(v)
                    if (srv != null) ajustes.desfaseSeg = (srv.time - System.currentTimeMillis()) / 1000
                } catch (e: Exception) {}
            }
        }
        // Alta del equipo.
        http("POST", "registry", body = "DeviceType=acc,~DeviceName=ALCAFI Android,FirmVer=alcafi-android-0.1,")
        // registrado becomes true once the registry POST returns, whatever its status.
        registrado = true
        ultimoHandshake = System.currentTimeMillis()
        // Realtime=1 en la respuesta autoriza al equipo.
        _estado.value = _estado.value.copy(autorizado = autorizado)
        tocar()
    }

    // ── mapa pin→depto (GET alcafi?q=deptos) ────────────────────────────────

    /** Trae líneas `pin=…\tdepto=…\torden=…` y guarda el depto y el orden de cada pin. */
    private fun deptos() {
        // On failure neither deptosPendientes nor ultimosDeptos changes, so the next pass retries.
        val resp = http("GET", "alcafi", "&q=deptos") ?: return
        if (resp.first != 200) return
        for (linea in resp.second.lines()) {
            val kv = kv(linea)
            val pin = kv["pin"] ?: continue
            // A missing depto is stored as empty; a missing or non-numeric orden becomes 999.
            db.ponerDepto(pin, kv["depto"] ?: "", kv["orden"]?.toIntOrNull() ?: 999)
        }
        ultimosDeptos = System.currentTimeMillis()
        deptosPendientes = false
        // Bumped so observers of cambioPersonal reload people after the map changes.
        cambioPersonal.value = System.currentTimeMillis()
    }

    /** Estado y horario de la persona. null si no hay servidor o falla la red. */
    fun estadoDe(pin: String, hora: String, tiempoMs: Int = 1500): EstadoPersona? = try {
        // The short default timeout applies to both connect and read, keeping the screen waiting
        // at most about 1.5 s per phase.
        if (ajustes.servidor.isBlank()) null
        else http("GET", "alcafi", "&q=estado&pin=${URLEncoder.encode(pin, "UTF-8")}&hora=${URLEncoder.encode(hora, "UTF-8")}", tiempoMs = tiempoMs)
            ?.takeIf { it.first == 200 }?.second?.trim()
            ?.let { kv(it) }
            ?.let { kv ->
                val ahora = kv["ahora"] ?: ""
                // A blank ahora means no usable answer; a missing estado defaults to "fuera".
                if (ahora.isBlank()) null
                else EstadoPersona(kv["estado"] ?: "fuera", ahora, kv["turno"] ?: "", kv["sera"] ?: "")
            }
    } catch (e: Exception) { null }

    // ── API para la pantalla ────────────────────────────────────────────────

    /** "Qué fue" de una checada — el backend decide. null si no hay tipo o falla la red. */
    fun queFue(pin: String, hora: String): QueFue? = try {
        // Uses the default 8 s connect and 20 s read timeouts.
        val resp = http("GET", "alcafi",
            "&q=checada&pin=${URLEncoder.encode(pin, "UTF-8")}&hora=${URLEncoder.encode(hora, "UTF-8")}")
        if (resp == null || resp.first != 200) null else {
            val kv = kv(resp.second.trim())
            val tipo = kv["tipo"] ?: ""
            // audio is a comma-separated list of hashes; blanks are dropped.
            val hashes = (kv["audio"] ?: "").split(",").map { it.trim() }.filter { it.isNotEmpty() }
            // Failed downloads are removed here, so comparing sizes below detects them: 3 hashes
            // with 1 failure gives 2 files, and no audio is returned.
            val files = hashes.mapNotNull { audio(it) }
            // Audio completo o ninguno: una frase a medias no se reproduce.
            if (tipo.isBlank()) null
            else QueFue(tipo, kv["detalle"] ?: "", kv["voz"] ?: "", if (files.size == hashes.size) files else emptyList())
        }
    } catch (e: Exception) { null }

    /** MP3 por hash, con caché en disco. */
    private fun audio(h: String): File? {
        // Only 40 lowercase hex characters are accepted, so the hash is fit both as a file name
        // and as a URL parameter.
        if (!h.matches(Regex("^[0-9a-f]{40}$"))) return null
        // The voice cache is a sibling of the faces directory.
        val dir = File(dirRostros.parentFile, "voz").apply { mkdirs() }
        val f = File(dir, "$h.mp3")
        // Files of 1000 bytes or fewer are not trusted as cached and are downloaded again.
        if (f.exists() && f.length() > 1000) return f
        val url = URL("${ajustes.servidor}/iclock/alcafi?SN=${URLEncoder.encode(ajustes.sn, "UTF-8")}&alcafi=android&q=audio&h=$h")
        val conn = url.openConnection() as HttpURLConnection
        return try {
            conn.apply {
                connectTimeout = 5000; readTimeout = 10000
                setRequestProperty("User-Agent", "alcafi-android/0.1")
            }
            if (conn.responseCode != 200) null else {
                // Downloading to a .tmp file and renaming means the .mp3 name only ever appears
                // for a complete download over 1000 bytes.
                val tmp = File(f.parentFile, "$h.tmp")
                conn.inputStream.use { ins -> tmp.outputStream().use { ins.copyTo(it) } }
                if (tmp.length() > 1000 && tmp.renameTo(f)) f else { tmp.delete(); null }
            }
        } catch (e: Exception) { Log.w("Adms", "audio $h: ${e.message}"); null } finally { conn.disconnect() }
    }

    /** Hora del servidor: reloj local más el desfase tomado en el handshake. */
    fun hora(): Date = Date(System.currentTimeMillis() + ajustes.desfaseSeg * 1000)

    // ── comandos ────────────────────────────────────────────────────────────

    private suspend fun ejecutar(cmd: String) {
        // limit = 3 keeps colons inside the command text: "C:15:SET OPTION A=1" gives "C", "15"
        // and "SET OPTION A=1".
        val partes = cmd.split(":", limit = 3)
        // Without a numeric id the command is dropped without a devicecmd reply.
        val id = partes.getOrNull(1)?.toLongOrNull() ?: return
        val tipo = partes.getOrNull(2)?.trim().orEmpty()
        // First word of the command, e.g. "DATA", "SET" or "ENROLL_BIO", echoed back as CMD.
        val clave = tipo.substringBefore(' ').substringBefore('\t')
        var ret = 0
        // Order matters: "DATA UPDATE/DELETE userauthorize" also start with "DATA UPDATE/DELETE
        // user", so they must be tested first.
        when {
            tipo.startsWith("DATA UPDATE userauthorize") ||
                tipo.startsWith("DATA DELETE userauthorize") -> {}   // autorizaciones: sin efecto local
            tipo.startsWith("DATA UPDATE user") -> {
                // Fields are tab-separated, e.g. " Pin=5\tName=X"; kv trims the key, so the
                // leading space does no harm.
                val d = kv(tipo.removePrefix("DATA UPDATE user"))
                val pin = d["Pin"]
                if (pin.isNullOrBlank()) ret = -1 else {
                    db.guardarEmpleado(pin, d["Name"] ?: "")
                    deptosPendientes = true   // pudo cambiar de depto
                    cambioPersonal.value = System.currentTimeMillis()
                }
            }
            // If no Pin is found nothing is deleted, and the reply still carries return code 0.
            tipo.startsWith("DATA DELETE biodata") -> pinDe(tipo)?.let { db.borrarPlantillas(it); File(dirRostros, "$it.jpg").delete(); cambioPersonal.value = System.currentTimeMillis() }
            tipo.startsWith("DATA DELETE user") -> pinDe(tipo)?.let { db.borrarEmpleado(it); File(dirRostros, "$it.jpg").delete(); cambioPersonal.value = System.currentTimeMillis() }
            tipo.startsWith("ENROLL_BIO") -> {
                val pin = kv(tipo.removePrefix("ENROLL_BIO"))["PIN"]
                // Pide la cara en vivo y espera el código de retorno de quien escuche
                // `enrolar`; sin respuesta a tiempo el retorno es -1.
                if (pin.isNullOrBlank()) ret = -1 else {
                    val resultado = CompletableDeferred<Int>()
                    _enrolar.emit(Enrolar(pin, id, resultado))
                    // Timeout is enrolSeg plus 30 seconds, e.g. enrolSeg 20 gives 50000 ms; a
                    // listener's code is passed back unchanged.
                    ret = withTimeoutOrNull((ajustes.enrolSeg + 30) * 1000L) { resultado.await() } ?: -1
                }
            }
            tipo.startsWith("SET OPTION") -> {   // SET OPTION K=V,K=V — guarda cada par
                // Skips the words "SET" and "OPTION"; keys are trimmed but values are stored as
                // sent.
                for (par in tipo.substringAfter(' ').substringAfter(' ').split(',')) {
                    val i = par.indexOf('='); if (i <= 0) continue
                    ajustes.poner(par.substring(0, i).trim(), par.substring(i + 1))
                }
            }
            tipo.startsWith("GET OPTION") -> {   // → querydata de vuelta con lo guardado
                // Keys the settings do not know are silently left out of the reply.
                val claves = tipo.substringAfter(' ').substringAfter(' ').split(',').map { it.trim() }.filter { ajustes.conoce(it) }
                val cuerpo = claves.joinToString("") { "$it=${ajustes.get(it)}," }
                // The options data goes out before the devicecmd reply below.
                http("POST", "querydata", "&type=options&cmdid=$id&tablename=options&count=1&packcnt=1&packidx=1", cuerpo)
            }
            tipo.startsWith("REBOOT") || tipo.startsWith("CONTROL DEVICE") ||
                tipo.startsWith("CLEAR") -> {}   // se aceptan sin hacer nada
            else -> { ret = -629 }   // comando desconocido
        }
        // Every command with a valid id gets exactly one reply, sent after its work has finished.
        http("POST", "devicecmd", body = "ID=$id&Return=$ret&CMD=$clave")
    }

    /**
     * Pins of 1–30 letters, digits, '.', '_' or '-'; no path separator can reach File(dirRostros,
     * …).
     */
    private fun pinDe(cmd: String): String? =
        Regex("""Pin=([A-Za-z0-9._-]{1,30})""").find(cmd)?.groupValues?.get(1)

    // ── cola de subida ──────────────────────────────────────────────────────

    /** Un solo drenado a la vez: lo llama el bucle y puede llamarse desde fuera;
     *  sin candado dos drenados podrían mandar y quitar las mismas filas. */
    @Synchronized
    fun subirCola() {
        // Logs primero.
        while (true) {
            // Up to 20 rtlog rows per POST, joined with newlines.
            val lote = db.pendientes("rtlog", 20)
            if (lote.isEmpty()) break
            val r = http("POST", "cdata", "&table=rtlog", lote.joinToString("\n") { it.cuerpo } + "\n")
            // null = offline; 401 = sesión sin autorización; cualquier otro código
            // distinto de 200 → NO quitar de la cola.
            if (r == null) return
            // Clearing autorizado makes the next pass re-handshake before anything else.
            if (r.first == 401) { _estado.value = _estado.value.copy(autorizado = false); return }
            if (r.first != 200) return
            // Rows leave the queue only after a 200, so a failed batch is resent whole later.
            db.quitar(lote.map { it.id })
        }
        // Biofotos (tabla biophoto) y fotos (tabla ATTPHOTO), una a la vez.
        for (tabla in listOf("biophoto", "foto")) {
            while (true) {
                val uno = db.pendientes(tabla, 1).firstOrNull() ?: break
                // Rows of the local "foto" table are uploaded under the server table name
                // ATTPHOTO.
                val nombre = if (tabla == "foto") "ATTPHOTO" else "biophoto"
                val r = http("POST", "cdata", "&table=tabledata&tablename=$nombre&count=1", uno.cuerpo + "\n")
                // Any failure ends the whole drain, so puntajes also wait for the next call.
                if (r == null || r.first != 200) return   // ahí para; el orden local se respeta
                db.quitar(listOf(uno.id))
            }
        }
        // Puntajes en lotes de 50 (tabla alcafipuntaje).
        while (true) {
            // Scores go 50 per POST, with count matching the actual batch size.
            val lote = db.pendientes("puntaje", 50)
            if (lote.isEmpty()) break
            val r = http("POST", "cdata", "&table=tabledata&tablename=alcafipuntaje&count=${lote.size}", lote.joinToString("\n") { it.cuerpo } + "\n")
            if (r == null || r.first != 200) return
            db.quitar(lote.map { it.id })
        }
        // Reached only when every table drained fully.
        _estado.value = _estado.value.copy(pendientes = db.cuantosPendientes())
    }

    /** Manda una biophoto al momento; si no sale, a la cola. */
    fun mandarBiophoto(linea: String) {
        // The try also covers exceptions thrown while building the URL, which http does not catch.
        val r = try { http("POST", "cdata", "&table=tabledata&tablename=biophoto&count=1", linea + "\n") } catch (e: Exception) { null }
        // Queued rows are sent later by subirCola in insertion order.
        if (r == null || r.first != 200) db.encolar("biophoto", linea)
    }

    // ── HTTP: una conexión por petición ─────────────────────────────────────

    /** `tiempoMs` > 0 se aplica a connect y read; 0 → 8 s de connect y 20 s de read. */
    private fun http(metodo: String, ruta: String, extra: String = "", body: String? = null, tiempoMs: Int = 0): Pair<Int, String>? {
        // Only SN is encoded here; extra is appended raw, so callers must encode their own values
        // as estadoDe and queFue do.
        val url = URL("${ajustes.servidor}/iclock/$ruta?SN=${URLEncoder.encode(ajustes.sn, "UTF-8")}&alcafi=android$extra")
        val conn = url.openConnection() as HttpURLConnection
        return try {
            conn.apply {
                requestMethod = metodo
                connectTimeout = if (tiempoMs > 0) tiempoMs else 8000
                readTimeout = if (tiempoMs > 0) tiempoMs else 20000
                setRequestProperty("User-Agent", "alcafi-android/0.1")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "text/plain; charset=utf-8")
                    val bytes = body.toByteArray(Charsets.UTF_8)
                    // A fixed length sends Content-Length instead of chunked encoding.
                    setFixedLengthStreamingMode(bytes.size)
                    outputStream.use { it.write(bytes) }
                }
            }
            // Reading responseCode sends the request and waits for the status.
            val code = conn.responseCode
            // Codes of 400 and above read errorStream, which may be null; the body is then empty.
            val texto = (if (code < 400) conn.inputStream else conn.errorStream)
                ?.let { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { r -> r.readText() } }.orEmpty()
            code to texto
        } catch (e: Exception) {
            // Null means only an exception; HTTP error statuses still return a pair.
            Log.w("Adms", "$metodo $ruta: ${e.message}"); null   // offline o timeout → null
        } finally { conn.disconnect() }
    }

    /** Parsea pares k=v separados por TAB; claves y valores recortados. */
    private fun kv(s: String): Map<String, String> {
        val m = HashMap<String, String>()
        for (par in s.split('\t')) {
            // Splits at the first '='; pairs with an empty key are skipped and a repeated key
            // keeps its last value.
            val i = par.indexOf('='); if (i > 0) m[par.substring(0, i).trim()] = par.substring(i + 1).trim()
        }
        return m
    }
}
