/*
 * Builds the checador's shared pieces and one SupervisorJob scope on Default, so a failing child
 * coroutine does not cancel the others.
 */
package com.ml.shubham0204.facenet_android.alcafi

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.io.File

/**
 * Reúne las piezas del checador: ajustes, base de datos, carpetas, motor, ADMS y flujo.
 * `motor` se crea al primer uso.
 */
class AppChecador(context: Context) {
    val scope     = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val ajustes   = Ajustes(context)
    val db        = Db(context)
    val dirRostros = File(context.filesDir, "rostros").apply { mkdirs() }
    val dirDiag    = context.getExternalFilesDir(null)
    val motor : Motor by lazy { Motor(context) }   // se crea al primer uso
    val adms  = Adms(ajustes, db, dirRostros)
    /**
     * Initializers run top to bottom, so Flujo receives this with every field above already set.
     */
    val flujo = Flujo(this, scope)

    fun iniciar() {
        adms.iniciar(scope)
        // Reading motor runs its lazy construction off the main thread.
        scope.launch { motor }   // precalienta el motor en segundo plano
    }
}
