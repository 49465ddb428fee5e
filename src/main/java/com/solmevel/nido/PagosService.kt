/*
 * Watches notifications from the configured packages and keeps those whose title or text contains
 * a euro amount. It records each match through PagosPlugin.apuntar, then posts its own
 * notification asking what the money went on. Tapping that notification opens the app with the
 * original post time as an extra, which PagosPlugin picks up. Settings are reread from preferences
 * on every notification, so changes made through configurar apply at once.
 */
package com.solmevel.nido

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import org.json.JSONObject

/** Escucha los avisos de las apps elegidas y apunta los que parecen un pago
 *  con importe; después pregunta en qué ha ido ese dinero. */
class PagosService : NotificationListenerService() {

  companion object {
    const val CANAL = "nido-dinero"
    const val ID_PREGUNTA = 1370

    // 3,60€ · 1.000,50 EUR · EUR 2,00 · €3,60
    private val PARECE_IMPORTE = Regex(
      "\\d+[.,]\\d{2}\\s*(€|EUR|eur)|(€|EUR)\\s*\\d+[.,]\\d{2}"
    )
    /**
     * Stricter than PARECE_IMPORTE: it only accepts the € sign and allows thousands groups, so
     * "1.000,50 €" matches in full, while "3,60 EUR" passes the filter but gives no amount for the
     * title.
     */
    private val IMPORTE = Regex(
      "\\d{1,3}(?:[.\\s]\\d{3})*[.,]\\d{2}\\s*€|€\\s*\\d+[.,]\\d{2}"
    )
  }

  override fun onNotificationPosted(sbn: StatusBarNotification?) {
    sbn ?: return
    if (!PagosPlugin.activo(this)) return
    val fuentes = PagosPlugin.paquetesDe(this)
    // Notifications from any package outside the configured set are ignored.
    if (fuentes.isEmpty() || !fuentes.contains(sbn.packageName)) return

    val n = sbn.notification ?: return
    val extras = n.extras ?: return

    val titulo = extras.getCharSequence("android.title")?.toString().orEmpty()
    // The expanded text is used only when the short text is absent.
    val cuerpo = (extras.getCharSequence("android.text")
      ?: extras.getCharSequence("android.bigText"))?.toString().orEmpty()
    // Title and text are joined so that an amount in either one is found.
    val texto = "$titulo · $cuerpo".trim()

    // sin un importe de verdad, fuera
    if (texto.length < 4 || !PARECE_IMPORTE.containsMatchIn(texto)) return

    val fila = JSONObject()
    fila.put("paquete", sbn.packageName)
    fila.put("texto", texto)
    fila.put("cuando", sbn.postTime)
    PagosPlugin.apuntar(this, fila)

    // la pregunta puede fallar; el aviso ya queda apuntado
    runCatching { preguntar(texto, sbn.postTime) }
  }

  /** Notificación que, al pulsarla, abre la app con el `cuando` del pago en la
   *  intención. */
  private fun preguntar(texto: String, cuando: Long) {
    val gestor = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    // The channel is created only the first time, and later calls find it already registered.
    if (gestor.getNotificationChannel(CANAL) == null) {
      gestor.createNotificationChannel(
        NotificationChannel(
          CANAL,
          "El dinero",
          NotificationManager.IMPORTANCE_DEFAULT
        ).apply { description = "Subidas, renovaciones, topes y pagos con tarjeta" }
      )
    }

    // el importe, si se encuentra, va en el título de la pregunta
    val importe = IMPORTE.find(texto)?.value?.trim().orEmpty()

    // Without a launch intent no question is posted, though the capture is already stored.
    val launch = packageManager.getLaunchIntentForPackage(packageName) ?: return
    // CLEAR_TOP with SINGLE_TOP reuses a running activity, which then receives the intent through
    // PagosPlugin.handleOnNewIntent.
    launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    launch.putExtra(PagosPlugin.EXTRA_PAGO, cuando.toString())

    // The request code is the post time modulo 100000, so 2500012345 gives 12345. With
    // FLAG_UPDATE_CURRENT, a later payment with the same code replaces the earlier intent's extra.
    val pi = PendingIntent.getActivity(
      this,
      (cuando % 100000).toInt(),
      launch,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    // getIdentifier returns 0 when no drawable has that name, and the system info icon is used
    // instead.
    val icono = resources.getIdentifier("ic_stat_nido", "drawable", packageName)
    // The notification is posted with id ID_PREGUNTA plus the post time modulo 20, so a time
    // ending in 47 adds 7. Two payments with the same remainder share an id, and the newer one
    // replaces the older.
    val aviso = Notification.Builder(this, CANAL)
      .setSmallIcon(if (icono != 0) icono else android.R.drawable.ic_dialog_info)
      .setContentTitle(
        if (importe.isNotEmpty()) "$importe · ¿en qué va?" else "Un pago · ¿en qué va?"
      )
      .setContentText(texto.take(80))
      .setContentIntent(pi)
      .setAutoCancel(true)
      .build()

    // hasta 20 preguntas distintas a la vez, según el momento del aviso
    gestor.notify(ID_PREGUNTA + (cuando % 20).toInt(), aviso)
  }

  /**
   * Removals are ignored, so captures stay recorded after the original notification is dismissed.
   */
  override fun onNotificationRemoved(sbn: StatusBarNotification?) {}
}
