/*
 * Fills the widget layout's four text fields from the JSON data: a null object gives a prompt to
 * open the app and leaves the last two fields empty, otherwise each field reads its own key, with
 * fallbacks passed for greeting and meal.
 */
package com.solmevel.nido

import android.widget.RemoteViews
import org.json.JSONObject

class NidoWidget : WidgetBase() {
    override val layout = R.layout.widget_hoy

    override fun rellena(v: RemoteViews, datos: JSONObject?) {
        if (datos == null) {
            pon(v, R.id.w_titulo, "Nido")
            pon(v, R.id.w_comida, "Abre la app para empezar")
            pon(v, R.id.w_urge, "")
            pon(v, R.id.w_tareas, "")
            return
        }
        pon(v, R.id.w_titulo, campo(datos, "saludo", "Hoy") + vejez(datos))
        pon(v, R.id.w_comida, campo(datos, "comida", "Sin plan"))
        pon(v, R.id.w_urge, campo(datos, "urge"))
        pon(v, R.id.w_tareas, campo(datos, "tareas"))
    }
}
