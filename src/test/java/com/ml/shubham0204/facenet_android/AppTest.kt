/*
 * Checks under Robolectric that MainApplication builds its checker with a usable motor and a
 * working Db: an employee saved, then given department Cocina and the value 2, reads back as one
 * equal Db.Empleado.
 */
package com.ml.shubham0204.facenet_android

import androidx.test.core.app.ApplicationProvider
import com.ml.shubham0204.facenet_android.alcafi.Db
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun androidStartsTheAppWithItsCheckerAWorkingDbAndAWarmMotor() {
        val checador = ApplicationProvider.getApplicationContext<MainApplication>().checador
        assertNotNull(checador.motor)   // waits for the warm-up iniciar started
        checador.db.guardarEmpleado("7", "Ana")
        checador.db.ponerDepto("7", "Cocina", 2)
        assertEquals(Db.Empleado("7", "Ana", "Cocina", 2), checador.db.empleado("7"))
    }
}
