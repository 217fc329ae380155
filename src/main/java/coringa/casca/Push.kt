package coringa.casca

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout

/**
 * Push pelo Firebase Cloud Messaging. As configurações do projeto Firebase são do dono do
 * app (strings google_app_id, google_api_key, project_id, gcm_defaultSenderId); sem elas,
 * não há push.
 */
object Push {

    private val prefs get() = Fundo.app.getSharedPreferences("coringa", Context.MODE_PRIVATE)

    fun iniciarFirebase(ctx: Context) {
        if (FirebaseApp.getApps(ctx).isEmpty() && FirebaseApp.initializeApp(ctx) == null) {
            Registro.anotar("Firebase sem configuração neste app: push desligado")
        }
    }

    fun configurado(): Boolean =
        FirebaseApp.getApps(Fundo.app).isNotEmpty() || FirebaseOptions.fromResource(Fundo.app) != null

    /** Os módulos que pediram push; um token novo vai para cada um. */
    internal fun registrados(): Set<String> = prefs.getStringSet("push_modulos", emptySet()) ?: emptySet()

    /** Liga o push e devolve o token do aparelho, ou null se não conseguiu. */
    suspend fun registrar(moduloId: String): String? {
        prefs.edit().putBoolean("push_ligado", true).putStringSet("push_modulos", registrados() + moduloId).apply()
        iniciarFirebase(Fundo.app)
        return tentar { FirebaseMessaging.getInstance().token.await() }
            .onFailure { Registro.anotar("[$moduloId] push: não consegui o token ($it)") }
            .getOrNull()
    }

    /** Esquece o módulo; sem nenhum sobrando, desliga o push e apaga o token. */
    suspend fun cancelar(moduloId: String) {
        val resto = registrados() - moduloId
        prefs.edit().putStringSet("push_modulos", resto).putBoolean("push_ligado", resto.isNotEmpty()).apply()
        if (resto.isEmpty() && tentar { FirebaseMessaging.getInstance().deleteToken().await() }.isFailure) {
            Registro.anotar("Push: o token não foi apagado")
        }
    }

    suspend fun inscrever(topico: String): Boolean = tentar { FirebaseMessaging.getInstance().subscribeToTopic(topico).await() }.isSuccess

    suspend fun sair(topico: String): Boolean = tentar { FirebaseMessaging.getInstance().unsubscribeFromTopic(topico).await() }.isSuccess

    // Sem o Google Play services algumas tarefas nunca terminam: o prazo responde por elas.
    private const val ESPERA = 20_000L
    private suspend fun <T> tentar(bloco: suspend () -> T): Result<T> =
        runCatching { withTimeout(ESPERA) { bloco() } }
}
