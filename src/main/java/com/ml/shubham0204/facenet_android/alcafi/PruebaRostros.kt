/*
 * Runs a face-matching calibration pass over test photos when a broadcast arrives, and only in
 * debuggable builds. registrar registers a receiver that launches correr on the app's scope.
 * correr loads the templates, employee names and thresholds, then builds one CSV row per image
 * from the face, the ranked similarities and the liveness score. The rows are written together
 * after the loop, so a failure partway through leaves the previous results file untouched.
 */
package com.ml.shubham0204.facenet_android.alcafi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.graphics.BitmapFactory
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.File
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Herramienta de calibración: deja fotos de prueba (jpg, jpeg, png) en la carpeta "prueba" de los archivos externos de la app
 * y manda el broadcast [ACCION].
 *
 * Por cada imagen calcula qué tan parecida es la cara detectada contra cada plantilla de empleados registrados, qué tan "viva"
 * la considera el detector anti-foto y escribe un CSV en esa misma carpeta. Toda la lógica corre en esta app; ninguna imagen
 * sale del teléfono.
 */
object PruebaRostros {

    const val ACCION = "mx.alcafi.checador.PRUEBA_ROSTROS"

    /** Solo se activa si la app es depurable. */
    fun registrar(ctx: Context, app: AppChecador) {
        // The FLAG_DEBUGGABLE bit is zero in release builds, so the broadcast is never listened
        // for there.
        if (ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0) return
        // The receiver is registered on the application context and exported, so it can receive
        // the broadcast from outside the app.
        ContextCompat.registerReceiver(ctx.applicationContext, object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                // onReceive must return quickly, so the work moves to the app's scope. The catch
                // only logs the failure.
                app.scope.launch {
                    try {
                        correr(ctx, app)
                    } catch (e: Exception) {
                        Log.e("Prueba", "fallo la prueba", e)
                    }
                }
            }
        }, IntentFilter(ACCION), ContextCompat.RECEIVER_EXPORTED)
    }

    private suspend fun correr(ctx: Context, app: AppChecador) {
        val carpeta = File(ctx.getExternalFilesDir(null), "prueba").apply { mkdirs() }
        val ajustes = app.ajustes
        val plantillas = app.db.plantillas()
        val nombre = app.db.empleados().associate { it.pin to it.nombre }
        val csv = StringBuilder(
            "archivo,cara_px,mejor_pin,mejor_nombre,sim_mejor,segundo_pin,sim_segundo,vivo," +
                "candidato_depto,pasa_1a1,pasa_vivo,acepta\n"
        )
        // listFiles returns null if the folder can't be read, and orEmpty turns that into no
        // images. Sorting by name keeps the row order stable between runs.
        val imagenes = carpeta.listFiles { f -> f.extension.lowercase() in setOf("jpg", "jpeg", "png") }
            ?.sortedBy { it.name }.orEmpty()
        Log.i(
            "Prueba",
            "prueba de rostros: ${imagenes.size} imagenes contra ${plantillas.size} plantillas; " +
                "umbral depto ${ajustes.get("AlcaUmbralDepto")}, 1:1 ${ajustes.get("AlcaUmbral11")}, " +
                "vivo ${ajustes.get("AlcaUmbralVivo")}"
        )
        for (f in imagenes) {
            // Files that fail to decode get no row at all. Faceless images still get a row with a
            // width of 0.
            val bmp = BitmapFactory.decodeFile(f.absolutePath) ?: continue
            val cara = app.motor.cara(bmp)
            if (cara == null) {
                csv.append("${f.name},0,,,,,,,,,,sin cara\n")
                continue
            }
            val (embedding, _) = app.motor.plantilla(cara)
            // The highest similarity comes first. With only one template, the runner-up columns
            // stay empty and 0.0.
            val ranking = app.motor.parecidos(embedding, plantillas).entries.sortedByDescending { it.value }
            val primero = ranking.getOrNull(0)
            val segundo = ranking.getOrNull(1)
            val (vivo, _) = app.motor.vivo(bmp, cara.det.rect)
            // Similarity is scaled to a percentage, so 0.82 becomes 82.0 and passes a threshold of
            // 80.
            val simMejor = (primero?.value ?: 0f) * 100f
            val candidatoDepto = simMejor >= ajustes.get("AlcaUmbralDepto")
            val pasa1a1 = simMejor >= ajustes.get("AlcaUmbral11")
            // When liveness checking is off in the settings, this is always true.
            val pasaVivo = !ajustes.vivo || vivo * 100f >= ajustes.get("AlcaUmbralVivo")
            // Locale.US forces a dot as the decimal separator, because a comma would split the
            // value across two CSV columns.
            fun Float.dos() = "%.1f".format(Locale.US, this)
            // Commas in names become spaces for the same reason. The row says ACEPTA only when all
            // three checks pass.
            val fila = listOf(
                f.name, cara.anchoPx, primero?.key ?: "", primero?.let { nombre[it.key] }.orEmpty().replace(",", " "),
                simMejor.dos(), segundo?.key ?: "", ((segundo?.value ?: 0f) * 100f).dos(), (vivo * 100f).dos(),
                if (candidatoDepto) 1 else 0, if (pasa1a1) 1 else 0, if (pasaVivo) 1 else 0, if (candidatoDepto && pasa1a1 && pasaVivo) "ACEPTA" else "rechaza"
            ).joinToString(",")
            csv.append(fila).append('\n')
            Log.i("Prueba", fila)
        }
        // writeText replaces any earlier resultados.csv.
        File(carpeta, "resultados.csv").writeText(csv.toString())
        Log.i("Prueba", "listo: ${File(carpeta, "resultados.csv").absolutePath}")
    }
}
