package com.solmevel.nido

import android.content.Context
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Puente de avisos con la propia app. "apuntar" deja cada aviso en un registro
 * propio (sirve aunque la app no esté abierta) y "avisar" lo manda al puente
 * si este está cargado.
 */
@CapacitorPlugin(name = "Avisos")
class AvisosPlugin : Plugin() {

    override fun load() {
        super.load()
        // Keeps a static handle so background code can reach the loaded plugin; avisar does
        // nothing while it is null.
        instancia = this
    }

    override fun handleOnDestroy() {
        super.handleOnDestroy()
        // Clears the handle only if it still points here, so a newer instance loaded meanwhile
        // keeps it.
        if (instancia === this) instancia = null
    }

    fun avisa(fila: JSONObject) {
        // A failed emit is swallowed, so callers of avisar never see an exception.
        try { notifyListeners("accion", JSObject.fromJSONObject(fila)) } catch (_: Throwable) {}
    }

    /** ¿Existe en la app el recurso raw "alarma_nido"? */
    @PluginMethod
    fun recursos(call: PluginCall) {
        val ret = JSObject()
        val alarma = try {
            context.resources.getIdentifier("alarma_nido", "raw", context.packageName) != 0
        } catch (_: Throwable) { false }
        ret.put("alarma", alarma)
        call.resolve(ret)
    }

    @PluginMethod
    fun estado(call: PluginCall) {
        val ret = JSObject()
        // Reads without clearing, so counting leaves the record intact.
        ret.put("pendientes", leerYVaciar(context, false).length())
        call.resolve(ret)
    }

    @PluginMethod
    fun recoger(call: PluginCall) {
        // Clears unless the caller passes vaciar as false.
        val vaciar = call.getBoolean("vaciar", true) == true
        val log = leerYVaciar(context, vaciar)
        val arr = JSArray()
        for (i in 0 until log.length()) arr.put(log.getJSONObject(i))
        val ret = JSObject()
        ret.put("acciones", arr)
        call.resolve(ret)
    }

    companion object {
        @Volatile var instancia: AvisosPlugin? = null
        const val FICHERO = "acciones.json"
        const val TOPE = 200

        /** Añade la fila al registro guardado, conservando solo las últimas TOPE. */
        @Synchronized
        fun apuntar(ctx: Context, fila: JSONObject) {
            // Both methods lock the companion, so an append cannot slip between another caller's
            // read and clear and be lost.
            val arr = leerYVaciar(ctx, false)
            arr.put(fila)
            // Sin crecer sin freno: se guarda solo lo más reciente.
            val recortado = JSONArray()
            // Keeps the newest TOPE rows. With 200 saved plus one new there are 201 rows, the loop
            // starts at index 1, and the oldest row is dropped.
            for (i in maxOf(0, arr.length() - TOPE) until arr.length()) recortado.put(arr.get(i))
            try { File(ctx.filesDir, FICHERO).writeText(recortado.toString()) } catch (_: Throwable) {}
        }

        fun avisar(fila: JSONObject) { instancia?.avisa(fila) }

        /** Lee el registro; si "vaciar", lo deja limpio en la misma operación. */
        @Synchronized
        fun leerYVaciar(ctx: Context, vaciar: Boolean): JSONArray {
            val f = File(ctx.filesDir, FICHERO)
            // A missing or unreadable file reads as empty, so the first append starts a fresh
            // list.
            val arr = try { JSONArray(f.readText()) } catch (_: Throwable) { JSONArray() }
            if (vaciar) try { f.writeText("[]") } catch (_: Throwable) {}
            return arr
        }
    }
}
