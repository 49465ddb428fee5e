/*
 * Fills a compact home-screen widget from a JSON object. Without data it shows a placeholder and
 * hides every block; otherwise it writes the date, the meal and three optional blocks, each
 * labelled only when it has text.
 */
package com.solmevel.nido

import android.view.View
import android.widget.RemoteViews
import org.json.JSONObject

/** Resumen compacto: fecha, comida y los bloques con contenido. */
class WidgetResumen : WidgetBase() {
    override val layout = R.layout.widget_resumen

    override fun rellena(v: RemoteViews, datos: JSONObject?) {
        if (datos == null) {
            pon(v, R.id.w_res_fecha, "Nido"); pon(v, R.id.w_res_comida, "Abre la app para empezar")
            // Hides all six label and body views so only the two placeholder lines remain. The
            // early return skips the field reads.
            listOf(R.id.w_res_et_casa, R.id.w_res_casa, R.id.w_res_et_agenda,
                R.id.w_res_agenda, R.id.w_res_et_caduca, R.id.w_res_caduca)
                .forEach { v.setViewVisibility(it, View.GONE) }
            return
        }
        // The greeting value is passed as the date's fallback, and that fallback itself defaults
        // to "Hoy".
        pon(v, R.id.w_res_fecha, campo(datos, "fecha", campo(datos, "saludo", "Hoy")))
        pon(v, R.id.w_res_comida, campo(datos, "comida", "Sin plan"))
        bloque(v, R.id.w_res_et_casa, R.id.w_res_casa, campo(datos, "tareas"))
        bloque(v, R.id.w_res_et_agenda, R.id.w_res_agenda, campo(datos, "agenda"))
        bloque(v, R.id.w_res_et_caduca, R.id.w_res_caduca, campo(datos, "caduca"))
    }

    private fun bloque(v: RemoteViews, etiqueta: Int, cuerpo: Int, texto: String) {
        // Only the label's visibility changes with empty text; the body still receives the empty
        // string through pon.
        v.setViewVisibility(etiqueta, if (texto.isEmpty()) View.GONE else View.VISIBLE)
        pon(v, cuerpo, texto)
    }
}
