package com.solmevel.nido

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.capacitorjs.plugins.localnotifications.LocalNotificationManager
import com.capacitorjs.plugins.localnotifications.NotificationStorage
import com.capacitorjs.plugins.localnotifications.TimedNotificationPublisher
import org.json.JSONObject

/**
 * Pulsar una acción de un aviso puede alcanzar a la app muerta, así que,
 * igual que ArranqueReceiver, vivo en el manifest fuera del sistema de
 * eventos del plugin:
 *
 *  1. Anota el evento con AvisosPlugin.apuntar y lo avisa después con
 *     AvisosPlugin.avisar.
 *  2. Retira la notificación viva con cancel(id) de
 *     NotificationManagerCompat y, si en su grupo solo queda el resumen,
 *     retira también el resumen.
 *  3. "luego" repone un TimedNotificationPublisher con el mismo id y la
 *     misma notificación, pasados "luegoMin" minutos (60 por defecto).
 *     Cualquier otra acción olvida el recordatorio guardado si
 *     isSafeToForget lo permite.
 */
class AccionAvisoReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        // Int.MIN_VALUE marks a missing id; without both an id and an action, nothing is recorded
        // or removed.
        val id = intent.getIntExtra("LocalNotificationId", Int.MIN_VALUE)
        val action = intent.getStringExtra("LocalNotificationUserAction")
        if (action == null || id == Int.MIN_VALUE) return
        // This key must stay spelled exactly as it is to match the extra the notification carries.
        val notifJson = intent.getStringExtra("LocalNotficationObject")
        // A missing or unparsable object gives an empty extra, so "luegoMin" falls back to 60.
        val extra = runCatching { JSONObject(notifJson ?: "{}").optJSONObject("extra") }
            .getOrNull() ?: JSONObject()
        // For example, "f:luego" becomes "luego"; an action without the prefix is kept as is.
        val key = action.removePrefix(PREFIJO)

        val evento = JSONObject()
            .put("id", id).put("accion", key)
            .put("titulo", runCatching { JSONObject(notifJson ?: "{}").optString("title", "") }.getOrElse { "" })
            .put("extra", extra)
            .put("cuando", System.currentTimeMillis())
        // Each step runs in its own runCatching, so one failure does not skip removal or the final
        // notice.
        runCatching { AvisosPlugin.apuntar(ctx, evento) }

        val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The live notification is read before quitar cancels it, because both reponer and the
        // group check need it.
        val viva = runCatching {
            mgr.activeNotifications.firstOrNull { it.id == id }?.notification
        }.getOrNull()

        if (key == "luego") {
            runCatching { reponer(ctx, id, viva, extra.optInt("luegoMin", 60)) }
        } else {
            // Olvida el recordatorio guardado solo si isSafeToForget lo permite.
            runCatching {
                val storage = NotificationStorage(ctx)
                if (LocalNotificationManager.isSafeToForget(storage.getSavedNotification(id.toString()))) {
                    storage.deleteNotification(id.toString())
                }
            }
        }
        runCatching { quitar(ctx, mgr, id, viva?.group) }
        runCatching { AvisosPlugin.avisar(evento) }
    }

    private fun reponer(ctx: Context, id: Int, viva: Notification?, minutos: Int) {
        // With no live notification there is nothing to repost, so the snooze is dropped.
        val n = viva ?: return
        // Using id as request code with FLAG_CANCEL_CURRENT replaces an earlier pending snooze for
        // the same id.
        val pendingIntent = PendingIntent.getBroadcast(
            ctx, id,
            Intent(ctx, TimedNotificationPublisher::class.java).apply {
                putExtra("LocalNotificationId", id)
                putExtra("NotificationPublisher.notification", n)
            },
            PendingIntent.FLAG_CANCEL_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        )
        val alarm = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // For example, 60 minutes adds 3,600,000 ms; zero or negative values become one minute.
        val at = System.currentTimeMillis() + minutos.coerceAtLeast(1) * 60_000L
        // Without exact-alarm permission on Android 12 and later, an inexact alarm is used,
        // because the exact call would throw SecurityException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarm.canScheduleExactAlarms()) {
            alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pendingIntent)
        } else {
            alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pendingIntent)
        }
    }

    private fun quitar(ctx: Context, nm: NotificationManager, id: Int, grupo: String?) {
        NotificationManagerCompat.from(ctx).cancel(id)
        if (grupo != null) {
            // Si en el grupo ya no queda ningún hijo, retira también su resumen.
            val hermanos = nm.activeNotifications.filter {
                // The id itself is left out in case it is still listed right after cancel.
                it.id != id && it.notification.group == grupo
            }
            val hijos = hermanos.filter {
                (it.notification.flags and Notification.FLAG_GROUP_SUMMARY) == 0
            }
            // For example, if a summary and one child remain and the child is removed, the summary
            // is cancelled too.
            if (hijos.isEmpty()) {
                hermanos.filter {
                    (it.notification.flags and Notification.FLAG_GROUP_SUMMARY) != 0
                }.forEach { nm.cancel(it.id) }
            }
        }
    }

    companion object {
        const val PREFIJO = "f:"
    }
}
