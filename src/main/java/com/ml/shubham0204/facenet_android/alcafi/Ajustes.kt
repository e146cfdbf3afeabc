/*
 * Keeps the terminal's settings in one private SharedPreferences file: a serial number derived
 * once from the device, the server, motel and PIN values, and a set of integer tuning values.
 * Integers go in only through poner, which checks each against RANGO, and come out through get,
 * which falls back to FABRICA when nothing is stored. The typed properties near the end turn those
 * integers into fractions (value / 100) or flags (value == 1). Only a hash of the PIN is stored,
 * and pinCorrecto compares the entered PIN, salted with sn, against it.
 */
package com.ml.shubham0204.facenet_android.alcafi

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.security.MessageDigest

class Ajustes(context: Context) {

    /**
     * Every property below reads and writes this file directly, with no caching; apply() updates
     * the in-memory copy at once and writes to disk in the background, so a value that was set is
     * seen by the next read.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("ajustes", Context.MODE_PRIVATE)

    /** Número de serie del terminal, generado una sola vez y guardado. */
    val sn: String by lazy {
        // A stored sn wins, so the serial stays the same across restarts and across Ajustes
        // instances; only the first run on a device computes it.
        prefs.getString("sn", null) ?: run {
            val android = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            // ANDROID_ID can be null; the nanoTime fallback differs on every call, and the result
            // is still stable because it is saved and never recomputed.
            val base  = android ?: System.nanoTime().toString()
            val hash  = MessageDigest.getInstance("SHA-256").digest(base.toByteArray())
            // SHA-256 gives 32 bytes, which is 64 uppercase hex characters; keeping the first 12
            // and adding the prefix makes every serial 16 characters long.
            val parte = hash.joinToString("") { "%02X".format(it) }.substring(0, 12)
            "ALCA$parte".also { prefs.edit().putString("sn", it).apply() }
        }
    }

    /** URL del servidor ADMS. Vacío = no configurado. */
    var servidor: String
        get() = prefs.getString("servidor", "") ?: ""
        set(v) { prefs.edit().putString("servidor", v.trim().trimEnd('/')).apply() }

    var motel: String
        get() = prefs.getString("motel", "") ?: ""
        set(v) { prefs.edit().putString("motel", v).apply() }

    /** Modo kiosco. */
    var kiosco: Boolean
        get() = prefs.getBoolean("kiosco", false)
        set(v) { prefs.edit().putBoolean("kiosco", v).apply() }

    /** Desfase del reloj del terminal respecto al servidor, en segundos. */
    var desfaseSeg: Long
        get() = prefs.getLong("desfase", 0L)
        set(v) { prefs.edit().putLong("desfase", v).apply() }

    /**
     * Clave del menú de ajustes, guardada como hash SHA-256 (64 hex en minúsculas). La
     * clave que escribe el usuario NUNCA se guarda, sólo su hash. Vacío = sin clave.
     */
    var pinHash: String
        get() = prefs.getString("pin_hash", "") ?: ""
        set(v) {
            // Only an empty string (no PIN) or exactly 64 lowercase hex digits is stored; anything
            // else is dropped without notice and the previous hash stays.
            val limpio = v.isEmpty() || Regex("^[0-9a-f]{64}$").matches(v)
            if (limpio) prefs.edit().putString("pin_hash", v).apply()
        }

    /** ¿La clave dada coincide con la guardada? (el hash incluye el número de serie) */
    fun pinCorrecto(pin: String): Boolean {
        // The salt is the serial, so a hash made for one terminal does not match on another; a
        // value given to pinHash must be built from "<sn>:<pin>" in the same lowercase hex.
        val d   = MessageDigest.getInstance("SHA-256").digest("$sn:$pin".toByteArray())
        val hex = d.joinToString("") { "%02x".format(it) }
        // hex always has 64 characters, so with pinHash empty this returns false for every PIN.
        return hex == pinHash
    }

    /** Fallos seguidos del intento de clave. */
    var pinFallos: Int
        get() = prefs.getInt("pin_fallos", 0)
        set(v) { prefs.edit().putInt("pin_fallos", v).apply() }

    /** Hasta cuándo el intento de clave está bloqueado, o 0. */
    var pinBloqueoHasta: Long
        get() = prefs.getLong("pin_bloqueo", 0L)
        set(v) { prefs.edit().putLong("pin_bloqueo", v).apply() }

    /**
     * Falls back to the factory value, and to 0 for a key absent from FABRICA; for example,
     * get("AlcaCuadros") is 3 until poner stores something else.
     */
    fun get(clave: String): Int = prefs.getInt(clave, FABRICA[clave] ?: 0)

    /** Guarda un ajuste si es numérico dentro de rango. true = aceptado. */
    fun poner(clave: String, valor: String): Boolean {
        // La clave del menú no es numérica: se guarda como hash.
        if (clave == "AlcaPinHash") { val h = valor.trim().lowercase(); pinHash = h; return pinHash == h }
        // Past the AlcaPinHash case, which returns true only when the setter kept the value, only
        // keys listed in RANGO can be written.
        val rango = RANGO[clave] ?: return false
        // Surrounding spaces are trimmed, but decimals or text such as "0.5" fail the parse and
        // are refused.
        val n = valor.trim().toIntOrNull() ?: return false
        // Bounds are inclusive: for AlcaUmbral11 (20..95), "95" is stored and read back by
        // umbral11 as 0.95, while "96" is refused and the old value stays.
        if (n !in rango) return false
        prefs.edit().putInt(clave, n).apply()
        return true
    }

    /**
     * Checks FABRICA only, so AlcaPinHash, which poner accepts, is not reported as known.
     */
    fun conoce(clave: String): Boolean = clave in FABRICA

    /**
     * Percent settings are stored as whole numbers and divided here: the default 30 gives 0.30.
     * Flag settings are true only for exactly 1.
     */
    val umbralDepto: Float   get() = get("AlcaUmbralDepto") / 100f
    val umbral11: Float      get() = get("AlcaUmbral11") / 100f
    val candidatos: Int      get() = get("AlcaCandidatos")
    val atajo: Boolean       get() = get("AlcaAtajo") == 1
    val margenAtajo: Float   get() = get("AlcaMargenAtajo") / 100f
    val margenDudoso: Float  get() = get("AlcaMargenDudoso") / 100f
    val cuadros: Int         get() = get("AlcaCuadros")
    val reglaPeor: Boolean   get() = get("AlcaReglaCuadros") == 1
    val caraMin: Int         get() = get("AlcaCaraMin")
    val giroMax: Int         get() = get("AlcaGiroMax")
    val luzMin: Int          get() = get("AlcaLuzMin")
    val enrolCaraMin: Int    get() = get("AlcaEnrolCaraMin")
    val enrolFotos: Int      get() = get("AlcaEnrolFotos")
    val vivo: Boolean        get() = get("AlcaVivo") == 1
    val umbralVivo: Float    get() = get("AlcaUmbralVivo") / 100f
    val reto: Int            get() = get("AlcaReto")
    val retoGrados: Int      get() = get("AlcaRetoGrados")
    val retoSeg: Int         get() = get("AlcaRetoSeg")
    val foto: Int            get() = get("AlcaFoto")
    val fotoLado: Int        get() = get("AlcaFotoLado")
    val fotoCalidad: Int     get() = get("AlcaFotoCalidad")
    val fotoDias: Int        get() = get("AlcaFotoDias")
    val resultadoSeg: Int    get() = get("AlcaResultadoSeg")
    val duplicadaMin: Int    get() = get("AlcaDuplicadaMin")
    val voz: Boolean         get() = get("AlcaVoz") == 1
    val volumen: Int         get() = get("AlcaVolumen")
    val brillo: Int          get() = get("AlcaBrillo")
    val reposoSeg: Int       get() = get("AlcaReposoSeg")
    val latidoSeg: Int       get() = get("AlcaLatidoSeg")
    val puntajes: Int        get() = get("AlcaPuntajes")
    val buscarSeg: Int       get() = get("AlcaBuscarSeg")
    val elegirSeg: Int       get() = get("AlcaElegirSeg")
    val verificarSeg: Int    get() = get("AlcaVerificarSeg")
    val reintentos: Int      get() = get("AlcaReintentos")
    val enrolSeg: Int        get() = get("AlcaEnrolSeg")
    val nitidezMin: Int      get() = get("AlcaNitidezMin")

    /** Resumen corto de los umbrales. */
    fun resumenUmbrales(): String =
        "b${get("AlcaUmbralDepto")};a${get("AlcaUmbral11")};m${get("AlcaMargenAtajo")};" +
        "v${get("AlcaUmbralVivo")};k${cuadros}"

    /**
     * linkedMapOf keeps the listed order when FABRICA is iterated.
     */
    companion object {
        /** Valores de fábrica. */
        val FABRICA: Map<String, Int> = linkedMapOf(
            "AlcaUmbralDepto" to 30, "AlcaUmbral11" to 50, "AlcaCandidatos" to 3,
            "AlcaAtajo" to 0, "AlcaMargenAtajo" to 12, "AlcaMargenDudoso" to 5,
            "AlcaCuadros" to 3, "AlcaReglaCuadros" to 0,
            "AlcaCaraMin" to 90, "AlcaGiroMax" to 30, "AlcaLuzMin" to 40,
            "AlcaEnrolCaraMin" to 140, "AlcaEnrolFotos" to 5,
            "AlcaVivo" to 1, "AlcaUmbralVivo" to 80,
            "AlcaReto" to 0, "AlcaRetoGrados" to 15, "AlcaRetoSeg" to 5,
            "AlcaFoto" to 2, "AlcaFotoLado" to 480, "AlcaFotoCalidad" to 75, "AlcaFotoDias" to 3,
            "AlcaResultadoSeg" to 3, "AlcaDuplicadaMin" to 1,
            "AlcaVoz" to 1, "AlcaVolumen" to 70, "AlcaBrillo" to 80,
            "AlcaReposoSeg" to 45, "AlcaLatidoSeg" to 10, "AlcaPuntajes" to 1,
            "AlcaBuscarSeg" to 6, "AlcaElegirSeg" to 20, "AlcaVerificarSeg" to 10, "AlcaReintentos" to 2,
            "AlcaEnrolSeg" to 60, "AlcaNitidezMin" to 10
        )

        /**
         * Holds the same keys as FABRICA, and every factory value lies inside its range; a key
         * added to only one map is either readable with default 0 but not writable, or readable
         * but refused by poner.
         */
        val RANGO: Map<String, IntRange> = mapOf(
            "AlcaUmbralDepto" to 10..90, "AlcaUmbral11" to 20..95, "AlcaCandidatos" to 1..5,
            "AlcaAtajo" to 0..1, "AlcaMargenAtajo" to 0..40, "AlcaMargenDudoso" to 0..30,
            "AlcaCuadros" to 1..10, "AlcaReglaCuadros" to 0..1,
            "AlcaCaraMin" to 40..400, "AlcaGiroMax" to 10..45, "AlcaLuzMin" to 0..150,
            "AlcaEnrolCaraMin" to 80..500, "AlcaEnrolFotos" to 1..5,
            "AlcaVivo" to 0..1, "AlcaUmbralVivo" to 0..100,
            "AlcaReto" to 0..2, "AlcaRetoGrados" to 8..40, "AlcaRetoSeg" to 2..10,
            "AlcaFoto" to 0..2, "AlcaFotoLado" to 240..800, "AlcaFotoCalidad" to 30..95, "AlcaFotoDias" to 0..30,
            "AlcaResultadoSeg" to 1..10, "AlcaDuplicadaMin" to 0..60,
            "AlcaVoz" to 0..1, "AlcaVolumen" to 0..100, "AlcaBrillo" to 10..100,
            "AlcaReposoSeg" to 0..600, "AlcaLatidoSeg" to 3..120, "AlcaPuntajes" to 0..2,
            "AlcaBuscarSeg" to 3..20, "AlcaElegirSeg" to 5..120, "AlcaVerificarSeg" to 4..30, "AlcaReintentos" to 0..5,
            "AlcaEnrolSeg" to 20..300, "AlcaNitidezMin" to 0..300
        )
    }
}
