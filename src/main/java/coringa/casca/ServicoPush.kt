package coringa.casca

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import coringa.contrato.Modulo
import coringa.contrato.ReceptorPush
import coringa.contrato.ReceptorToken
import kotlinx.coroutines.launch

/**
 * Entrega o que chega pelo Firebase aos módulos: uma mensagem vai ao módulo da chave
 * "modulo" dos dados ([ReceptorPush]); um token novo, a cada módulo registrado ([ReceptorToken]).
 */
class ServicoPush : FirebaseMessagingService() {

    override fun onMessageReceived(mensagem: RemoteMessage) {
        val dados = mensagem.data
        val id = dados["modulo"] ?: return Registro.anotar("Push sem \"modulo\" nos dados: descartado")
        entregar(id) { (it as? ReceptorPush)?.aoReceberPush(FundoImpl(id), dados) }
    }

    override fun onNewToken(token: String) {
        Push.registrados().forEach { id -> entregar(id) { (it as? ReceptorToken)?.aoNovoToken(FundoImpl(id), token) } }
    }

    /** A resposta null quer dizer que o módulo não recebe isto. */
    private fun entregar(id: String, acao: suspend (Modulo) -> Unit?) {
        Fundo.escopo.launch {
            runCatching {
                val modulo = Modulos.moduloVivo(id)?.second ?: error("módulo indisponível")
                acao(modulo) ?: error("o módulo não recebe push")
            }.onFailure { Registro.anotar("[$id] push não entregue: ${it.message}") }
        }
    }
}
