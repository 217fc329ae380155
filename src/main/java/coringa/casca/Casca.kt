package coringa.casca

import android.app.Application
import android.content.Context

/**
 * Application da casca: inicia os serviços e registra as quedas.
 */
class Casca : Application() {
    override fun onCreate() {
        super.onCreate()
        // Must run first: Fundo.app is lateinit and throws if read before iniciar.
        Fundo.iniciar(this)
        Registro.iniciar(this)
        Modulos.iniciar(this)
        Notificacoes.garantirCanaisDaCasca()

        // O Firebase só sobe se o usuário ligou os avisos.
        if (getSharedPreferences("coringa", Context.MODE_PRIVATE).getBoolean("push_ligado", false)) {
            Push.iniciarFirebase(this)
        }

        // Rede de segurança: tudo que cair passa por aqui ANTES de derrubar
        // o processo e vira uma linha no registro.
        val ultimo = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, erro ->
            runCatching {
                val suspeito = Sessao.aberto ?: "casca"
                Registro.anotar("QUEDA ($suspeito): $erro")
                Modulos.registrarQueda()
            }
            // Chaining to the saved handler keeps the normal crash behavior.
            ultimo?.uncaughtException(thread, erro)
        }
    }
}
