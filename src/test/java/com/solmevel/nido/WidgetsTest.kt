/*
 * Tests the home-screen widgets. Each test writes WidgetBase.FICHERO into filesDir, renders the
 * widget through the ShadowAppWidgetManager, and reads the text of the views that stay visible.
 * The cases cover the empty state, the "de ayer" suffix for old data, and the WidgetAhora layouts
 * chosen by size. Those layouts come from the private WidgetBase.vista, reached by reflection and
 * applied at several sizes. Taps must store the target panel in WidgetBase.LANZAR and start
 * MainActivity.
 */
package com.solmevel.nido

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.util.SizeF
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val mgr = AppWidgetManager.getInstance(ctx)
    /**
     * One hour in milliseconds, used to age the "cuando" timestamp.
     */
    private val hora = 3_600_000L

    /**
     * Widgets read this file when painted, so it must be written before calling pinta.
     */
    private fun datos(d: JSONObject) = File(ctx.filesDir, WidgetBase.FICHERO).writeText(d.toString())

    /** El texto que se ve, o null si la vista está oculta. */
    private fun texto(v: View, id: Int): String? =
        v.findViewById<TextView>(id).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    /**
     * Creates a fresh widget on every call, so the view reflects the file as it stands at that
     * moment.
     */
    private fun pinta(clase: Class<out AppWidgetProvider>, layout: Int): View =
        shadowOf(mgr).getViewFor(shadowOf(mgr).createWidget(clase, layout))

    @Test
    fun pintanWidgetJsonYElEstadoVacio() {
        // No datos call has happened yet, so this is the empty state: a prompt in w_comida and the
        // tasks view hidden.
        var v = pinta(NidoWidget::class.java, R.layout.widget_hoy)
        assertEquals("Abre la app para empezar", texto(v, R.id.w_comida))
        assertNull(texto(v, R.id.w_tareas))
        assertNull(texto(pinta(WidgetCompra::class.java, R.layout.widget_compra), R.id.w_compra_total))

        val ahora = System.currentTimeMillis()
        val d = JSONObject().put("saludo", "Buenos días").put("comida", "Lentejas").put("tareas", "Tender")
            .put("agenda", "Dentista 17:00").put("compra", "pan").put("compra_total", "3 €")
            .put("dinero", "420 €").put("dinero_detalle", "de 900").put("cuando", ahora - 19 * hora - 59 * 60_000)
        datos(d)
        v = pinta(NidoWidget::class.java, R.layout.widget_hoy)
        assertEquals("Buenos días", texto(v, R.id.w_titulo))
        assertEquals("Lentejas", texto(v, R.id.w_comida))
        // No "urge" key is written, so that view stays hidden.
        assertNull(texto(v, R.id.w_urge))
        // At 20 h (72,000,000 ms) the title gains " · de ayer", while 19 h 59 min did not, so the
        // cutoff lies between those two ages.
        datos(d.put("cuando", ahora - 20 * hora))
        assertEquals("Buenos días · de ayer", texto(pinta(NidoWidget::class.java, R.layout.widget_hoy), R.id.w_titulo))

        v = pinta(WidgetCompra::class.java, R.layout.widget_compra)
        assertEquals("pan", texto(v, R.id.w_compra_lista)); assertEquals("3 €", texto(v, R.id.w_compra_total))
        // Keys the data lacks produce fixed text ("Agenda", "Sin plan") or a hidden view, as the
        // asserts that follow show.
        v = pinta(WidgetCalendario::class.java, R.layout.widget_calendario)
        assertEquals("Agenda", texto(v, R.id.w_cal_fecha)); assertEquals("Dentista 17:00", texto(v, R.id.w_cal_lista))
        v = pinta(WidgetFinanzas::class.java, R.layout.widget_finanzas)
        assertEquals("420 €", texto(v, R.id.w_fin_cifra)); assertEquals("de 900", texto(v, R.id.w_fin_detalle))
        v = pinta(WidgetCasa::class.java, R.layout.widget_casa)
        assertEquals("Tender", texto(v, R.id.w_casa_tareas)); assertNull(texto(v, R.id.w_casa_resto))
        v = pinta(WidgetComida::class.java, R.layout.widget_comida)
        assertEquals("Sin plan", texto(v, R.id.w_com_cena))
        v = pinta(WidgetResumen::class.java, R.layout.widget_resumen)
        assertEquals("Buenos días", texto(v, R.id.w_res_fecha))
        assertEquals("Agenda", texto(v, R.id.w_res_et_agenda))
        assertNull(texto(v, R.id.w_res_et_caduca))
    }

    /**
     * Calls the private WidgetBase.vista on a new WidgetAhora with the current file contents. The
     * result is a RemoteViews that holds a layout per size.
     */
    private fun vistaAhora(id: Int): RemoteViews =
        WidgetBase::class.java.getDeclaredMethod("vista", Context::class.java, AppWidgetManager::class.java,
            Int::class.javaPrimitiveType, JSONObject::class.java).apply { isAccessible = true }
            .invoke(WidgetAhora(), ctx, mgr, id, JSONObject(File(ctx.filesDir, WidgetBase.FICHERO).readText())) as RemoteViews

    @Test
    fun ahoraRellenaCadaTamanioYRepintaAlCambiarDeTamanio() {
        datos(JSONObject().put("linea", "Hoy: lentejas").put("prox_hora", "17:00").put("prox_que", "Dentista")
            .put("saludo", "Hola").put("comida", "Lentejas").put("urge_extra", "Pagar la luz").put("compra", "pan")
            .put("caduca", "yogur").put("dinero", "\u2014").put("dinero_detalle", "de 900").put("otros", "Regar"))
        // Here createWidget only supplies an id; the views under test come from vistaAhora.
        val id = shadowOf(mgr).createWidget(WidgetAhora::class.java, R.layout.widget_ahora_4x2)
        val rv = vistaAhora(id)
        // Applies the same RemoteViews at a given width and height in dp. The sizes checked step
        // up: 110×40 shows only the line, 250×40 the next event, 250×110 the main dish, 250×250
        // the shopping list, and 250×390 the rest.
        fun tam(w: Float, h: Float) = rv.apply(ctx, FrameLayout(ctx), null, SizeF(w, h))

        assertEquals("Hoy: lentejas", texto(tam(110f, 40f), R.id.w_ah_linea))
        assertEquals("Dentista", texto(tam(250f, 40f), R.id.w_ah_que))
        val medio = tam(250f, 110f)
        assertEquals("Lentejas", texto(medio, R.id.w_ah_princ))
        // The medium layout has no w_ah_urge view at all, not merely a hidden one.
        assertNull(medio.findViewById<View>(R.id.w_ah_urge))
        val grande = tam(250f, 250f)
        assertEquals("pan", texto(grande, R.id.w_ah_compra))
        assertNull(texto(grande, R.id.w_ah_et_agenda))
        val enorme = tam(250f, 390f)
        assertNull(texto(enorme, R.id.w_ah_dinero))
        assertNull(texto(enorme, R.id.w_ah_et_dinero))
        assertEquals("Regar", texto(enorme, R.id.w_ah_otros))

        // This data adds compra_total and a real amount, which the asserts below show joined to
        // compra with a newline and to dinero_detalle with a space.
        datos(JSONObject().put("compra", "pan").put("compra_total", "3 €").put("dinero", "420 €").put("dinero_detalle", "de 900"))
        val otra = vistaAhora(id).apply(ctx, FrameLayout(ctx), null, SizeF(250f, 390f))
        assertEquals("pan\n3 €", texto(otra, R.id.w_ah_compra))
        assertEquals("420 € de 900", texto(otra, R.id.w_ah_dinero))

        // El lanzador cambia el tamaño: se vuelve a pintar con el widget.json de ahora.
        ctx.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setClass(ctx, WidgetAhora::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, Bundle()))
        // The broadcast only reaches the provider once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(WidgetBase.VACIO, texto(shadowOf(mgr).getViewFor(id), R.id.w_ah_linea))
    }

    /**
     * Clicks the view and runs the looper so the click intent fires. It then checks that
     * MainActivity was started and returns the panel written to LANZAR.
     */
    private fun toca(v: View, id: Int): String {
        v.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component?.className)
        return JSONObject(File(ctx.filesDir, WidgetBase.LANZAR).readText()).getString("panel")
    }

    @Test
    fun unToqueApuntaElPanelYAbreLaApp() {
        assertEquals("compra", toca(pinta(WidgetCompra::class.java, R.layout.widget_compra), R.id.w_raiz))
        datos(JSONObject().put("dinero", "420 €").put("agenda", "Dentista"))
        val id = shadowOf(mgr).createWidget(WidgetAhora::class.java, R.layout.widget_ahora_4x2)
        val enorme = vistaAhora(id).apply(ctx, FrameLayout(ctx), null, SizeF(250f, 390f))
        // Each region of the large WidgetAhora layout names its own panel, and the root falls back
        // to "hoy".
        assertEquals("finanzas", toca(enorme, R.id.w_ah_dinero))
        assertEquals("agenda", toca(enorme, R.id.w_ah_agenda))
        assertEquals("hoy", toca(enorme, R.id.w_ah_raiz))
    }
}
