/*
 * Matches a face against one department's employees only. It reads camera frames until a face
 * passes the quality check or the search time runs out, then embeds that face and ranks the stored
 * templates by similarity. It then either verifies the best match directly or shows a short list
 * of candidates. Every exit goes through terminar, verificar or mostrarCandidatos, with the
 * Intento filled in along the way.
 */
package com.ml.shubham0204.facenet_android.alcafi

/**
 * Validación con departamento: busca la cara solo entre los empleados de [depto] y luego
 * verifica por atajo o muestra los candidatos.
 */
internal suspend fun Flujo.elegirDepto(depto: String) {
    val i = Flujo.Intento(depto)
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
        val (cuadro, caraD) = cuadroYCara()
        // Frames without a face retry at once, so only the deadline can end a faceless search.
        if (caraD == null) continue
        i.msDet = caraD.msDet; i.caraPx = caraD.anchoPx; i.luz = caraD.luz
        if (problemaCalidad(caraD) != null) { _pantalla.value = Flujo.Pantalla.Buscando(depto); continue }
        fin = app.motor.plantilla(caraD)
        break@buscar
    }
    val (embQ, msEmb) = fin
    i.msEmb = msEmb; i.vectorBusqueda = embQ
    // Scores are computed only for pins in gente and sorted highest first, and a pin with no name
    // becomes "User ID <pin>".
    val ranking = app.motor.parecidos(embQ, plantillas, gente)
        .entries.sortedByDescending { it.value }
        .map { Flujo.Candidato(it.key, porPin[it.key] ?: "User ID ${it.key}", it.value) }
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
