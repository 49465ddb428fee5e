/*
 * Runs as a foreground service that watches wifi networks and posts one notice when the phone goes
 * from not at home to at home, as judged by PresenciaPlugin.esCasa. onCreate creates the channels,
 * goes to the foreground, records the current home state and only then registers the network
 * callback, so being home at startup never counts as an arrival. Every network event runs
 * comprueba, which shares the "nido_presencia" preferences with siembraEstado: "encasa" holds the
 * last known state, "ultima" the time of the last notice and "activo" switches checks on. The
 * notice text comes from presencia.json, matched to today's date and the current hour.
 */
package com.solmevel.nido

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.IBinder
import java.io.File
import java.util.Calendar
import org.json.JSONObject

/**
 * Aviso de llegada. Al reconectarse el móvil al wifi de casa aparece el aviso
 * de este momento de tus notas. Vive en primer plano, con su notificación a
 * la vista.
 */
class PresenciaService : Service() {

    /**
     * Both are kept so onDestroy can unregister the same callback object that was registered.
     */
    private var cm: ConnectivityManager? = null
    private var callback: ConnectivityManager.NetworkCallback? = null

    override fun onCreate() {
        super.onCreate()
        canales()
        // Channels must exist before a notification is posted on them, so canales runs first.
        startForeground(ID_FONDO, notificacionFondo())
        siembraEstado()
        vigila()
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, and onCreate then
     * seeds "encasa" again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Unregistering is wrapped because registration may have failed or never happened.
        callback?.let { cb -> runCatching { cm?.unregisterNetworkCallback(cb) } }
        super.onDestroy()
    }

    private fun vigila() {
        cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val req = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()
        // onCapabilitiesChanged can fire many times on the same network, but comprueba compares
        // with "encasa", so those repeats do not notify again.
        callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(red: Network) = comprueba()
            override fun onLost(red: Network) = comprueba()
            override fun onCapabilitiesChanged(red: Network, caps: NetworkCapabilities) = comprueba()
        }
        // Si el registro falla, el servicio sigue en pie sin vigilar.
        runCatching { cm?.registerNetworkCallback(req, callback as ConnectivityManager.NetworkCallback) }
    }

    /** Estado inicial: estar ya en casa al arrancar no cuenta como llegada. */
    private fun siembraEstado() {
        getSharedPreferences("nido_presencia", MODE_PRIVATE).edit()
            .putBoolean("encasa", PresenciaPlugin.esCasa(this, PresenciaPlugin.ssidDe(this)))
            .apply()
    }

    private fun comprueba() {
        val prefs = getSharedPreferences("nido_presencia", MODE_PRIVATE)
        // With "activo" unset the default is false, so no check runs and "encasa" is not updated
        // either.
        if (!prefs.getBoolean("activo", false)) return
        val ahora = PresenciaPlugin.esCasa(this, PresenciaPlugin.ssidDe(this))
        val antes = prefs.getBoolean("encasa", false)
        // "encasa" is saved before the early returns, so leaving home resets it and the next
        // arrival can count.
        prefs.edit().putBoolean("encasa", ahora).apply()
        if (!ahora || antes) return // solo cuenta el momento de entrar
        val t = System.currentTimeMillis()
        // Example: a notice at 18:00 stored "ultima"; arriving again at 19:00 gives 60 minutes,
        // below 90, so nothing is shown. With no "ultima" yet, the 0 default lets the first
        // arrival pass.
        val gracia = t - prefs.getLong("ultima", 0L) >= GRACIA_MS
        if (!gracia) return
        val msg = mensaje() ?: return
        // "ultima" is written only when a notice is actually shown, so an arrival with no matching
        // message does not start the waiting period.
        prefs.edit().putLong("ultima", t).apply()
        avisa(msg.first, msg.second)
    }

    /** El momento de tus notas que toca ahora mismo, o null. */
    private fun mensaje(): Pair<String, String>? {
        val f = File(filesDir, "presencia.json")
        if (!f.exists()) return null
        return runCatching {
            val json = JSONObject(f.readText())
            // The file is only used on the day it names. This return null, inside the inline
            // runCatching, leaves mensaje directly.
            if (json.optString("dia") != hoy()) return null
            val hora = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            val franjas = json.optJSONArray("franjas") ?: return null
            for (i in 0 until franjas.length()) {
                val fr = franjas.getJSONObject(i)
                // Bands are half-open hour ranges: with desde 18 and hasta 21, 20:59 matches and
                // 21:00 does not. The first matching band wins.
                if (hora >= fr.optInt("desde") && hora < fr.optInt("hasta")) {
                    val cuerpo = fr.optString("cuerpo")
                    // A matching band with a blank body ends the search with null; later bands are
                    // not tried.
                    if (cuerpo.isBlank()) return null
                    return fr.optString("titulo", "Ya en casa") to cuerpo
                }
            }
            // Errors such as unreadable JSON or a band that is not an object are caught, and
            // getOrNull turns them into null.
            null
        }.getOrNull()
    }

    private fun hoy(): String {
        val c = Calendar.getInstance()
        // Calendar.MONTH counts from zero, hence the +1; the zero-padded year-month-day string is
        // what "dia" is compared against.
        return "%04d-%02d-%02d".format(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
    }

    private fun canales() {
        // Creating a channel that already exists does not duplicate it, so this can run on every
        // onCreate.
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CANAL_FONDO, "Vigilando el wifi de casa", NotificationManager.IMPORTANCE_MIN)
        )
        nm.createNotificationChannel(
            NotificationChannel(CANAL_AVISO, "Al llegar a casa", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    private fun abrirApp(): PendingIntent? {
        // Without a launch intent both notifications are built with no tap action.
        val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return null
        // Both notifications use request code 0 with the same intent, so they share one
        // PendingIntent, refreshed by FLAG_UPDATE_CURRENT.
        return PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun notificacionFondo(): Notification {
        val b = Notification.Builder(this, CANAL_FONDO)
            .setContentTitle("Nido")
            .setContentText("Te avisará al llegar a casa")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .setShowWhen(false)
            .setContentIntent(abrirApp())
        return b.build()
    }

    private fun avisa(titulo: String, cuerpo: String) {
        val n = Notification.Builder(this, CANAL_AVISO)
            .setContentTitle(titulo)
            .setContentText(cuerpo)
            .setStyle(Notification.BigTextStyle().bigText(cuerpo))
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setAutoCancel(true)
            .setContentIntent(abrirApp())
            .build()
        // The fixed ID_AVISO makes a new arrival notice replace an earlier one still on screen.
        getSystemService(NotificationManager::class.java).notify(ID_AVISO, n)
    }

    companion object {
        private const val CANAL_FONDO = "nido_presencia_fondo"
        private const val CANAL_AVISO = "nido_llegada"
        /**
         * The two IDs differ so an arrival notice never replaces the ongoing foreground one.
         */
        private const val ID_FONDO = 4001
        private const val ID_AVISO = 4002
        private const val GRACIA_MS = 90L * 60L * 1000L // 90 min entre avisos
    }
}
