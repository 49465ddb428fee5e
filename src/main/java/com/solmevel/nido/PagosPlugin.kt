/*
 * Connects the web layer to capture settings kept in app-private preferences and to captures kept
 * in a JSON file. configurar writes the package list and the on flag, and PagosService reads both
 * on every notification. The service adds captures through apuntar, and recoger returns them,
 * clearing the file by default. Both file helpers synchronize on the companion, so a
 * read-and-clear cannot interleave with an append. A tapped question delivers its timestamp either
 * through handleOnNewIntent or through the launching activity's intent, and intencion consumes it
 * once.
 */
package com.solmevel.nido

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

@CapacitorPlugin(name = "Pagos")
class PagosPlugin : Plugin() {

  companion object {
    const val PREFS = "nido_pagos"
    const val CLAVE_ON = "activo"
    const val CLAVE_PAQUETES = "paquetes"
    const val FICHERO = "pagos.json"
    const val EXTRA_PAGO = "nido_pago"
    const val TOPE = 100

    /** El cobro que ha abierto la app pulsando la notificación. */
    @Volatile var pagoPendiente: String? = null

    /**
     * Returns an empty set when nothing has been configured, so callers never receive null.
     */
    fun paquetesDe(ctx: Context): Set<String> =
      ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getStringSet(CLAVE_PAQUETES, null) ?: emptySet()

    /**
     * Defaults to false, so capture stays off until configurar has stored at least one package.
     */
    fun activo(ctx: Context): Boolean =
      ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getBoolean(CLAVE_ON, false)

    /** El servicio apunta aquí cada aviso que ha cazado. */
    @Synchronized
    fun apuntar(ctx: Context, fila: JSONObject) {
      val f = File(ctx.filesDir, FICHERO)
      // A missing or unparsable file counts as an empty list rather than an error.
      val lista = runCatching { JSONArray(f.readText()) }.getOrElse { JSONArray() }
      lista.put(fila)
      // se queda con los últimos, que esto no crece sin medida
      val recortado = JSONArray()
      // Keeps only the newest TOPE rows: with 100 stored and one appended, the length is 101,
      // desde is 1, and the oldest row is dropped.
      val desde = maxOf(0, lista.length() - TOPE)
      for (i in desde until lista.length()) recortado.put(lista.get(i))
      // A failed write is swallowed, so that capture is lost while the notification callback
      // carries on.
      runCatching { f.writeText(recortado.toString()) }
    }

    @Synchronized
    fun leerYVaciar(ctx: Context, vaciar: Boolean): JSONArray {
      val f = File(ctx.filesDir, FICHERO)
      val lista = runCatching { JSONArray(f.readText()) }.getOrElse { JSONArray() }
      // The list has already been read, so the caller still receives everything that was stored
      // before clearing.
      if (vaciar) runCatching { f.writeText("[]") }
      return lista
    }
  }

  private fun prefs() =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /** ¿Le ha dado el usuario permiso a leer notificaciones? */
  private fun tienePermiso(): Boolean {
    // The secure setting holds colon-separated component names of enabled listeners, and null
    // means none are enabled.
    val on = Settings.Secure.getString(
      context.contentResolver,
      "enabled_notification_listeners"
    ) ?: return false
    val nombre = ComponentName(context, PagosService::class.java).flattenToString()
    val corto = ComponentName(context, PagosService::class.java).flattenToShortString()
    // Both the full and short flattened forms are compared because either form may appear in the
    // setting.
    return on.split(":").any { it == nombre || it == corto }
  }

  @PluginMethod
  fun estado(call: PluginCall) {
    val out = JSObject()
    out.put("permiso", tienePermiso())
    out.put("activo", prefs().getBoolean(CLAVE_ON, false))
    val set = JSArray()
    paquetesDe(context).forEach { set.put(it) }
    out.put("paquetes", set)
    // Reads without clearing, so checking the count never consumes captures.
    out.put("pendientes", leerYVaciar(context, vaciar = false).length())
    call.resolve(out)
  }

  /** Abre de una vez la pantalla de "acceso a las notificaciones" para que el
   *  usuario se lo dé a Nido. */
  @PluginMethod
  fun pedirPermiso(call: PluginCall) {
    val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    runCatching { context.startActivity(intent) }
      .onSuccess { call.resolve() }
      .onFailure { call.reject("no he podido abrir esos ajustes") }
  }

  @PluginMethod
  fun configurar(call: PluginCall) {
    // A missing array leaves the set empty, which also stores the flag as off below.
    val paquetes = call.getArray("paquetes")
    val lista = mutableSetOf<String>()
    if (paquetes != null) {
      for (i in 0 until paquetes.length()) {
        // Blank or whitespace-only entries are dropped, and the set collapses duplicates.
        val p = paquetes.optString(i, "").trim()
        if (p.isNotEmpty()) lista.add(p)
      }
    }
    // The requested flag defaults to true but is stored as false when the set is empty, e.g. ["
    // "] yields no packages and capture off.
    prefs().edit()
      .putStringSet(CLAVE_PAQUETES, lista)
      // solo queda activo si hay algún paquete que escuchar
      .putBoolean(CLAVE_ON, call.getBoolean("activo", true) == true && lista.isNotEmpty())
      .apply()

    val out = JSObject()
    // Reads back the stored flag so the caller sees the effective state, not the requested one.
    out.put("activo", prefs().getBoolean(CLAVE_ON, false))
    val set = JSArray()
    lista.forEach { set.put(it) }
    out.put("paquetes", set)
    call.resolve(out)
  }

  /** Guarda el pago que trae una intención nueva llegada con la app ya abierta. */
  override fun handleOnNewIntent(intent: Intent?) {
    super.handleOnNewIntent(intent)
    // An intent without the extra leaves pagoPendiente untouched.
    val cuando = intent?.getStringExtra(EXTRA_PAGO) ?: return
    synchronized(PagosPlugin) { pagoPendiente = cuando }
    // Removing the extra stops the same payment from being reported again if this intent is read
    // later.
    intent.removeExtra(EXTRA_PAGO)
  }

  /** ¿Me ha abierto un aviso? */
  @PluginMethod
  fun intencion(call: PluginCall) {
    // Taking and clearing together means each tap is reported at most once.
    var cuando = synchronized(PagosPlugin) { pagoPendiente.also { pagoPendiente = null } }
    if (cuando == null) { // si no, mira la intención con la que se abrió la actividad
      cuando = activity?.intent?.getStringExtra(EXTRA_PAGO)
      activity?.intent?.removeExtra(EXTRA_PAGO)
    }
    val out = JSObject()
    out.put("pago", cuando)
    call.resolve(out)
  }

  /** Lo que el servicio ha ido cazando desde la última vez. */
  @PluginMethod
  fun recoger(call: PluginCall) {
    // Clearing is the default, and passing vaciar false only peeks.
    val vaciar = call.getBoolean("vaciar", true) == true
    val lista = leerYVaciar(context, vaciar)
    val out = JSArray()
    for (i in 0 until lista.length()) out.put(lista.getJSONObject(i))
    val resultado = JSObject()
    resultado.put("capturas", out)
    call.resolve(resultado)
  }
}
