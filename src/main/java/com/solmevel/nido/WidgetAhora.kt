package com.solmevel.nido

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Build
import android.util.SizeF
import android.view.View
import android.widget.RemoteViews

import org.json.JSONObject

class WidgetAhora : WidgetBase() {
    override val layout = R.layout.widget_ahora_4x2
    override val raiz = R.id.w_ah_raiz

    /**
     * Sizes in dp, in ascending order; porOpciones relies on that order because it keeps the last
     * entry that fits.
     */
    private enum class Tam(val layout: Int, val ancho: Float, val alto: Float) {
        MINI(R.layout.widget_ahora_2x1, 110f, 40f),
        TIRA(R.layout.widget_ahora_4x1, 250f, 40f),
        MEDIO(R.layout.widget_ahora_4x2, 250f, 110f),
        GRANDE(R.layout.widget_ahora_4x4, 250f, 250f),
        ENORME(R.layout.widget_ahora_4x6, 250f, 390f),
    }

    override fun rellena(v: RemoteViews, datos: JSONObject?) = medio(v, datos)

    // API 31+: se manda un layout por tamaño y el sistema elige el que cabe.
    override fun vista(ctx: Context, mgr: AppWidgetManager, idWidget: Int, datos: JSONObject?): RemoteViews =
        // On API 31+ each size gets its own fully filled layout and its own tap targets. The
        // system switches between them without asking the app again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            RemoteViews(Tam.entries.associate { SizeF(it.ancho, it.alto) to deTamanio(ctx, idWidget, it, datos) })
        else deTamanio(ctx, idWidget, porOpciones(mgr, idWidget), datos)

    // Rama API<31: aproxima el tamanio real leyendo las opciones (en dp).
    private fun porOpciones(mgr: AppWidgetManager, idWidget: Int): Tam {
        // Missing or unreadable options fall back to MEDIO, the same layout as `layout`.
        val ops = try { mgr.getAppWidgetOptions(idWidget) } catch (e: Exception) { null } ?: return Tam.MEDIO
        val w = ops.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
        val h = ops.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0)
        // Zero is the getInt default, so it means "not reported", not "tiny". That case also uses
        // MEDIO rather than MINI.
        if (w <= 0 || h <= 0) return Tam.MEDIO
        var mejor = Tam.MINI
        // Both dimensions must fit. For example, 260x120 gives MEDIO because GRANDE needs 250 in
        // height, while 200x300 gives MINI because only MINI's width fits.
        for (t in Tam.entries) if (w >= t.ancho && h >= t.alto) mejor = t
        return mejor
    }

    // Arma el layout de un tamaño, lo rellena segun ese tamaño y le pone los toques.
    private fun deTamanio(ctx: Context, idWidget: Int, t: Tam, datos: JSONObject?) =
        armar(ctx, t.layout, datos) {
            when (t) {
                Tam.MINI -> mini(it, datos)
                Tam.TIRA -> tira(it, datos)
                Tam.MEDIO -> medio(it, datos)
                Tam.GRANDE -> grande(it, datos)
                Tam.ENORME -> enorme(it, datos)
            }
        }.also { v -> toques(ctx, v, idWidget, t) }

    /**
     * Each size adds views on top of the previous one, so the early returns follow the layouts.
     * Codes 0 to 8 are all distinct so that no two views share a request code.
     */
    private fun toques(ctx: Context, v: RemoteViews, idWidget: Int, t: Tam) {
        toque(ctx, v, idWidget, R.id.w_ah_raiz, "hoy", 0)
        // The 2x1 and 4x1 layouts only have the root as a tap target.
        if (t == Tam.MINI || t == Tam.TIRA) return
        toque(ctx, v, idWidget, R.id.w_ah_princ, "comida", 1)
        toque(ctx, v, idWidget, R.id.w_ah_tareas, "casa", 2)
        if (t == Tam.MEDIO) return
        toque(ctx, v, idWidget, R.id.w_ah_urge, "hoy", 8)
        toque(ctx, v, idWidget, R.id.w_ah_agenda, "agenda", 3)
        toque(ctx, v, idWidget, R.id.w_ah_compra, "compra", 4)
        if (t == Tam.GRANDE) return
        toque(ctx, v, idWidget, R.id.w_ah_caduca, "compra", 5)
        toque(ctx, v, idWidget, R.id.w_ah_dinero, "finanzas", 6)
        toque(ctx, v, idWidget, R.id.w_ah_otros, "comida", 7)
    }

    // 2x1: una frase.
    private fun mini(v: RemoteViews, datos: JSONObject?) =
        pon(v, R.id.w_ah_linea, campo(datos, "linea", VACIO))

    // 4x1: solo lo proximo (hora + que).
    private fun tira(v: RemoteViews, datos: JSONObject?) {
        pon(v, R.id.w_ah_hora, campo(datos, "prox_hora"))   // vacio se oculta solo
        // prox_que is tried first, then linea, then VACIO.
        pon(v, R.id.w_ah_que, campo(datos, "prox_que", campo(datos, "linea", VACIO)))  // fallback
    }

    // 4x2: el resumen (saludo, plato principal, lo urgente, las tareas).
    private fun medio(v: RemoteViews, datos: JSONObject?) {
        // With no data, the alert and tasks are emptied so pon hides them.
        if (datos == null) {
            pon(v, R.id.w_ah_et, "Nido")
            pon(v, R.id.w_ah_princ, VACIO)
            pon(v, R.id.w_ah_alerta, "")
            pon(v, R.id.w_ah_tareas, "")
            return
        }
        // vejez adds " · de ayer" to the heading when the data is stale.
        pon(v, R.id.w_ah_et, campo(datos, "saludo", "Hoy") + vejez(datos))
        pon(v, R.id.w_ah_princ, campo(datos, "comida", "Sin plan"))
        pon(v, R.id.w_ah_alerta, campo(datos, "alerta"))   // vacio se oculta solo
        pon(v, R.id.w_ah_tareas, campo(datos, "tareas"))
    }

    // 4x4: lo de arriba + el resto de urgentes, la agenda de hoy y la cesta de la compra.
    private fun grande(v: RemoteViews, datos: JSONObject?) {
        // Layered sizes: grande paints everything medio does, and enorme everything grande does.
        medio(v, datos)
        bloque(v, R.id.w_ah_et_urge, R.id.w_ah_urge, campo(datos, "urge_extra"))
        bloque(v, R.id.w_ah_et_agenda, R.id.w_ah_agenda, campo(datos, "agenda"))
        bloque(v, R.id.w_ah_et_compra, R.id.w_ah_compra, conTotal(datos))
    }

    // 4x6: todo. Lo de arriba + lo que caduca, el dinero con su detalle y lo demas.
    private fun enorme(v: RemoteViews, datos: JSONObject?) {
        grande(v, datos)
        bloque(v, R.id.w_ah_et_caduca, R.id.w_ah_caduca, campo(datos, "caduca"))
        bloque(v, R.id.w_ah_et_dinero, R.id.w_ah_dinero, conDetalle(datos))
        bloque(v, R.id.w_ah_et_otros, R.id.w_ah_otros, campo(datos, "otros"))
    }

    // Muestra/oculta una cabecera + su texto segun lleven algo.
    private fun bloque(v: RemoteViews, etiqueta: Int, cuerpo: Int, texto: String) {
        // The header is hidden when its text is empty; pon hides the body in the same case.
        v.setViewVisibility(etiqueta, if (texto.isEmpty()) View.GONE else View.VISIBLE)
        pon(v, cuerpo, texto)
    }

    // La lista de la compra con su total debajo (o lo que de ellos haya).
    private fun conTotal(datos: JSONObject?): String {
        val lista = campo(datos, "compra")
        val total = campo(datos, "compra_total")
        // For example, "pan" and "3 €" give "pan\n3 €". If only one is present it is shown alone,
        // and if both are missing the result is empty, which hides the block.
        return when {
            lista.isEmpty() -> total
            total.isEmpty() -> lista
            else -> "$lista\n$total"
        }
    }

    // El "dinero" con su detalle pegado tras un espacio; sin cifra (o "\u2014") no se muestra nada.
    private fun conDetalle(datos: JSONObject?): String {
        val base = campo(datos, "dinero")
        // The em dash is WidgetFinanzas's "no figure" placeholder, so it counts as empty here too.
        if (base.isEmpty() || base == "\u2014") return ""
        val detalle = campo(datos, "dinero_detalle")
        return if (detalle.isEmpty()) base else "$base $detalle"
    }
}
