/*
 * Tests how Pagos follows bank notifications. It covers configuring the watched packages, the
 * notification-listener permission, and the path from a posted notification to a question
 * notification, a logged capture, and the pago id handed to the web. llega gives a
 * StatusBarNotification to a newly set-up PagosService. pregunta finds the question by ID_PREGUNTA
 * plus the post time modulo 20.
 */
package com.solmevel.nido

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PagosTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val nm = ctx.getSystemService(NotificationManager::class.java)

    /** El sistema entrega al servicio un aviso de otra app. */
    private fun llega(paquete: String, titulo: String, texto: String, cuando: Long) {
        val n = Notification.Builder(ctx, "x").setContentTitle(titulo).setContentText(texto).build()
        Robolectric.setupService(PagosService::class.java).onNotificationPosted(
            StatusBarNotification(paquete, paquete, 1, null, 0, 0, n, Process.myUserHandle(), null, cuando))
    }

    /**
     * Example: 2_500_012_341 % 20 = 1, so that question has id ID_PREGUNTA + 1. The three captures
     * below use ids 1, 2 and 3.
     */
    private fun pregunta(cuando: Long) = shadowOf(nm).getNotification(PagosService.ID_PREGUNTA + (cuando % 20).toInt())

    @Test
    fun configurarEstadoYPermiso() {
        val p = Puente()
        // Entries are trimmed, blanks dropped and duplicates merged, so the three inputs become
        // the single "es.banco".
        val r = p.llamar("Pagos", "configurar", JSONObject().put("paquetes", JSONArray(listOf(" es.banco ", "", "es.banco"))))
            .getJSONObject("data")
        assertTrue(r.getBoolean("activo")); assertEquals("[\"es.banco\"]", r.getJSONArray("paquetes").toString())
        assertFalse(p.llamar("Pagos", "estado").getJSONObject("data").getBoolean("permiso"))
        // Putting PagosService's flattened component name in enabled_notification_listeners is
        // what makes permiso true.
        Settings.Secure.putString(ctx.contentResolver, "enabled_notification_listeners",
            ComponentName(ctx, PagosService::class.java).flattenToString())
        assertTrue(p.llamar("Pagos", "estado").getJSONObject("data").getBoolean("permiso"))
        assertTrue(p.llamar("Pagos", "pedirPermiso").getBoolean("success"))
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(p.actividad).nextStartedActivity.action)
        assertFalse(p.llamar("Pagos", "configurar", JSONObject().put("paquetes", JSONArray(listOf(" "))))
            .getJSONObject("data").getBoolean("activo"))
    }

    @Test
    fun cazaLosImportesPreguntaYLaAppRecibeElPago() {
        val p = Puente()
        p.llamar("Pagos", "configurar", JSONObject().put("paquetes", JSONArray(listOf("es.banco"))))
        // Only notifications from the watched package whose text has an amount are captured. That
        // includes "3,60 €", "EUR 2,00" and a thousands dot. The balance text and the other
        // package are ignored, which leaves three pendientes.
        llega("es.banco", "Pago con tarjeta", "3,60 € en Panadería", 2_500_012_341)
        llega("es.banco", "Cargo", "EUR 2,00", 2_500_012_342)
        llega("es.banco", "Recibo", "1.000,50 € de alquiler", 2_500_012_343)
        llega("es.banco", "Tu saldo", "Consulta tus movimientos", 2_500_012_344)
        llega("es.otra", "Pago", "5,00 €", 2_500_012_345)

        assertEquals("3,60 € · ¿en qué va?", pregunta(2_500_012_341).extras.getString(Notification.EXTRA_TITLE))
        // With an "EUR 2,00" text the title says "Un pago" instead of the amount.
        assertEquals("Un pago · ¿en qué va?", pregunta(2_500_012_342).extras.getString(Notification.EXTRA_TITLE))
        assertEquals("1.000,50 € · ¿en qué va?", pregunta(2_500_012_343).extras.getString(Notification.EXTRA_TITLE))
        assertEquals(3, p.llamar("Pagos", "estado").getJSONObject("data").getInt("pendientes"))
        assertEquals(3, p.llamar("Pagos", "recoger").getJSONObject("data").getJSONArray("capturas").length())
        // recoger empties the log, so nothing is left to read afterwards.
        assertEquals(0, PagosPlugin.leerYVaciar(ctx, false).length())

        // Pulsar la pregunta con la app abierta, y con la app cerrada.
        p.control.newIntent(shadowOf(pregunta(2_500_012_341).contentIntent).savedIntent)
        // The pago id is the post time as a string. intencion returns it once, so the second call
        // has no pago.
        assertEquals("2500012341", p.llamar("Pagos", "intencion").getJSONObject("data").getString("pago"))
        assertFalse(p.llamar("Pagos", "intencion").getJSONObject("data").has("pago"))
        // Building a Puente from the question's intent is a cold start: the id comes from the
        // launch intent, not from onNewIntent.
        val fria = Puente(shadowOf(pregunta(2_500_012_342).contentIntent).savedIntent)
        assertEquals("2500012342", fria.llamar("Pagos", "intencion").getJSONObject("data").getString("pago"))
    }
}
