package com.solmevel.nido

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews

import java.io.File

import org.json.JSONObject

// Base de los widgets de Nido: leen el estado de widget.json y lo pintan en su
// layout; un toque abre la app en el panel que toca.
abstract class WidgetBase : AppWidgetProvider() {

    companion object {
        const val FICHERO = "widget.json"            // estado que pintan los widgets
        const val LANZAR = "lanzar.json"             // que panel abrir al entrar en la app
        const val EXTRA_PANEL = "panel"              // panel a abrir (hoy/comida/compra/…)
        const val ACTION_ABRIR = "com.solmevel.nido.ABRIR_WIDGET"
        const val VACIO = "Abre la app para empezar"
    }

    abstract val layout: Int
    open val panel: String = "hoy"
    protected open val raiz: Int = R.id.w_raiz

    // Pinta el widget desde el JSON (o un estado vacio amable si no hay datos aun).
    abstract fun rellena(v: RemoteViews, datos: JSONObject?)

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) =
        ids.forEach { pinta(ctx, mgr, it) }

    // Al cambiar el tamaño del widget se vuelve a pintar.
    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager,
                                           idWidget: Int, opciones: Bundle) {
        // super runs before repainting, then the view is rebuilt for the new size.
        super.onAppWidgetOptionsChanged(ctx, mgr, idWidget, opciones)
        pinta(ctx, mgr, idWidget)
    }

    /**
     * The file is read again on every paint; a missing or broken file gives null, which shows the
     * empty state.
     */
    protected fun pinta(ctx: Context, mgr: AppWidgetManager, idWidget: Int) =
        mgr.updateAppWidget(idWidget, vista(ctx, mgr, idWidget, leer(ctx)))

    // Por defecto: un layout fijo relleno con rellena() y con el toque al panel.
    // WidgetAhora lo sobrescribe para elegir layout por tamaño.
    protected open fun vista(ctx: Context, mgr: AppWidgetManager, idWidget: Int, datos: JSONObject?): RemoteViews =
        armar(ctx, layout, datos, { rellena(it, datos) }).also { toque(ctx, it, idWidget, raiz, panel) }

    /**
     * A failure while filling is ignored, so the partly filled view is still sent instead of
     * breaking the update.
     */
    protected fun armar(ctx: Context, layoutId: Int, datos: JSONObject?, llena: (RemoteViews) -> Unit): RemoteViews =
        RemoteViews(ctx.packageName, layoutId).also { try { llena(it) } catch (e: Exception) {} }

    // Cada toque manda un broadcast a este mismo widget con el panel en el extra;
    // el codigo de peticion (widget * 16 + codigo) separa cada vista de cada widget.
    protected fun toque(ctx: Context, v: RemoteViews, idWidget: Int, vista: Int, destino: String, codigo: Int = 0) {
        // javaClass sends the broadcast back to the concrete subclass that drew the view.
        val intent = Intent(ctx, javaClass).setAction(ACTION_ABRIR).putExtra(EXTRA_PANEL, destino)
        // API 31+ requires the mutability flag to be set. UPDATE_CURRENT replaces the extras on an
        // existing matching PendingIntent.
        val flag = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // These intents differ only in their extras, so only the request code keeps them apart.
        // Widget 3 with code 2 gives 50; codes must stay below 16.
        v.setOnClickPendingIntent(vista, PendingIntent.getBroadcast(ctx, idWidget * 16 + codigo, intent, flag))
    }

    // Al tocar el widget se deja en un fichero que panel abrir y se abre la propia app.
    override fun onReceive(ctx: Context, intent: Intent) {
        // Standard widget actions are dispatched by super; only ACTION_ABRIR continues past this
        // point.
        super.onReceive(ctx, intent)
        if (intent.action != ACTION_ABRIR) return
        val panel = intent.getStringExtra(EXTRA_PANEL) ?: "hoy"
        try {
            // The panel is written before launching, so the app finds it on start. A write failure
            // still lets the app open.
            File(ctx.filesDir, LANZAR).writeText(
                JSONObject().put("panel", panel).put("cuando", System.currentTimeMillis()).toString())
        } catch (e: Exception) {}
        try {
            // Starting from a receiver context requires NEW_TASK; if there is no launch intent,
            // nothing happens.
            ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
                ?.also { it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(it) }
        } catch (e: Exception) {}
    }

    protected fun leer(ctx: Context): JSONObject? = try {
        File(ctx.filesDir, FICHERO).takeIf { it.exists() }?.let { JSONObject(it.readText()) }
    } catch (e: Exception) { null }

    // Pone el texto y oculta el TextView si queda vacio (sin huecos en blanco).
    protected fun pon(v: RemoteViews, id: Int, texto: String) {
        v.setTextViewText(id, texto)
        v.setViewVisibility(id, if (texto.isEmpty()) View.GONE else View.VISIBLE)
    }

    // Un dato del JSON; vacio o ausente devuelve el valor por defecto.
    protected fun campo(datos: JSONObject?, clave: String, siFalta: String = ""): String =
        datos?.optString(clave, "")?.takeIf { it.isNotEmpty() } ?: siFalta

    // La marca del pintar (cuando, ms): si es de hace `horas` o más, el dato es de ayer
    // y el pie lo dice. Sin marca no se juzga.
    protected fun vejez(datos: JSONObject?, horas: Int = 20): String {
        val cuando = datos?.optLong("cuando", 0) ?: 0L
        if (cuando <= 0) return ""
        // Integer division: 19h59m gives 19, which is not stale, while 20h is. A timestamp in the
        // future gives a negative value and is never stale.
        val horasPasadas = (System.currentTimeMillis() - cuando) / 3_600_000
        return if (horasPasadas >= horas) " · de ayer" else ""
    }
}
