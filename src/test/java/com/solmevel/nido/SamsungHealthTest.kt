/*
 * Tests reading health data through SamsungHealthPlugin and the wake-up watcher run by
 * DespertarWorker. guarda writes the stored readings to samsung_health.json. Granted permissions
 * sit in the samsung_health_permisos preferences. The health app counts as present only after
 * instala. aLas sets the local hour by changing the default time zone, and restaura puts the zone
 * back after each test.
 */
package com.solmevel.nido

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.Settings
import androidx.startup.InitializationProvider
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.samsung.android.sdk.health.data.HealthDataService
import com.samsung.android.sdk.health.data.error.ResolvablePlatformException
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SamsungHealthTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val zona = TimeZone.getDefault()
    private val dia = 86_400_000L

    @After fun restaura() = TimeZone.setDefault(zona)

    private fun instala(paquete: String) = shadowOf(ctx.packageManager).installPackage(
        PackageInfo().apply { packageName = paquete; applicationInfo = ApplicationInfo().apply { packageName = paquete; enabled = true } })

    /** Lo que Samsung Health tiene guardado: [tipo, hace cuántos ms, valores]. */
    private fun guarda(vararg puntos: Triple<String, Long, JSONObject>) = File(ctx.filesDir, "samsung_health.json").writeText(
        JSONArray(puntos.map { (tipo, hace, v) ->
            JSONObject().put("tipo", tipo).put("inicio", Instant.now().minusMillis(hace).toString()).put("valores", v) }).toString())

    @Test
    fun disponiblePermisosYLeerTodo() {
        val p = Puente()
        // Until the health app package is installed, disponible gives its reason in motivo.
        assertEquals("sin-samsung-health", p.llamar("SamsungHealth", "disponible").getJSONObject("data").getString("motivo"))
        instala(HealthDataService.SHEALTH)
        assertTrue(p.llamar("SamsungHealth", "disponible").getJSONObject("data").getBoolean("ok"))
        assertFalse(p.llamar("SamsungHealth", "permisosDados").getJSONObject("data").getBoolean("ok"))
        assertTrue(p.llamar("SamsungHealth", "pedirPermisos").getJSONObject("data").getBoolean("ok"))
        assertTrue(p.llamar("SamsungHealth", "permisosDados").getJSONObject("data").getBoolean("ok"))

        // Energy scores from today, one day ago and nine days ago; a sleep that started an hour
        // ago; and a heart rate from a minute ago.
        guarda(Triple("energy_score", 0, JSONObject().put("energy_score", 82)),
            Triple("energy_score", dia, JSONObject().put("energy_score", 64)),
            Triple("energy_score", 9 * dia, JSONObject().put("energy_score", 50)),
            Triple("sleep", 3_600_000, JSONObject().put("duration", "PT7H45M30S").put("sleep_score", 80)),
            Triple("heart_rate", 60_000, JSONObject().put("heart_rate", 61)))
        // El usuario quita en Samsung Health el permiso de la temperatura de la piel.
        val permisos = ctx.getSharedPreferences("samsung_health_permisos", Context.MODE_PRIVATE)
        // commit writes synchronously, so the removed permission is in place before leerTodo runs.
        permisos.edit().putStringSet("dados", permisos.getStringSet("dados", null)!! - "skin_temperature:READ").commit()

        val r = p.llamar("SamsungHealth", "leerTodo", JSONObject().put("dias", 3)).getJSONObject("data")
        val energia = r.getJSONObject("datos").getJSONObject("energia")
        // With dias 3, the score from nine days ago is outside the window, so only two count.
        assertEquals(2, r.getJSONObject("cuentas").getInt("energia"))
        assertEquals(82.0, energia.getDouble(LocalDate.now().toString()), 0.0)
        val noche = Instant.now().minusMillis(3_600_000).atZone(ZoneId.systemDefault()).toLocalDate().toString()
        // The sleep is dated by its start in local time. PT7H45M30S gives 7 × 60 + 45 = 465
        // minutes; the 30 seconds are dropped.
        assertEquals(465, r.getJSONObject("datos").getJSONObject("suenoMin").getInt(noche))
        // A type with no readings still appears as an empty object.
        assertEquals(0, r.getJSONObject("datos").getJSONObject("peso").length())
        // A type without read permission fails on its own: its error goes under fallos, it is left
        // out of datos, and the other types are still read.
        assertTrue(r.getJSONObject("fallos").getString("piel").contains("HealthDataException"))
        assertFalse(r.getJSONObject("datos").has("piel"))
    }

    private fun trabajos() = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(DespertarWorker.TRABAJO).get()

    /** Espera (acotado) a que WorkManager, que va en sus hilos, deje hecho lo que se pide. */
    private fun espera(hecho: () -> Boolean) {
        // Polls up to 300 times with 10 ms pauses, about 3 seconds, and idles the main looper on
        // each try.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (hecho()) return
            Thread.sleep(10)
        }
        throw AssertionError("WorkManager no ha terminado")
    }

    private fun aviso() = shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(4100)
        ?.extras?.getString(Notification.EXTRA_TEXT)

    /** Una pasada del vigilante, como la lanza WorkManager; devuelve el aviso puesto, si lo hay. */
    private fun despierta(): String? {
        // Clearing first means any notice with id 4100 comes from this run.
        ctx.getSystemService(NotificationManager::class.java).cancelAll()
        val id = OneTimeWorkRequest.Builder(DespertarWorker::class.java).build().also { WorkManager.getInstance(ctx).enqueue(it) }.id
        espera { WorkManager.getInstance(ctx).getWorkInfoById(id).get()?.state == WorkInfo.State.SUCCEEDED }
        return aviso()
    }

    /** Un huso en el que ahora son las `hora` (y pico). */
    private fun aLas(hora: Int) {
        val utc = Instant.now().atZone(ZoneOffset.UTC).hour
        // (hora − utc + 36) % 24 − 12 gives an offset in −12..+11 that moves the UTC hour to hora.
        // Example: hora 7 at 20 UTC gives 23 − 12 = +11, and 20 + 11 = 31, which is 7.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+03d:00".format((hora - utc + 36) % 24 - 12)))
    }

    @Test
    fun vigilarDespertarYBuenosDias() {
        // The androidx.startup provider sets up WorkManager, which the plugin and despierta use.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.solmevel.nido.androidx-startup")
        instala(HealthDataService.SHEALTH)
        aLas(7)
        val p = Puente()
        p.llamar("SamsungHealth", "pedirPermisos")
        guarda(Triple("energy_score", 0, JSONObject().put("energy_score", 78)))

        // While vigilarDespertar is off, a run posts nothing.
        assertNull(despierta())
        // Activado a mediodía: el trabajo periódico corre ya y, fuera de hora, no avisa.
        aLas(13)
        assertTrue(p.llamar("SamsungHealth", "vigilarDespertar", JSONObject().put("on", true)).getJSONObject("data").getBoolean("ok"))
        // The first periodic run has already happened, so the next one is over a minute away. At
        // 13 h it posted nothing.
        espera { trabajos().single().let { it.state == WorkInfo.State.ENQUEUED && it.nextScheduleTimeMillis > System.currentTimeMillis() + 60_000 } }
        assertNull(aviso())
        aLas(7)
        val am = ctx.getSystemService(AlarmManager::class.java)
        val reloj = PendingIntent.getActivity(ctx, 1, Intent(), PendingIntent.FLAG_IMMUTABLE)
        // An alarm clock due within a minute holds the notice back. Once the alarm is cancelled,
        // the 7 h run posts the energy score and its label, and a further run posts nothing.
        am.setAlarmClock(AlarmManager.AlarmClockInfo(System.currentTimeMillis() + 60_000, null), reloj)
        assertNull(despierta())
        am.cancel(reloj)
        assertEquals("Energía 78 · Buena", despierta())
        assertNull(despierta())

        p.llamar("SamsungHealth", "vigilarDespertar", JSONObject().put("on", false))
        // Turning it off cancels the unique work.
        assertEquals(WorkInfo.State.CANCELLED, trabajos().single().state)
    }

    private fun resuelve(codigo: Int): Intent {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        ResolvablePlatformException(codigo, "", true).resolve(a)
        return shadowOf(a).nextStartedActivity
    }

    @Test
    fun resolverAbreLaTiendaLosAjustesOSamsungHealth() {
        // Without the health app installed, getStore throws a resolvable error with code 3000.
        // That code opens the app page through market, or through samsungapps once that package is
        // installed.
        val e = runCatching { HealthDataService.getStore(ctx) }.exceptionOrNull() as ResolvablePlatformException
        assertEquals(3000, e.errorCode)
        assertEquals("market://details?id=com.sec.android.app.shealth", resuelve(3000).dataString)
        instala("com.sec.android.app.samsungapps")
        assertEquals("samsungapps://ProductDetail/com.sec.android.app.shealth", resuelve(3000).dataString)
        // Code 3002 opens the health app's details settings, and 3003 launches the app.
        val ajustes = resuelve(3002)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, ajustes.action)
        assertEquals("package:com.sec.android.app.shealth", ajustes.dataString)
        val lanza = resuelve(3003)
        assertEquals(Intent.ACTION_MAIN, lanza.action); assertEquals(HealthDataService.SHEALTH, lanza.`package`)
    }
}
