package com.solmevel.nido

import android.widget.RemoteViews

import org.json.JSONObject

// El dinero del MES: la cifra y un renglon de detalle debajo.
class WidgetFinanzas : WidgetBase() {
    override val layout = R.layout.widget_finanzas
    override val panel = "finanzas"
    override fun rellena(v: RemoteViews, datos: JSONObject?) {
        // The em dash means there is no figure; WidgetAhora.conDetalle treats that same dash as
        // empty.
        if (datos == null) { pon(v, R.id.w_fin_cifra, "\u2014"); pon(v, R.id.w_fin_detalle, VACIO); return }
        pon(v, R.id.w_fin_cifra, campo(datos, "dinero", "\u2014"))
        pon(v, R.id.w_fin_detalle, campo(datos, "dinero_detalle", "Sin datos del mes"))
    }
}
