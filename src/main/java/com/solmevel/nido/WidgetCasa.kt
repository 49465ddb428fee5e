/*
 * Shows today's house chores and the remaining ones from the shared JSON state; taps target the
 * casa panel.
 */
package com.solmevel.nido

import android.widget.RemoteViews

import org.json.JSONObject

// Las TAREAS DE CASA (las de hoy + el resto).
class WidgetCasa : WidgetBase() {
    override val layout = R.layout.widget_casa
    override val panel = "casa"
    override fun rellena(v: RemoteViews, datos: JSONObject?) {
        // Without data the rest line gets empty text, so pon hides it.
        if (datos == null) { pon(v, R.id.w_casa_tareas, VACIO); pon(v, R.id.w_casa_resto, ""); return }
        pon(v, R.id.w_casa_tareas, campo(datos, "tareas", "Hoy no toca nada"))
        pon(v, R.id.w_casa_resto, campo(datos, "casa_resto"))
    }
}
