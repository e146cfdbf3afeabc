/*
 * Runs MainActivity under Robolectric and works the settings through Compose: the PIN keypad with
 * its failure count and lock, the server field, and kiosk mode with and without device owner.
 * Helpers set the PIN hash directly and tap keys by their text. Each test then checks Flujo's
 * screen and the Ajustes values.
 */
package com.ml.shubham0204.facenet_android.alcafi.ui

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.ml.shubham0204.facenet_android.MainActivity
import com.ml.shubham0204.facenet_android.MainApplication
import com.ml.shubham0204.facenet_android.alcafi.Flujo
import com.ml.shubham0204.facenet_android.alcafi.Kiosco
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Settings behind the PIN and kiosk mode, through the main activity. */
@RunWith(RobolectricTestRunner::class)
class AjustesTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Getters, so each read goes through the activity the rule holds at that moment.
     */
    private val act get() = rule.activity
    private val aj get() = (act.application as MainApplication).checador.ajustes
    private val flujo get() = (act.application as MainApplication).checador.flujo
    private val dpm get() = act.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private val admin get() = ComponentName(act, Kiosco.Admin::class.java)

    /**
     * Stores the hex SHA-256 of "<sn>:<pin>", the same form ServidorAdms hands out as AlcaPin, so
     * the keypad will accept pin.
     */
    private fun conClave(pin: String) {
        aj.pinHash = MessageDigest.getInstance("SHA-256").digest("${aj.sn}:$pin".toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    private fun tocar(texto: String) = rule.onNodeWithText(texto).performScrollTo().performClick()

    /**
     * Each key is a button labelled with one character, and ✓ submits the entry.
     */
    private fun teclear(clave: String) = (clave + "✓").forEach { tocar(it.toString()) }

    private fun abrirAjustes() = rule.onNodeWithText("Ajustes").performClick()

    @After
    fun motorListo() {
        (act.application as MainApplication).checador.motor   // the warm-up iniciar started ends before the test does
    }

    @Test
    fun theRightPinOpensConfigWhereTheServerIsSetAndWrongOnesAreCountedThenLocked() {
        conClave("2468")
        abrirAjustes()
        assertEquals(Flujo.Pantalla.Pin, flujo.pantalla.value)
        teclear("1111")
        rule.onNodeWithText("Clave incorrecta").assertExists()
        // One wrong entry counts one failure; the right PIN clears the count.
        assertEquals(1, aj.pinFallos)
        teclear("2468")
        assertEquals(Flujo.Pantalla.Config, flujo.pantalla.value)
        assertEquals(0, aj.pinFallos)
        rule.onNode(hasSetTextAction()).performTextReplacement("http://127.0.0.1:9/")
        tocar("Guardar servidor")
        // The saved address loses its trailing slash.
        assertEquals("http://127.0.0.1:9", aj.servidor)
        rule.onNodeWithText("Serie: ${aj.sn}").assertExists()
    }

    @Test
    fun aLockedKeypadRefusesEvenTheRightPinUntilTheLockEnds() {
        conClave("2468")
        abrirAjustes()
        // Three wrong entries set a lock end in the future.
        repeat(3) { teclear("1111") }
        assertTrue(aj.pinBloqueoHasta > System.currentTimeMillis())
        teclear("2468")
        // While the lock holds, even the right PIN stays on the keypad.
        assertEquals(Flujo.Pantalla.Pin, flujo.pantalla.value)
        // Moving the lock end into the past ends the lock; the keypad is left and reopened before
        // the right PIN is tried again.
        aj.pinBloqueoHasta = System.currentTimeMillis() - 1
        tocar("Cancelar")
        abrirAjustes()
        teclear("2468")
        assertEquals(Flujo.Pantalla.Config, flujo.pantalla.value)
    }

    @Test
    fun withoutAPinHashSettingsOpenStraightToConfig() {
        abrirAjustes()
        assertEquals(Flujo.Pantalla.Config, flujo.pantalla.value)
    }

    @Test
    fun asDeviceOwnerKioskOnSetsThePoliciesAndPinsTheTaskAndOffClearsThem() {
        // Robolectric's shadow makes the app's admin component the device owner.
        shadowOf(dpm).setDeviceOwner(admin)
        abrirAjustes()
        tocar("Activar quiosco")
        assertTrue(aj.kiosco)
        // Kiosk on allows lock task for this package alone, blocks its uninstall and pins the
        // task; Desactivar undoes all three.
        assertArrayEquals(arrayOf(act.packageName), dpm.getLockTaskPackages(admin))
        assertTrue(dpm.isUninstallBlocked(admin, act.packageName))
        assertTrue(Kiosco.fijada(act))
        tocar("Desactivar")
        assertFalse(aj.kiosco)
        assertEquals(0, dpm.getLockTaskPackages(admin).size)
        assertFalse(dpm.isUninstallBlocked(admin, act.packageName))
        assertFalse(Kiosco.fijada(act))
    }

    @Test
    fun withoutDeviceOwnerKioskOnAsksForTheHomeRoleAndDoesNotPin() {
        // The device's own launcher is the home app.
        shadowOf(act.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "lanzador"; name = "Inicio" } })
        // Makes the home role available to be requested.
        shadowOf(act.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_HOME)
        abrirAjustes()
        tocar("Activar quiosco")
        // Without device owner, kiosk on starts an activity for result with request code 41, and
        // lock task mode stays off.
        assertEquals(41, shadowOf(act).nextStartedActivityForResult.requestCode)
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE,
            (act.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).lockTaskModeState)
    }
}
