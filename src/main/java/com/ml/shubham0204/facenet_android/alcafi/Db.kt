/*
 * A single SQLiteOpenHelper holds five tables: employees, face vectors (several per employee), an
 * outgoing send queue, the last check-in time per PIN and named counters. Vectors are written and
 * read as little-endian float blobs, so guardarPlantilla and plantillas must keep the same layout.
 * Queue rows are fetched oldest first by type with pendientes and then removed by id with quitar.
 * Deleting an employee also deletes their vectors.
 */
package com.ml.shubham0204.facenet_android.alcafi

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Base local: empleados, plantillas faciales, la cola de envíos,
 * la última checada por persona y los contadores.
 */
class Db(context: Context) : SQLiteOpenHelper(context, "checador.db", null, 1) {

    /**
     * Field orden defaults to 999 in the schema, so employees never passed to ponerDepto sort
     * after those that were.
     */
    data class Empleado(val pin: String, val nombre: String, val depto: String, val orden: Int)
    data class Plantilla(val pin: String, val vector: FloatArray)
    data class Pendiente(val id: Long, val tipo: String, val cuerpo: String)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE empleado (pin TEXT PRIMARY KEY, nombre TEXT NOT NULL DEFAULT '', depto TEXT NOT NULL DEFAULT '', orden INTEGER NOT NULL DEFAULT 999)")
        db.execSQL("CREATE TABLE plantilla (id INTEGER PRIMARY KEY AUTOINCREMENT, pin TEXT NOT NULL, vector BLOB NOT NULL, modelo TEXT NOT NULL, creada INTEGER NOT NULL)")
        db.execSQL("CREATE INDEX idx_plantilla_pin ON plantilla(pin)")
        db.execSQL("CREATE TABLE cola (id INTEGER PRIMARY KEY AUTOINCREMENT, tipo TEXT NOT NULL, cuerpo TEXT NOT NULL, creado INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE ultima (pin TEXT PRIMARY KEY, cuando INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE contador (nombre TEXT PRIMARY KEY, valor INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    // ===== Empleados =====

    fun guardarEmpleado(pin: String, nombre: String) {
        val v = ContentValues().apply { put("pin", pin); put("nombre", nombre) }
        // Updates first and inserts only when no row matched, so an existing employee keeps its
        // depto and orden; INSERT OR REPLACE would reset those columns to their defaults.
        if (writableDatabase.update("empleado", v, "pin = ?", arrayOf(pin)) == 0) {
            writableDatabase.insert("empleado", null, v)
        }
    }

    fun ponerDepto(pin: String, depto: String, orden: Int) {
        val v = ContentValues().apply { put("depto", depto); put("orden", orden) }
        // Changes only rows that already exist; a PIN not yet saved with guardarEmpleado is
        // ignored without error.
        writableDatabase.update("empleado", v, "pin = ?", arrayOf(pin))
    }

    fun borrarEmpleado(pin: String) {
        writableDatabase.delete("empleado", "pin = ?", arrayOf(pin))
        // The plantilla table has no foreign key to empleado, so the vectors are deleted
        // explicitly here.
        borrarPlantillas(pin)
    }

    fun empleados(): List<Empleado> {
        val lista = mutableListOf<Empleado>()
        readableDatabase.rawQuery(
            "SELECT pin, nombre, depto, orden FROM empleado ORDER BY orden, nombre", null
        ).use { c ->
            while (c.moveToNext()) lista.add(Empleado(
                c.getString(0), c.getString(1), c.getString(2).ifBlank { "Personal" }, c.getInt(3)
            ))
        }
        return lista
    }

    /**
     * Loads the whole employee list and filters in memory; returns null for an unknown PIN.
     */
    fun empleado(pin: String) = empleados().firstOrNull { it.pin == pin }

    // ===== Plantillas (puede haber varias por empleado) =====

    fun guardarPlantilla(pin: String, vector: FloatArray, modelo: String) {
        // Uses four bytes per float, so a 128-value vector becomes a 512-byte blob.
        val buf = ByteBuffer.allocate(vector.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        vector.forEach { buf.putFloat(it) }
        val v = ContentValues().apply {
            put("pin", pin); put("vector", buf.array()); put("modelo", modelo)
            put("creada", System.currentTimeMillis())
        }
        writableDatabase.insert("plantilla", null, v)
    }

    fun borrarPlantillas(pin: String) {
        writableDatabase.delete("plantilla", "pin = ?", arrayOf(pin))
    }

    fun plantillas(): List<Plantilla> {
        val lista = mutableListOf<Plantilla>()
        readableDatabase.rawQuery("SELECT pin, vector FROM plantilla", null).use { c ->
            while (c.moveToNext()) {
                val raw = c.getBlob(1)
                val buf = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
                // The float count is the blob size divided by four, so a 512-byte blob yields 128
                // values read in the same little-endian order.
                lista.add(Plantilla(c.getString(0), FloatArray(raw.size / 4) { buf.getFloat() }))
            }
        }
        return lista
    }

    // ===== Cola de envíos =====

    fun encolar(tipo: String, cuerpo: String) {
        val v = ContentValues().apply {
            put("tipo", tipo); put("cuerpo", cuerpo); put("creado", System.currentTimeMillis())
        }
        writableDatabase.insert("cola", null, v)
    }

    fun pendientes(tipo: String, limite: Int): List<Pendiente> {
        val lista = mutableListOf<Pendiente>()
        readableDatabase.rawQuery(
            "SELECT id, tipo, cuerpo FROM cola WHERE tipo = ? ORDER BY id LIMIT $limite", arrayOf(tipo)
        ).use { c ->
            while (c.moveToNext()) lista.add(Pendiente(c.getLong(0), c.getString(1), c.getString(2)))
        }
        return lista
    }

    fun quitar(ids: List<Long>) {
        if (ids.isEmpty()) return
        // The ids are joined into a single IN list, so [3, 7] becomes "IN (3,7)".
        writableDatabase.execSQL("DELETE FROM cola WHERE id IN (${ids.joinToString(",")})")
    }

    fun cuantosPendientes(): Int =
        readableDatabase.rawQuery("SELECT COUNT(*) FROM cola", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    // ===== Última checada por persona =====

    fun ultimaChecada(pin: String): Long =
        readableDatabase.rawQuery("SELECT cuando FROM ultima WHERE pin = ?", arrayOf(pin)).use {
            // Returns 0 when the PIN has never checked in.
            if (it.moveToFirst()) it.getLong(0) else 0L
        }

    fun marcarChecada(pin: String, cuando: Long) {
        // Keeps only one row per PIN, replacing the previous time.
        writableDatabase.execSQL("INSERT OR REPLACE INTO ultima (pin, cuando) VALUES (?, ?)", arrayOf<Any>(pin, cuando))
    }

    /** Incrementa el contador con ese nombre dentro de una transacción y devuelve el nuevo valor. */
    @Synchronized
    fun siguiente(nombre: String): Long {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val actual = db.rawQuery("SELECT valor FROM contador WHERE nombre = ?", arrayOf(nombre)).use {
                if (it.moveToFirst()) it.getLong(0) else 0L
            }
            val nuevo = actual + 1
            db.execSQL("INSERT OR REPLACE INTO contador (nombre, valor) VALUES (?, ?)", arrayOf<Any>(nombre, nuevo))
            db.setTransactionSuccessful()
            return nuevo
        } finally { db.endTransaction() }
    }
}
