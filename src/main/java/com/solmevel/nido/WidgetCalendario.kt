/*
 * Fills the agenda widget's date and list from the shared JSON state; taps target the agenda
 * panel.
 */
package com.solmevel.nido

import android.widget.RemoteViews

import org.json.JSONObject

// La AGENDA: la fecha y lo apuntado.
class WidgetCalendario : WidgetBase() {
    override val layout = R.layout.widget_calendario
    override val panel = "agenda"
    override fun rellena(v: RemoteViews, datos: JSONObject?) {
        // With no state file yet, the list shows the prompt to open the app.
        if (datos == null) { pon(v, R.id.w_cal_fecha, "Agenda"); pon(v, R.id.w_cal_lista, VACIO); return }
        pon(v, R.id.w_cal_fecha, campo(datos, "fecha", "Agenda"))
        pon(v, R.id.w_cal_lista, campo(datos, "agenda", "Hoy no tienes nada apuntado"))
    }
}
