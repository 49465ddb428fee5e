/*
 * Tests presence at home through the Wifi name. wifi fakes the network capabilities and the SSID
 * reported by WifiManager. cambia fires every registered network callback so that PresenciaService
 * checks again. The plugin, the service and ArranqueReceiver share state through the
 * PresenciaPlugin preferences and the presencia.json file. The tests cover why ssidActual can't
 * read a name, start and stop with the stored settings, the 90-minute spacing between arrival
 * notices, the choice of franja, and the restart after boot.
 */
package com.solmevel.nido

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.provider.Settings
import java.io.File
import java.time.LocalDate
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class PresenciaTest {
    private val app = RuntimeEnvironment.getApplication()
    private val ctx: Context = app
    private val cm = ctx.getSystemService(ConnectivityManager::class.java)
    private val nm = ctx.getSystemService(NotificationManager::class.java)
    private val prefs = ctx.getSharedPreferences(PresenciaPlugin.PREFS, Context.MODE_PRIVATE)
    private val ubicacion = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /** El móvil en una Wifi (ssid null: ninguna Wifi a la vista). */
    private fun wifi(ssid: String?) {
        val caps = ShadowNetworkCapabilities.newInstance()
        if (ssid != null) shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        cm.allNetworks.forEach { shadowOf(cm).setNetworkCapabilities(it, caps) }
        shadowOf(ctx.getSystemService(WifiManager::class.java))
            .setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(ssid ?: "<unknown ssid>") })
    }

    private fun motivo(p: Puente) = p.llamar("Presencia", "ssidActual").getJSONObject("data").getString("motivo")

    @Test
    fun ssidActualPidePermisoYExplicaPorQueNoLee() {
        val p = Puente()
        val id = p.enviar("Presencia", "ssidActual")
        // Without location permission, the pending call asks for it. Denying answers the call with
        // motivo sin-permiso.
        assertTrue(p.contestaPermisos(false).contains(Manifest.permission.ACCESS_FINE_LOCATION))
        assertEquals("sin-permiso", p.respuesta(id).getJSONObject("data").getString("motivo"))

        shadowOf(app).grantPermissions(*ubicacion)
        shadowOf(ctx.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        // With location off, ubicacion-apagada is reported even though the name is also
        // unreadable. The checks below then give no-legible, sin-wifi and finally ok.
        wifi("<unknown ssid>")
        assertEquals("ubicacion-apagada", motivo(p))
        shadowOf(ctx.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        assertEquals("no-legible", motivo(p))
        wifi(null)
        assertEquals("sin-wifi", motivo(p))
        // The SSID comes quoted, and ssidActual returns it without the quotes.
        wifi("\"Casa\"")
        val r = p.llamar("Presencia", "ssidActual").getJSONObject("data")
        assertEquals("ok", r.getString("motivo")); assertEquals("Casa", r.getString("ssid"))
    }

    @Test
    fun arrancarPararEstadoAjustesYAlarma() {
        shadowOf(app).grantPermissions(*ubicacion)
        wifi("Casa")
        // arrancar must clear this CLAVE_SSID value once it stores the CLAVE_SSIDS set.
        prefs.edit().putString(PresenciaPlugin.CLAVE_SSID, "Vieja").apply()
        val p = Puente()
        assertEquals("sin redes no hay nada que vigilar",
            p.llamar("Presencia", "arrancar", JSONObject().put("ssids", JSONArray())).getString("error").let { JSONObject(it).getString("message") })
        // Entries are trimmed, blanks dropped and duplicates merged, so the stored set is
        // {"Casa"}.
        val redes = JSONObject().put("ssids", JSONArray(listOf(" Casa ", "", "Casa")))
        assertTrue(p.llamar("Presencia", "arrancar", redes).getJSONObject("data").getBoolean("activo"))
        assertEquals(PresenciaService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals(setOf("Casa"), prefs.getStringSet(PresenciaPlugin.CLAVE_SSIDS, null))
        assertFalse(prefs.contains(PresenciaPlugin.CLAVE_SSID))
        // A second arrancar with the same networks starts no new service.
        p.llamar("Presencia", "arrancar", redes)
        assertNull(shadowOf(app).nextStartedService)

        val e = p.llamar("Presencia", "estado").getJSONObject("data")
        assertTrue(e.getBoolean("enCasa")); assertTrue(e.getBoolean("permiso")); assertEquals("Casa", e.getString("ssidAhora"))
        assertEquals("Casa", e.getJSONArray("redesCasa").getString(0))

        assertFalse(p.llamar("Presencia", "parar").getJSONObject("data").getBoolean("activo"))
        assertEquals(PresenciaService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // The default true makes the check fail if parar left the key missing instead of writing
        // false.
        assertFalse(prefs.getBoolean(PresenciaPlugin.CLAVE_EN_CASA, true))

        p.llamar("Presencia", "abrirAjustesUbicacion")
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)
        p.llamar("Presencia", "abrirAjustesApp")
        assertEquals("package:com.solmevel.nido", shadowOf(app).nextStartedActivity.dataString)

        assertFalse(p.llamar("Presencia", "proximaAlarma").getJSONObject("data").getBoolean("hay"))
        val am = ctx.getSystemService(AlarmManager::class.java)
        am.setAlarmClock(AlarmManager.AlarmClockInfo(4_102_444_800_000, null), PendingIntent.getActivity(ctx, 1, Intent(), PendingIntent.FLAG_IMMUTABLE))
        assertEquals("4102444800000", p.llamar("Presencia", "proximaAlarma").getJSONObject("data").getString("cuando"))
    }

    private fun franja(desde: Int, hasta: Int, cuerpo: String) =
        JSONObject().put("desde", desde).put("hasta", hasta).put("titulo", "Ya en casa").put("cuerpo", cuerpo)

    /**
     * Writes the file the service reads: the day as an ISO date, plus franjas, each with hours
     * desde..hasta, a titulo and a cuerpo.
     */
    private fun notas(dia: LocalDate, vararg franjas: JSONObject) = File(ctx.filesDir, "presencia.json")
        .writeText(JSONObject().put("dia", dia.toString()).put("franjas", JSONArray(franjas.toList())).toString())

    /** La Wifi cambia y el sistema avisa al servicio; devuelve el aviso de llegada, si lo hay. */
    private fun cambia(ssid: String): String? {
        // Notifications are cleared first, so a notice found afterwards comes from this change.
        // The notice with id 4002 carries the franja's cuerpo.
        nm.cancelAll()
        wifi(ssid)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        return shadowOf(nm).getNotification(4002)?.extras?.getString(Notification.EXTRA_TEXT)
    }

    @Test
    fun llegarACasaAvisaComoMuchoCada90Minutos() {
        // The service is created while on "Fuera", so the first switch to "Casa" counts as an
        // arrival.
        prefs.edit().putStringSet(PresenciaPlugin.CLAVE_SSIDS, setOf("Casa")).putBoolean(PresenciaPlugin.CLAVE_ON, true).apply()
        notas(LocalDate.now(), franja(0, 24, "Pon la lavadora"))
        wifi("Fuera")
        val s = Robolectric.buildService(PresenciaService::class.java).create().get()
        assertNotNull(shadowOf(s).lastForegroundNotification)

        // Staying on "Casa" gives no notice. Leaving and coming back within 90 minutes gives no
        // second notice either.
        assertEquals("Pon la lavadora", cambia("Casa"))
        assertNull(cambia("Casa"))
        assertNull(cambia("Fuera"))
        assertNull(cambia("Casa"))
        // Moving "ultima" 91 minutes back puts the last notice past the 90-minute spacing, so the
        // next arrival notifies again.
        prefs.edit().putLong("ultima", System.currentTimeMillis() - 91 * 60_000L).apply()
        cambia("Fuera")
        assertEquals("Pon la lavadora", cambia("Casa"))

        // Reglas de las franjas: la primera que cubre la hora manda, y solo vale el fichero de hoy.
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Each case clears "ultima", then leaves and returns. A blank cuerpo in the first covering
        // franja gives no notice, even though "Otra" also covers the hour. Yesterday's file is
        // ignored. At hour h, the franja h+1..h+2 doesn't cover, so h..h+1 gives "Ahora".
        for ((dia, franjas, espera) in listOf(
            Triple(LocalDate.now(), arrayOf(franja(0, 24, " "), franja(0, 24, "Otra")), null),
            Triple(LocalDate.now().minusDays(1), arrayOf(franja(0, 24, "Ayer")), null),
            Triple(LocalDate.now(), arrayOf(franja(h + 1, h + 2, "Luego"), franja(h, h + 1, "Ahora")), "Ahora"),
        )) {
            notas(dia, *franjas)
            prefs.edit().remove("ultima").apply()
            cambia("Fuera")
            assertEquals(espera, cambia("Casa"))
        }
    }

    @Test
    fun alArrancarElMovilVuelveElVigilante() {
        val arranque = Intent(Intent.ACTION_BOOT_COMPLETED).setClass(ctx, ArranqueReceiver::class.java)
        fun recibe(i: Intent): String? {
            ArranqueReceiver().onReceive(ctx, i)
            return shadowOf(app).nextStartedService?.component?.className
        }
        prefs.edit().putBoolean(PresenciaPlugin.CLAVE_ON, true).apply()
        // CLAVE_ON alone starts nothing while no network is stored.
        assertNull(recibe(arranque))
        prefs.edit().putString(PresenciaPlugin.CLAVE_SSID, "Casa").apply()
        // MY_PACKAGE_REPLACED starts nothing here. A boot with the network stored under CLAVE_SSID
        // does start the service.
        assertNull(recibe(Intent(Intent.ACTION_MY_PACKAGE_REPLACED)))
        assertEquals(PresenciaService::class.java.name, recibe(arranque))
        prefs.edit().putBoolean(PresenciaPlugin.CLAVE_ON, false).apply()
        assertNull(recibe(arranque))
    }
}
