/*
 * Lists the day's three meals from the shared JSON state; taps target the comida panel.
 */
package com.solmevel.nido

import android.widget.RemoteViews

import org.json.JSONObject

// El MENU DEL DIA con las tres comidas seguidas.
class WidgetComida : WidgetBase() {
    override val layout = R.layout.widget_comida
    override val panel = "comida"
    override fun rellena(v: RemoteViews, datos: JSONObject?) {
        // Without data only breakfast shows the prompt; the other two get empty defaults, so pon
        // hides them.
        pon(v, R.id.w_com_desayuno, campo(datos, "desayuno", if (datos == null) VACIO else "Sin plan"))
        pon(v, R.id.w_com_comida, campo(datos, "almuerzo", if (datos == null) "" else "Sin plan"))
        pon(v, R.id.w_com_cena, campo(datos, "cena", if (datos == null) "" else "Sin plan"))
    }
}
