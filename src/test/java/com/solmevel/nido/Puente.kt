package com.solmevel.nido

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.ValueCallback
import android.webkit.WebView
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

// Ayudas de las pruebas: MainActivity con su puente de Capacitor bajo Robolectric, y los
// plugins llamados como los llama la web (un mensaje a androidBridge, la respuesta por la WebView).

/** Guarda todo el JavaScript que el puente manda a la WebView, no solo el último. */
@Implements(WebView::class)
class SombraWebView : ShadowWebView() {
    companion object { val guiones = java.util.Collections.synchronizedList(mutableListOf<String>()) }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        guiones.add(script)
        super.evaluateJavascript(script, callback)
    }
}

/** El host no tiene WebView de verdad: un controlador de service workers que no hace nada. */
@Implements(ServiceWorkerController::class)
class SombraServiceWorker {
    companion object {
        @Implementation @JvmStatic
        fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }
    }
}

class Puente(intent: Intent? = null) {
    val control: ActivityController<MainActivity>
    private var siguiente = 0

    init {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"; versionName = "140.0.0.0"
        })
        SombraWebView.guiones.clear()
        control = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    val actividad: MainActivity get() = control.get()

    /** Manda la llamada y devuelve su id; la respuesta se espera con [respuesta]. */
    fun enviar(plugin: String, metodo: String, opciones: JSONObject = JSONObject()): String {
        val id = "c${++siguiente}"
        val manejador = shadowOf(actividad.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        manejador.postMessage(JSONObject().put("callbackId", id).put("pluginId", plugin)
            .put("methodName", metodo).put("options", opciones).toString())
        return id
    }

    fun llamar(plugin: String, metodo: String, opciones: JSONObject = JSONObject()) =
        respuesta(enviar(plugin, metodo, opciones))

    /** Todas las respuestas que han llegado con ese id (los eventos llegan varias veces). */
    fun respuestas(id: String): List<JSONObject> {
        drenar()
        return SombraWebView.guiones.toList().mapNotNull { js ->
            js.substringAfter("window.Capacitor.fromNative(", "").removeSuffix(")").takeIf { it.isNotEmpty() }
                ?.let { JSONObject(it) }?.takeIf { it.optString("callbackId") == id }
        }
    }

    /** La respuesta a la llamada, esperando a los hilos de los plugins (acotado). */
    fun respuesta(id: String): JSONObject {
        repeat(300) {
            respuestas(id).firstOrNull()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("sin respuesta a $id")
    }

    /** El usuario contesta al diálogo de permisos que ha abierto un plugin; devuelve lo pedido. */
    fun contestaPermisos(concede: Boolean): List<String> {
        drenar()
        val pedido = shadowOf(actividad).lastRequestedPermission
        if (concede) shadowOf(actividad.application).grantPermissions(*pedido.requestedPermissions)
        actividad.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, IntArray(pedido.requestedPermissions.size) {
            if (concede) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
        return pedido.requestedPermissions.toList()
    }

    fun drenar() {
        ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() }.forEach { shadowOf(it).idle() }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
