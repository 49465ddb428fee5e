/*
 * Shows the shopping list and its total from the shared JSON state; taps target the compra panel.
 */
package com.solmevel.nido

import android.widget.RemoteViews

import org.json.JSONObject

// La LISTA DE LA COMPRA.
class WidgetCompra : WidgetBase() {
    override val layout = R.layout.widget_compra
    override val panel = "compra"
    override fun rellena(v: RemoteViews, datos: JSONObject?) {
        if (datos == null) { pon(v, R.id.w_compra_lista, VACIO); pon(v, R.id.w_compra_total, ""); return }
        pon(v, R.id.w_compra_lista, campo(datos, "compra", "No falta nada"))
        // A missing or empty total hides its line instead of leaving a gap.
        pon(v, R.id.w_compra_total, campo(datos, "compra_total"))
    }
}
