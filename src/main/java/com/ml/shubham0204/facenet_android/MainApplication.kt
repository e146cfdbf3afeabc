/*
 * Builds one AppChecador when the process starts, calls iniciar on it, then registers it with
 * PruebaRostros; checador can be set only here.
 */
package com.ml.shubham0204.facenet_android

import android.app.Application
import com.ml.shubham0204.facenet_android.alcafi.AppChecador
import com.ml.shubham0204.facenet_android.alcafi.PruebaRostros

class MainApplication : Application() {

    lateinit var checador: AppChecador
        private set

    override fun onCreate() {
        super.onCreate()
        checador = AppChecador(this)
        checador.iniciar()
        PruebaRostros.registrar(this, checador)
    }
}
