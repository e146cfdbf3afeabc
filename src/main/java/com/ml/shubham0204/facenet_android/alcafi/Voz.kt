/*
 * Speaks app phrases by playing a bundled raw clip looked up by key, falling back to the system
 * text-to-speech engine for the given text, and separately plays a list of audio file paths one
 * after another. Both routes share the single player slot sonando, so starting any clip releases
 * whatever was playing. frase parks a non-urgent clip in the one-entry siguiente while another
 * plays, and audio clears everything and queues its paths in cola. Completion listeners drive the
 * chaining: a pending clip first, then a follow-up file, then follow-up speech. cerrar releases
 * the player and shuts the engine down.
 */
package com.ml.shubham0204.facenet_android.alcafi

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.util.Log

import java.util.Locale

/**
 * Voz de la app: frases pregrabadas (res/raw/voz_*) con el motor de voz del
 * sistema como respaldo, y reproducción en orden de archivos de audio.
 *
 * Solo habla si [Ajustes.voz] está prendido.
 */
class Voz(
    context: Context,
    private val ajustes: Ajustes
) {
    private val ctx = context.applicationContext

    private val tts: TextToSpeech
    /**
     * set only by the init callback on success; until then, text without a matching clip is
     * dropped without a sound.
     */
    private var ttsLista = false

    // archivos de audio pendientes; se reproducen en orden para que no se sobrepongan.
    private val cola = ArrayDeque<String>()
    private var sonando: MediaPlayer? = null

    init {
        tts = TextToSpeech(ctx) { status ->
            if (status == TextToSpeech.SUCCESS) {
                ttsLista = true
                // español: prueba variantes y usa la primera disponible
                val candidatos = listOf(
                    Locale("es", "MX"), Locale("es", "US"),
                    Locale("es", "ES"), Locale("es")
                )
                // tried in list order, so es-MX wins whenever the engine supports it; unsupported
                // locales return negative codes below LANG_AVAILABLE.
                val eleccion = candidatos.firstOrNull { loc ->
                    tts.isLanguageAvailable(loc).let { it >= TextToSpeech.LANG_AVAILABLE }
                }
                // with no match the engine keeps its default language.
                if (eleccion != null) tts.language = eleccion
            } else {
                // sin motor de voz: solo suenan las frases grabadas.
                Log.i("Voz", "sin motor de voz del sistema ($status): solo frases grabadas")
            }
        }
    }

    // evita repetir la misma frase antes de que pase su tiempo de repetición
    private var ultimaEn = 0L
    private var ultima = ""
    // texto/audio a encadenar al terminar el clip en curso (una vez)
    @Volatile private var despuesTts = ""
    @Volatile private var despuesArchivo = ""

    // clip pendiente: un aviso que llega mientras otro se reproduce espera su
    // turno (solo uno) en vez de cortar el que se escucha.
    private var siguiente: Int = 0

    /**
     * Dice la frase [clave] con el clip res/raw/voz_[clave] si existe; si no, lee [texto]
     * con el motor de voz del sistema. La misma frase no se repite antes de [repetirSeg]
     * segundos. [despues] y [despuesAudio] se encadenan al terminar el clip.
     */
    fun frase(
        clave: String,
        texto: String,
        urgente: Boolean = false,
        repetirSeg: Int = 6,
        despues: String = "",
        despuesAudio: String = ""
    ) {
        if (!ajustes.voz) return
        val huella = "$clave|$texto"
        val ahora = System.currentTimeMillis()
        // e.g. the same key and text 4 s later with repetirSeg 6 gives 4000 < 6000 and is dropped;
        // after 7 s it plays and restarts the window, and any different text always passes.
        if (huella == ultima && ahora - ultimaEn < repetirSeg * 1000L) return
        ultima = huella; ultimaEn = ahora

        // getIdentifier yields 0 when no raw resource named voz_<clave> exists, which sends the
        // phrase to the speech branch.
        val resClip = if (clave.isBlank()) 0 else {
            ctx.resources.getIdentifier("voz_$clave", "raw", ctx.packageName)
        }

        when {
            // frase estática pregrabada conocida
            resClip != 0 -> {
                // each new clip phrase overwrites the follow-ups, so only the latest request's
                // chain survives.
                despuesTts = despues; despuesArchivo = despuesAudio
                val reproduciendo = sonando?.isPlaying == true
                // a later non-urgent clip replaces one already waiting, while an urgent one cuts
                // the current clip immediately.
                if (reproduciendo && !urgente) siguiente = resClip
                else reproducir(resClip)
            }
            // texto que no coincide con ninguna estática -> TTS si hay motor
            ttsLista && texto.isNotBlank() -> {
                val params = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, ajustes.volumen / 100f) }
                // urgent flushes speech already queued in the engine; the utterance id comes from
                // the timestamp.
                tts.speak(texto, if (urgente) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD,
                    params, "v$ahora")
            }
        }
    }

    /** Reproduce el clip pregrabado indicado con MediaPlayer. */
    private fun reproducir(res: Int) {
        // because siguiente is cleared here, reproducir(siguiente) from a completion listener also
        // consumes the pending slot.
        sonando?.release(); sonando = null; siguiente = 0 // una frase nueva por aquí manda sobre la cola
        // create returns null when the clip can't be prepared, leaving nothing playing and sonando
        // null.
        val mp = MediaPlayer.create(ctx, res, AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(), 0) ?: return

        // the 0–100 setting becomes a 0.0–1.0 gain, e.g. 75 gives 0.75.
        val vol = ajustes.volumen / 100f
        mp.setVolume(vol, vol)
        mp.setOnCompletionListener {
            // the identity check keeps a finished player from clearing a newer one already stored
            // in sonando.
            it.release(); if (sonando === it) sonando = null
            when {
                siguiente != 0 -> reproducir(siguiente)            // siguiente clip pendiente
                despuesArchivo.isNotBlank() -> {                   // audio a encadenar
                    // both are cleared first so the chain fires once, and a text follow-up is
                    // dropped when a file follows.
                    val a = despuesArchivo; despuesArchivo = ""; despuesTts = ""
                    reproducirArchivo(a)
                }
                despuesTts.isNotBlank() -> { leer(despuesTts); despuesTts = "" } // texto a encadenar
            }
        }
        sonando = mp
        mp.start()
    }

    /** True si no hay nada sonando ni encolado. */
    fun callada(): Boolean = sonando == null && cola.isEmpty() && siguiente == 0

    /**
     * Reproduce en orden los archivos de [rutas], uno por línea. Corta lo que esté
     * sonando y descarta lo pendiente.
     */
    fun audio(rutas: String) {
        if (!ajustes.voz) return
        sonando?.let { it.release(); sonando = null }
        siguiente = 0; despuesArchivo = ""; despuesTts = ""
        // queda como última frase para el control de repetición de frase()
        val huella = "audio|$rutas"
        val ahora = System.currentTimeMillis()
        ultima = huella; ultimaEn = ahora
        cola.clear()
        // "a.mp3\n\n b.mp3 " yields two entries, a.mp3 and b.mp3.
        rutas.split("\n").map { it.trim() }.filter { it.isNotEmpty() }.forEach { cola.addLast(it) }
        cola.removeFirstOrNull()?.let { reproducirArchivo(it) }
    }

    private fun reproducirArchivo(ruta: String) {
        val mp = MediaPlayer()
        try {
            mp.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            mp.setDataSource(ruta)
            // prepare runs synchronously and throws on an unreadable path, which lands in the
            // catch below.
            mp.prepare()
            val vol = ajustes.volumen / 100f
            mp.setVolume(vol, vol)
            mp.setOnCompletionListener {
                it.release(); if (sonando === it) sonando = null
                // each finished file pulls the next path, so files never overlap; after the last
                // one a clip parked meanwhile plays.
                cola.removeFirstOrNull()?.let { rutaSig -> reproducirArchivo(rutaSig) }
                    ?: run { if (siguiente != 0) reproducir(siguiente) }
            }
            sonando = mp
            mp.start()
        } catch (e: Exception) {
            Log.w("Voz", "no se pudo reproducir $ruta: ${e.message}")
            mp.release()
            // a failing path is skipped and the rest still play; an empty queue ends with a clip
            // parked meanwhile.
            cola.removeFirstOrNull()?.let { reproducirArchivo(it) }
                ?: run { if (siguiente != 0) reproducir(siguiente) }
        }
    }

    /** Lee [t] con el motor de voz del sistema, si lo hay. */
    private fun leer(t: String) {
        // without an engine the text is only logged.
        if (!ttsLista) { Log.i("Voz", "sin motor de voz para leer: $t"); return }
        val params = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, ajustes.volumen / 100f) }
        tts.speak(t, TextToSpeech.QUEUE_ADD, params, "t${System.currentTimeMillis()}")
    }

    fun cerrar() {
        sonando?.let { it.release(); sonando = null }
        // the engine cannot speak after shutdown.
        tts.shutdown()
    }
}
