package coringa.casca

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Contexto do app e um escopo de longa vida da casca.
 */
object Fundo {
    lateinit var app: Context

    /**
     * SupervisorJob lets one failing coroutine end without cancelling the others in this scope.
     */
    val escopo = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun iniciar(contexto: Context) {
        // Keeps the application context, so no Activity is held by this object.
        app = contexto.applicationContext
    }

    /** Abre uma tela de configuração do sistema; se falhar, anota no registro. */
    fun abrirConfiguracao(intent: Intent) {
        // NEW_TASK is needed because the start comes from the application context, not an
        // Activity.
        runCatching { app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            .onFailure { Registro.anotar("Não abriu a configuração: $it") }
    }
}
