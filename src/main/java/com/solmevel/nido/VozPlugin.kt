/*
 * Exposes the phone's speech recognizer to the web layer as a Capacitor plugin named "Voz".
 * disponible and pedirPermiso report whether recognition exists and whether the microphone is
 * granted; escuchar builds a fresh SpeechRecognizer on the UI thread and resolves as soon as
 * listening starts. Text then flows through the oyente listener as "listo", "parcial", "final" and
 * "fallo" events. The escuchando flag, shared by escuchar, cerrar and oyente, decides whether an
 * error is still reported; parar and handleOnDestroy release the recognizer through cerrar.
 */
package com.solmevel.nido

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

/**
 * Dictado por voz con el reconocedor del móvil. Va avisando de los resultados
 * parciales según llegan y al final del texto completo.
 */
@CapacitorPlugin(
    name = "Voz",
    permissions = [
        Permission(alias = VozPlugin.MICRO, strings = [Manifest.permission.RECORD_AUDIO])
    ]
)
class VozPlugin : Plugin() {

    companion object {
        const val MICRO = "microfono"
    }

    private var rec: SpeechRecognizer? = null
    /**
     * True from the start of listening until a final result, an error or cerrar.
     */
    private var escuchando = false

    @PluginMethod
    fun disponible(call: PluginCall) {
        val res = JSObject()
        // The availability check is wrapped so any exception reads as not available.
        res.put("hay", runCatching { SpeechRecognizer.isRecognitionAvailable(context) }.getOrDefault(false))
        res.put("permiso", getPermissionState(MICRO) == PermissionState.GRANTED)
        call.resolve(res)
    }

    @PluginMethod
    fun pedirPermiso(call: PluginCall) {
        if (getPermissionState(MICRO) == PermissionState.GRANTED) {
            trasPermiso(call)
        } else {
            // The string must match the name of the @PermissionCallback method; after the dialog
            // Capacitor calls trasPermiso with the same call.
            requestPermissionForAlias(MICRO, call, "trasPermiso")
        }
    }

    @PermissionCallback
    private fun trasPermiso(call: PluginCall) {
        val res = JSObject()
        res.put("permiso", getPermissionState(MICRO) == PermissionState.GRANTED)
        call.resolve(res)
    }

    @PluginMethod
    fun escuchar(call: PluginCall) {
        if (getPermissionState(MICRO) != PermissionState.GRANTED) {
            call.reject("sin permiso de micrófono")
            return
        }
        if (!runCatching { SpeechRecognizer.isRecognitionAvailable(context) }.getOrDefault(false)) {
            call.reject("este móvil no tiene reconocimiento de voz")
            return
        }
        val idioma = call.getString("idioma") ?: "es-ES"
        // SpeechRecognizer must be created and driven on the main thread, so all of this runs
        // there.
        activity.runOnUiThread {
            // Any previous recognizer is stopped and destroyed first, so only one is alive at a
            // time.
            cerrar()
            rec = SpeechRecognizer.createSpeechRecognizer(context).apply {
                setRecognitionListener(oyente)
            }
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, idioma)
                // Partial results are what feed onPartialResults and the "parcial" events.
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                putExtra("calling_package", context.packageName)
            }
            // Set before starting so that an error reported by the listener for this session
            // counts as live.
            escuchando = true
            runCatching { rec?.startListening(intent) }
                .onSuccess { call.resolve() }
                .onFailure {
                    escuchando = false
                    call.reject(it.message ?: "no he podido escuchar")
                }
        }
    }

    @PluginMethod
    fun parar(call: PluginCall) {
        activity.runOnUiThread {
            cerrar()
            call.resolve()
        }
    }

    private fun cerrar() {
        escuchando = false
        rec?.let {
            // Each step is wrapped separately, so a failing stopListening still lets destroy run.
            runCatching { it.stopListening() }
            runCatching { it.destroy() }
        }
        rec = null
    }

    private fun avisar(evento: String, campo: String, valor: String) {
        val d = JSObject()
        d.put(campo, valor)
        notifyListeners(evento, d)
    }

    /**
     * Codes not listed here fall through to the generic text.
     */
    private fun textoDelError(code: Int) = when (code) {
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT, SpeechRecognizer.ERROR_NETWORK -> "el reconocimiento necesita red"
        SpeechRecognizer.ERROR_AUDIO -> "no he podido usar el micrófono"
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "no he oído nada"
        SpeechRecognizer.ERROR_NO_MATCH -> "no te he entendido"
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "el micrófono está ocupado"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "falta el permiso de micrófono"
        else -> "no ha salido"
    }

    override fun handleOnDestroy() {
        super.handleOnDestroy()
        cerrar()
    }

    /**
     * One listener instance serves every recognizer that escuchar creates.
     */
    private val oyente = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {
            notifyListeners("listo", JSObject())
        }

        override fun onPartialResults(datos: Bundle?) {
            val p = datos?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull() ?: return
            if (p.isNotBlank()) avisar("parcial", "texto", p)
        }

        override fun onResults(datos: Bundle?) {
            val frases = datos?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            // With no results a "final" event is still sent, carrying empty text.
            val texto = frases?.firstOrNull() ?: ""
            escuchando = false
            avisar("final", "texto", texto)
        }

        override fun onError(error: Int) {
            // Errors arriving after a final result or after cerrar find escuchando false and are
            // not forwarded.
            val vivo = escuchando
            escuchando = false
            if (vivo) avisar("fallo", "motivo", textoDelError(error))
        }

        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rms: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(type: Int, params: Bundle?) {}
    }
}
