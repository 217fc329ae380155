package coringa.casca

import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import coringa.contrato.TipoServico
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job

/**
 * Os trabalhos de fundo dos módulos, que rodam dentro do [ServicoPrimeiroPlano].
 */
object Servico {

    /** Keyed "modulo:tarefa", as ServicoPrimeiroPlano registers and removes them. */
    val trabalhos = ConcurrentHashMap<String, Job>()

    fun iniciar(moduloId: String, tarefa: String, dados: Map<String, String>, titulo: String, texto: String, tipo: TipoServico) {
        val intent = Intent(Fundo.app, ServicoPrimeiroPlano::class.java)
            .setAction(ServicoPrimeiroPlano.ACAO_INICIAR)
            .putExtra("modulo", moduloId)
            .putExtra("tarefa", tarefa)
            .putExtra("titulo", titulo)
            .putExtra("texto", texto)
            .putExtra("tipo", tipo.name)
            .putExtra("dados", Bundle().apply { dados.forEach { (k, v) -> putString(k, v) } })
        ContextCompat.startForegroundService(Fundo.app, intent)
    }

    /** Cancela só os trabalhos deste módulo; o finally de cada um para o serviço quando não sobra nenhum. */
    fun parar(moduloId: String) {
        trabalhos.filterKeys { it.startsWith("$moduloId:") }.values.forEach { it.cancel() }
    }

    fun ativo(moduloId: String): Boolean =
        trabalhos.any { (chave, trabalho) -> chave.startsWith("$moduloId:") && trabalho.isActive }
}
