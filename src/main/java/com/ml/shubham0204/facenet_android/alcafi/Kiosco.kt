/*
 * Turns the app into a kiosk. activar enables a HOME activity alias. As device owner, it also
 * makes that alias the persistent home, allows lock task for its own package and disables the
 * status bar, keyguard, uninstall and some user actions before pinning. Without device owner it
 * only asks to become the home app. desactivar undoes each policy and disables the alias, and
 * liberar also gives up device ownership. The kiosco flag in Ajustes is the switch that fijar
 * reads, so both activar and desactivar set it first.
 */
package com.ml.shubham0204.facenet_android.alcafi

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.UserManager
import android.provider.Settings
import android.util.Log

/**
 * Modo quiosco: pone la app como inicio y la fija; si es device owner, además aplica
 * políticas de bloqueo.
 */
object Kiosco {
    private const val TAG = "Kiosco"
    private fun admin(ctx: Context) = ComponentName(ctx, Admin::class.java)
    private fun alias(ctx: Context) = ComponentName(ctx.packageName, "com.ml.shubham0204.facenet_android.Inicio")
    private fun dpm(ctx: Context) = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    /** ¿Somos ya device owner? */
    fun preparado(ctx: Context) = dpm(ctx).isDeviceOwnerApp(ctx.packageName)

    /** ¿Estamos puestos como la app de inicio (HOME) resuelta? */
    fun esInicio(ctx: Context): Boolean {
        val r = ctx.packageManager.resolveActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            PackageManager.MATCH_DEFAULT_ONLY)
        // A null resolution counts as not being home.
        return r?.activityInfo?.packageName == ctx.packageName
    }

    /** ¿La app está fijada (lock task activo)? */
    fun fijada(ctx: Context): Boolean {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Any state other than NONE counts, so both pinned and fully locked tasks return true.
        return am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
    }

    /** Activar quiosco. Sin device owner solo pide ser la app de inicio. */
    fun activar(act: Activity, ajustes: Ajustes) {
        ajustes.kiosco = true
        // Activar el alias HOME para que Android ofrezca la app como inicio.
        act.packageManager.setComponentEnabledSetting(alias(act),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP)
        // The policy calls below need device owner, so without it this only requests the home role
        // and returns without pinning.
        if (!preparado(act)) { pedirInicio(act); return }
        val d = dpm(act); val a = admin(act)
        val home = IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT) }
        // This sets the alias as home without a user choice, and desactivar clears it by package.
        d.addPersistentPreferredActivity(a, home, alias(act))
        // Allow-listing the own package lets startLockTask enter full lock task mode instead of
        // user-confirmed screen pinning.
        d.setLockTaskPackages(a, arrayOf(act.packageName))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            // FEATURE_NONE hides home, recents, notifications and other system affordances during
            // lock task, and it exists only from API 28.
            d.setLockTaskFeatures(a, DevicePolicyManager.LOCK_TASK_FEATURE_NONE) // nada extra
        d.setStatusBarDisabled(a, true)
        d.setUninstallBlocked(a, act.packageName, true) // no permite desinstalar
        d.setKeyguardDisabled(a, true)                  // sin teclado/patrón al despertar
        // desactivar clears the same list, so editing RESTRICCIONES changes both directions.
        RESTRICCIONES.forEach { d.addUserRestriction(a, it) }       // sin arranque seguro, reseteo de fábrica ni usuarios nuevos
        fijar(act, ajustes)
    }

    fun desactivar(act: Activity, ajustes: Ajustes) {
        // Clearing the flag first makes any later fijar call return early.
        ajustes.kiosco = false
        // Failures are only logged so the remaining teardown still runs.
        try { if (fijada(act)) act.stopLockTask() } catch (e: Exception) { Log.w(TAG, "stopLockTask: ${e.message}") }
        if (preparado(act)) {
            val d = dpm(act); val a = admin(act)
            d.clearPackagePersistentPreferredActivities(a, act.packageName)
            d.setStatusBarDisabled(a, false)
            // An empty array removes the app from the lock task allow list.
            d.setLockTaskPackages(a, arrayOf())
            d.setUninstallBlocked(a, act.packageName, false)
            d.setKeyguardDisabled(a, false)
            RESTRICCIONES.forEach { d.clearUserRestriction(a, it) }
        }
        // Apagar el alias HOME para que deje de ser la app de inicio.
        act.packageManager.setComponentEnabledSetting(alias(act),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP)
    }

    /** Salida completa: apaga el quiosco y deja de ser device owner. */
    fun liberar(act: Activity, ajustes: Ajustes) {
        // This must run while still device owner, because desactivar skips policy clearing once
        // preparado is false.
        desactivar(act, ajustes)
        if (preparado(act)) try { dpm(act).clearDeviceOwnerApp(act.packageName) }
            catch (e: Exception) { Log.w(TAG, "clearDeviceOwnerApp: ${e.message}") }
    }

    /** Fija la app si el quiosco está activo Y (somos device owner O la app de inicio). */
    fun fijar(act: Activity, ajustes: Ajustes) {
        // An early return when the kiosk is off or already pinned avoids restarting lock task.
        if (!ajustes.kiosco || fijada(act)) return
        // A home app that is not device owner may still pin, with the system asking for
        // confirmation.
        if (!preparado(act) && !esInicio(act)) return
        try { act.startLockTask() } catch (e: Exception) { Log.w(TAG, "startLockTask: ${e.message}") }
    }

    /** Sin device owner: pide ponernos como la app de inicio (RoleManager) para fijarla igual. */
    private fun pedirInicio(act: Activity) {
        if (esInicio(act)) return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val rm = act.getSystemService(RoleManager::class.java)
                // The role is requested only if it exists and isn't yet held, and the result comes
                // back to the activity under request code 41.
                if (rm.isRoleAvailable(RoleManager.ROLE_HOME) && !rm.isRoleHeld(RoleManager.ROLE_HOME)) {
                    act.startActivityForResult(rm.createRequestRoleIntent(RoleManager.ROLE_HOME), 41)
                    return
                }
            }
            // This is the fallback before Android Q, or when the role request doesn't apply.
            act.startActivity(Intent(Settings.ACTION_HOME_SETTINGS))
        } catch (e: Exception) {
            Log.w(TAG, "no se pudo pedir el inicio: ${e.message}")
            // As a last resort this opens general settings, and a failure there is ignored.
            try { act.startActivity(Intent(Settings.ACTION_SETTINGS)) } catch (_: Exception) {}
        }
    }

    /** Restricciones de usuario que aplica el quiosco. */
    private val RESTRICCIONES = listOf(
        UserManager.DISALLOW_SAFE_BOOT,
        UserManager.DISALLOW_FACTORY_RESET,
        UserManager.DISALLOW_ADD_USER,
    )

    /**
     * Its ComponentName identifies the admin in every DevicePolicyManager call above.
     */
    class Admin : DeviceAdminReceiver()
}
