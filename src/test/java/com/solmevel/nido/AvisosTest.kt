/*
 * Runs a notification action from start to end. LocalNotifications posts an aviso with two "f:"
 * actions, and a tap on one action is sent back into MainActivity. The tests then check what
 * AvisosPlugin logs, emits, removes and schedules again. The helpers must run in order: programa
 * before pulsa, because pulsa reads the posted notification. The last test checks the capped logs
 * of AvisosPlugin and PagosPlugin.
 */
package com.solmevel.nido

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.capacitorjs.plugins.localnotifications.NotificationStorage
import com.capacitorjs.plugins.localnotifications.TimedNotificationPublisher
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class AvisosTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val nm = ctx.getSystemService(NotificationManager::class.java)
    private lateinit var p: Puente

    @Before
    fun arranca() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        p = Puente()
    }

    /** Un aviso con sus acciones "f:", puesto por LocalNotifications como lo pide la web. */
    private fun programa(id: Int, grupo: String) {
        // The action type must exist before schedule, because the aviso refers to it through
        // actionTypeId.
        p.llamar("LocalNotifications", "registerActionTypes", JSONObject("""{"types":[{"id":"tarea",
            "actions":[{"id":"f:hecho","title":"Hecho"},{"id":"f:luego","title":"Luego"}]}]}"""))
        // luegoMin 30 is the delay the "luego" test expects. The schedule time is 60 seconds in
        // the past, so the aviso is posted at once and pulsa can find it.
        val aviso = JSONObject().put("id", id).put("title", "Tender").put("body", "La ropa").put("group", grupo)
            .put("actionTypeId", "tarea").put("extra", JSONObject().put("luegoMin", 30))
            .put("schedule", JSONObject().put("at", DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .withZone(ZoneOffset.UTC).format(Instant.now().minusSeconds(60))))
        assertTrue(p.llamar("LocalNotifications", "schedule", JSONObject().put("notifications", JSONArray().put(aviso))).getBoolean("success"))
    }

    /** El usuario pulsa la acción: la intención que LocalNotifications dejó en el aviso. */
    private fun pulsa(id: Int, accion: Int) {
        // accion indexes the registered actions in order: 0 is "f:hecho" and 1 is "f:luego".
        val pi = shadowOf(nm).getNotification(id).actions[accion].actionIntent
        // The saved intent goes through newIntent, so it reaches MainActivity.onNewIntent as a
        // real tap would. drenar then runs the work this queues.
        p.control.newIntent(shadowOf(pi).savedIntent)
        p.drenar()
    }

    @Test
    fun luegoApuntaAvisaRetiraYReponeMasTarde() {
        // The listener is added first, so the "accion" event from the tap is recorded under this
        // id.
        val oyente = p.enviar("Avisos", "addListener", JSONObject().put("eventName", "accion"))
        programa(7, "casa")
        // A group summary (id 70) in the same group "casa", used to check that "luego" removes the
        // summary as well as the aviso.
        nm.notify(70, Notification.Builder(ctx, "default").setSmallIcon(android.R.drawable.ic_dialog_info)
            .setGroup("casa").setGroupSummary(true).build())
        val antes = System.currentTimeMillis()
        pulsa(7, 1)

        val fila = AvisosPlugin.leerYVaciar(ctx, false).getJSONObject(0)
        assertEquals("luego", fila.getString("accion")); assertEquals("Tender", fila.getString("titulo"))
        assertEquals("luego", p.respuestas(oyente).last().getJSONObject("data").getString("accion"))
        assertNull(shadowOf(nm).getNotification(7)); assertNull(shadowOf(nm).getNotification(70))
        val alarma = shadowOf(ctx.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        // luegoMin 30 must produce an alarm 30 to 31 minutes after the tap; the extra minute
        // covers the test's own run time.
        assertTrue(alarma.triggerAtMs - antes in 30 * 60_000L..31 * 60_000L)
        // The alarm targets TimedNotificationPublisher, so LocalNotifications is the one that
        // posts the aviso again.
        assertEquals(TimedNotificationPublisher::class.java.name, shadowOf(alarma.operation).savedIntent.component?.className)
    }

    @Test
    fun otraAccionOlvidaElAvisoGuardadoYElRegistroSeRecoge() {
        programa(8, "casa")
        // Scheduling saves a copy under the id as a string, and pressing "hecho" must delete it.
        assertNotNull(NotificationStorage(ctx).getSavedNotification("8"))
        pulsa(8, 0)
        assertNull(NotificationStorage(ctx).getSavedNotification("8"))

        // Sin id o sin acción no se apunta nada.
        ctx.sendBroadcast(Intent(ctx, AccionAvisoReceiver::class.java).putExtra("LocalNotificationUserAction", "f:hecho"))
        // This broadcast has an "f:" action but no notification id, so the log still holds only
        // the row from the tap.
        p.drenar()
        assertEquals(1, p.llamar("Avisos", "estado").getJSONObject("data").getInt("pendientes"))
        // With vaciar false, recoger returns the rows and keeps them. A recoger without options
        // empties the log, which the leerYVaciar check below confirms.
        assertEquals(1, p.llamar("Avisos", "recoger", JSONObject().put("vaciar", false)).getJSONObject("data").getJSONArray("acciones").length())
        assertEquals("hecho", p.llamar("Avisos", "recoger").getJSONObject("data").getJSONArray("acciones").getJSONObject(0).getString("accion"))
        assertEquals(0, AvisosPlugin.leerYVaciar(ctx, false).length())
        assertTrue(p.llamar("Avisos", "recursos").getJSONObject("data").getBoolean("alarma"))
    }

    @Test
    fun losRegistrosGuardanSoloLoUltimo() {
        // The loop writes TOPE + 1 entries, numbered 0 to TOPE. Only the last TOPE are kept, so
        // the oldest kept entry is n = 1.
        for (i in 0..AvisosPlugin.TOPE) AvisosPlugin.apuntar(ctx, JSONObject().put("n", i))
        val avisos = AvisosPlugin.leerYVaciar(ctx, false)
        assertEquals(AvisosPlugin.TOPE, avisos.length()); assertEquals(1, avisos.getJSONObject(0).getInt("n"))
        for (i in 0..PagosPlugin.TOPE) PagosPlugin.apuntar(ctx, JSONObject().put("n", i))
        val pagos = PagosPlugin.leerYVaciar(ctx, true)
        assertEquals(PagosPlugin.TOPE, pagos.length()); assertEquals(1, pagos.getJSONObject(0).getInt("n"))
        // The earlier leerYVaciar(ctx, true) emptied the Pagos log, so this read finds nothing.
        assertFalse(PagosPlugin.leerYVaciar(ctx, false).length() > 0)
    }
}
