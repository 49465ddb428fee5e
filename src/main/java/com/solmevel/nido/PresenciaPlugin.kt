package com.solmevel.nido

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

/**
 * El puente entre la web y el servicio nativo de presencia. Capacitor expone
 * los métodos de esta clase al javascript con estos mismos nombres, bajo el
 * plugin `Presencia`.
 */
@CapacitorPlugin(
    name = "Presencia",
    permissions = [
        Permission(
            alias = "ubicacion",
            strings = [
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ],
        )
    ],
)
class PresenciaPlugin : Plugin() {

    companion object {
        const val PREFS = "nido_presencia"
        const val CLAVE_SSID = "ssid"   // antigua, una sola red
        const val CLAVE_SSIDS = "ssids" // las redes de casa
        const val CLAVE_ON = "activo"
        const val CLAVE_EN_CASA = "encasa"

        /**
         * Las redes de casa: el conjunto guardado, o —si nunca se migró— la
         * antigua `ssid` suelta. Vacío = sin casa decidida.
         */
        fun redesDe(ctx: Context): Set<String> {
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // An empty saved set counts as missing and falls through to the old single SSID, so it
            // never hides a leftover legacy value.
            p.getStringSet(CLAVE_SSIDS, null)?.takeIf { it.isNotEmpty() }?.let { return it }
            val una = p.getString(CLAVE_SSID, null)
            return if (!una.isNullOrBlank()) setOf(una) else emptySet()
        }

        /** ¿el SSID actual es una de las redes de casa? Sin casas, nunca "en casa". */
        fun esCasa(ctx: Context, ssid: String?): Boolean =
            !ssid.isNullOrBlank() && redesDe(ctx).any { it.equals(ssid, ignoreCase = true) }

        /**
         * El SSID de la Wifi actual, o null si no se puede leer. Desde Android 12
         * lo busca en el `WifiInfo` de cada `Network` Wifi; si ahí no sale, cae al
         * WifiManager.
         */
        @Suppress("DEPRECATION")
        fun ssidDe(ctx: Context): String? {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The active network is added to all networks, and distinct() makes sure each is
                // checked once.
                val redes = (cm.allNetworks.toList() + listOfNotNull(cm.activeNetwork)).distinct()
                for (red in redes) {
                    val caps = cm.getNetworkCapabilities(red) ?: continue
                    if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue
                    val wi = caps.transportInfo as? WifiInfo ?: continue
                    // The first Wi-Fi network with a readable SSID wins; unreadable ones are
                    // skipped, not returned.
                    limpia(wi.ssid)?.let { return it }
                }
            }
            // WifiManager is taken from the application context so it does not hold on to an
            // Activity.
            val bruto = ctx.applicationContext
                .getSystemService(Context.WIFI_SERVICE)
                .let { it as? WifiManager }
                ?.connectionInfo
                ?.ssid
            return limpia(bruto)
        }

        /** Quita espacios y comillas; null si el sistema no deja leer el SSID. */
        private fun limpia(bruto: String?): String? {
            val s = bruto?.trim()?.trim('"') ?: return null
            // These placeholder values mean the system refused to show the name, so they count as
            // no SSID, like an empty string.
            return if (s.isEmpty() || s == "<unknown ssid>" || s == "0x") null else s
        }

        /**
         * ¿Está activo el modo ubicación del sistema? Si no se puede preguntar
         * directamente, mira los proveedores GPS y red.
         */
        fun ubicacionActiva(ctx: Context): Boolean {
            val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                ?: return false
            // isLocationEnabled can throw; then the GPS or network provider decides, and any
            // further failure gives false.
            return runCatching { lm.isLocationEnabled }.getOrElse {
                runCatching {
                    lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                        lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                }.getOrDefault(false)
            }
        }

        /** ¿Hay alguna red Wifi entre los Networks que se ven? */
        fun hayWifi(ctx: Context): Boolean {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false
            val redes = (cm.allNetworks.toList() + listOfNotNull(cm.activeNetwork)).distinct()
            return redes.any { red ->
                cm.getNetworkCapabilities(red)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            }
        }
    }

    private val prefs get() = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** ¿En qué red está el móvil? Pide antes el permiso de ubicación si falta. */
    @PluginMethod
    fun ssidActual(call: PluginCall) {
        if (getPermissionState("ubicacion") != PermissionState.GRANTED) {
            // traeSsid runs after the user answers, whether or not permission was granted, so it
            // always resolves the call.
            requestPermissionForAlias("ubicacion", call, "traeSsid")
        } else {
            traeSsid(call)
        }
    }

    /**
     * The method name must match the "traeSsid" string passed to requestPermissionForAlias.
     */
    @PermissionCallback
    private fun traeSsid(call: PluginCall) {
        val ssid = ssidDe(context)
        val permiso = getPermissionState("ubicacion") == PermissionState.GRANTED
        val ubicacion = ubicacionActiva(context)
        val wifi = hayWifi(context)
        val ret = JSObject()
        ret.put("ssid", ssid)
        ret.put("permiso", permiso)
        ret.put("ubicacion", ubicacion)
        ret.put("wifi", wifi)
        // La primera causa que explica por qué no se ha leído el SSID.
        ret.put(
            "motivo",
            when {
                // Order matters: a readable SSID is "ok" even if other checks fail; otherwise the
                // first failing check is reported.
                ssid != null -> "ok"
                !permiso -> "sin-permiso"
                !ubicacion -> "ubicacion-apagada"
                !wifi -> "sin-wifi"
                else -> "no-legible"
            },
        )
        call.resolve(ret)
    }

    /** Pantalla de ajustes de esta app, para conceder el permiso a mano. */
    @PluginMethod
    fun abrirAjustesApp(call: PluginCall) {
        val i = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null),
        )
        abrir(i, call)
    }

    /** Ajustes de ubicación del sistema: desde aquí se enciende a mano. */
    @PluginMethod
    fun abrirAjustesUbicacion(call: PluginCall) {
        abrir(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), call)
    }

    private fun abrir(i: Intent, call: PluginCall) {
        // NEW_TASK is needed because the plugin context may not be an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val ok = runCatching { context.startActivity(i) }
        // Exactly one of resolve or reject runs, since a runCatching result is either success or
        // failure.
        if (ok.isSuccess) call.resolve()
        if (ok.exceptionOrNull() != null) call.reject("no he podido abrir esos ajustes")
    }

    /**
     * La próxima alarma puesta en el reloj del móvil. Si no se puede leer,
     * `hay` es false y `motivo` lleva el tipo del error.
     */
    @PluginMethod
    fun proximaAlarma(call: PluginCall) {
        val ret = JSObject()
        runCatching {
            val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            val alarma = am?.nextAlarmClock
            if (alarma == null) {
                ret.put("hay", false)
            } else {
                ret.put("hay", true)
                // triggerTime is epoch milliseconds, sent as a string.
                ret.put("cuando", alarma.triggerTime.toString()) // ms como texto
            }
        }.onFailure {
            ret.put("hay", false)
            ret.put("motivo", it.javaClass.simpleName)
        }
        call.resolve(ret)
    }

    /** Arranca el vigilante con las redes de casa. */
    @PluginMethod
    fun arrancar(call: PluginCall) {
        val lista = call.getArray("ssids")
        val redes = mutableSetOf<String>()
        lista?.let {
            for (i in 0 until it.length()) {
                // Entries are trimmed, blanks are dropped, and duplicates collapse in the set; for
                // example, [" A", "A", ""] becomes {A}.
                val v = it.optString(i, "").trim()
                if (v.isNotEmpty()) redes.add(v)
            }
        }
        if (redes.isEmpty()) {
            call.reject("sin redes no hay nada que vigilar")
            return
        }
        // Si el vigilante ya está activo con las mismas redes, no se vuelve a arrancar.
        val p = prefs
        val redesAntes = p.getStringSet(CLAVE_SSIDS, null)
        // Set equality ignores order, so the same networks in a new order don't restart the
        // service. Only the stored set is compared: a setup saved only under the old single key
        // always counts as changed.
        val yaVivo = p.getBoolean(CLAVE_ON, false) && redesAntes == redes

        // Guardo el conjunto y barro la antigua `ssid` suelta.
        p.edit().putStringSet(CLAVE_SSIDS, redes).remove(CLAVE_SSID).putBoolean(CLAVE_ON, true).apply()
        val enCasa = esCasa(context, ssidDe(context))
        p.edit().putBoolean(CLAVE_EN_CASA, enCasa).apply()

        if (!yaVivo) {
            val intent = Intent(context, PresenciaService::class.java)
            // The service is started only when it was off or the networks changed.
            ContextCompat.startForegroundService(context, intent)
        }
        val ret = JSObject(); ret.put("activo", true); call.resolve(ret)
    }

    /** Para el vigilante y olvida si estaba en casa. */
    @PluginMethod
    fun parar(call: PluginCall) {
        // Both flags are cleared before stopping, so estado reports off and not at home right
        // away.
        prefs.edit().putBoolean(CLAVE_ON, false).putBoolean(CLAVE_EN_CASA, false).apply()
        context.stopService(Intent(context, PresenciaService::class.java))
        val ret = JSObject(); ret.put("activo", false); call.resolve(ret)
    }

    /**
     * Estado para el panel de ajustes: qué redes vigila, si está en casa, si va
     * de verdad, y los datos para diagnosticar por qué no se lee el SSID.
     */
    @PluginMethod
    fun estado(call: PluginCall) {
        val p = prefs
        val ret = JSObject()
        val casas = redesDe(context)
        ret.put("ssidCasa", casas.joinToString(", "))
        val jarr = JSArray()
        for (r in casas) jarr.put(r)
        ret.put("redesCasa", jarr)
        ret.put("enCasa", p.getBoolean(CLAVE_EN_CASA, false))
        ret.put("activo", p.getBoolean(CLAVE_ON, false))
        ret.put("permiso", getPermissionState("ubicacion") == PermissionState.GRANTED)
        ret.put("ssidAhora", ssidDe(context))
        ret.put("ubicacion", ubicacionActiva(context))
        ret.put("wifi", hayWifi(context))
        // This key is not written here; 0 means it has not been set.
        ret.put("ultima", p.getLong("ultima", 0L).toString())
        call.resolve(ret)
    }
}
