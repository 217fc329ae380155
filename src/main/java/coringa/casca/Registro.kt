package coringa.casca

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * O registro do app: uma linha por acontecimento, com data e hora, no arquivo
 * registro.txt da pasta do app, e também no Logcat.
 */
object Registro {
    private lateinit var app: Context

    fun iniciar(contexto: Context) {
        app = contexto.applicationContext
    }

    /**
     * Synchronized because the service, coroutines and the crash handler all write here; a line
     * written before iniciar only reaches Logcat.
     */
    @Synchronized
    fun anotar(linha: String) {
        Log.i("Coringa", linha)
        runCatching {
            val hora = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            File(app.filesDir, "registro.txt").appendText("$hora $linha\n")
        }
    }
}
