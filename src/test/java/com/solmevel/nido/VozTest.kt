/*
 * Tests the "Voz" speech plugin through Puente under Robolectric. llamar returns the reply JSON
 * directly. enviar returns an id, and later replies to that id are read with respuestas or
 * respuesta. The first test has to keep its order: microphone permission first, then a fake
 * recognition service so disponible turns true, then listeners, then escuchar.
 * ShadowSpeechRecognizer callbacks then stand in for the speech engine, and the test reads what
 * each listener id received.
 */
package com.solmevel.nido

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class VozTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The "error" field holds JSON text of its own, so it is parsed a second time to reach
     * "message".
     */
    private fun error(r: JSONObject) = JSONObject(r.getString("error")).getString("message")

    @Test
    fun escucharMandaLosResultadosALaWeb() {
        val p = Puente()
        assertEquals("sin permiso de micrófono", error(p.llamar("Voz", "escuchar")))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertTrue(p.llamar("Voz", "pedirPermiso").getJSONObject("data").getBoolean("permiso"))
        // With the permission granted but no package answering
        // RecognitionService.SERVICE_INTERFACE, disponible still reports false.
        assertFalse(p.llamar("Voz", "disponible").getJSONObject("data").getBoolean("hay"))
        assertEquals("este móvil no tiene reconocimiento de voz", error(p.llamar("Voz", "escuchar")))

        val servicio = ComponentName("com.example.voz", "com.example.voz.Reconocedor")
        shadowOf(app.packageManager).addServiceIfNotPresent(servicio)
        // A package service with the recognition intent filter is what turns disponible to true on
        // the next call.
        shadowOf(app.packageManager).addIntentFilterForService(servicio, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        assertTrue(p.llamar("Voz", "disponible").getJSONObject("data").getBoolean("hay"))

        // Maps each event name to the id of its addListener call; every event later delivered to
        // that listener shows up as a reply to that id.
        val eventos = listOf("listo", "parcial", "final", "fallo").associateWith {
            p.enviar("Voz", "addListener", JSONObject().put("eventName", it))
        }
        assertTrue(p.llamar("Voz", "escuchar", JSONObject().put("idioma", "ca-ES")).getBoolean("success"))
        // Fetched after escuchar because the recognizer in use is the latest one created;
        // lastRecognizerIntent shows that "idioma" became EXTRA_LANGUAGE.
        val rec = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals("ca-ES", rec.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        fun frase(t: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(t)) }
        rec.triggerOnReadyForSpeech(Bundle())
        rec.triggerOnPartialResults(frase("compra"))
        rec.triggerOnResults(frase("compra pan"))
        // Gives the data of the last event delivered to listener e, or null if none arrived yet.
        fun ultimo(e: String) = p.respuestas(eventos.getValue(e)).lastOrNull()?.getJSONObject("data")
        assertTrue(ultimo("listo") != null)
        assertEquals("compra", ultimo("parcial")!!.getString("texto"))
        assertEquals("compra pan", ultimo("final")!!.getString("texto"))

        // Un error mientras escucha se cuenta; después de parar, no.
        p.llamar("Voz", "escuchar")
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertEquals("no te he entendido", ultimo("fallo")!!.getString("motivo"))
        p.llamar("Voz", "escuchar")
        val otro = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        p.llamar("Voz", "parar")
        // This error comes after parar, so the count stays at the single failure from the
        // ERROR_NO_MATCH above.
        otro.triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        assertEquals(1, p.respuestas(eventos.getValue("fallo")).size)
    }

    @Test
    fun pedirPermisoPreguntaAlUsuario() {
        val p = Puente()
        val id = p.enviar("Voz", "pedirPermiso")
        // The reply to id only exists after contestaPermisos answers the pending request, which
        // returns the permissions that were asked for.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), p.contestaPermisos(true))
        assertTrue(p.respuesta(id).getJSONObject("data").getBoolean("permiso"))
    }
}
