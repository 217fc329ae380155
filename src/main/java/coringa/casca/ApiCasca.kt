package coringa.casca

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import coringa.contrato.Api
import coringa.contrato.ApiFundo
import java.io.File

/**
 * [Api] que um módulo UI recebe nesta casca. As bordas ligadas à tela
 * (activity, uriDeArquivo, voltar, abrirModulo, pedirPermissoes, lancar) vão
 * direto ao host; as demais delegam ao [FundoImpl]. As respostas devolvidas ao
 * módulo passam por [guarda] (um defeito no módulo fica no registro e não
 * derruba a casca).
 */
internal class ApiCasca(
    private val tela: MainActivity,
    moduloId: String,
    private val aoVoltar: () -> Unit,
    private val aoAbrirOutro: (String) -> Unit,
    private val fundo: FundoImpl = FundoImpl(moduloId),
) : Api, ApiFundo by fundo {

    override val activity: Activity get() = tela

    /**
     * Uri de conteúdo para um arquivo, pelo FileProvider da casca. A
     * autoridade tem que casar com a do `<provider>` do manifest.
     */
    override fun uriDeArquivo(arquivo: File): Uri =
        FileProvider.getUriForFile(tela, "fun.fortec.coringa.arquivos", arquivo)

    override fun pedirPermissoes(motivos: Map<String, String>, aoResponder: (Map<String, Boolean>) -> Unit) {
        // Já concedidas respondem na hora; as demais são pedidas à tela com a
        // explicação do módulo.
        //
        // Um pedido que não passa em [PermissoesComuns.valido] (sem motivo ou
        // permissão desconhecida) é respondido como `false` e anotado no
        // registro, sem chegar ao sistema.
        val resultados = HashMap<String, Boolean>()
        // LinkedHashMap keeps the module's order, so the screen asks for pending permissions in
        // the sequence they were listed.
        val pendentes = LinkedHashMap<String, String>()
        for ((nome, motivo) in motivos) {
            when {
                // Validity is checked first, so an unknown or unexplained name is never passed to
                // temPermissao or asked of the system.
                !PermissoesComuns.valido(nome, motivo) -> {
                    resultados[nome] = false
                    Registro.anotar("[${fundo.moduloId}] pedido recusado (sem motivo ou permissão desconhecida): $nome")
                }
                temPermissao(nome) -> resultados[nome] = true
                else -> pendentes[nome] = motivo
            }
        }
        // When nothing is pending, including an empty map, the module is answered synchronously,
        // before this call returns.
        if (pendentes.isEmpty()) {
            guarda("pedirPermissoes") { aoResponder(resultados) }
            return
        }
        // The screen's answers are merged with the refused and already-granted entries, so the
        // module gets them together in one map.
        tela.pedirPermissoesComExplicacao(pendentes) { r ->
            resultados.putAll(r)
            guarda("pedirPermissoes") { aoResponder(resultados) }
        }
    }

    override fun lancar(intent: Intent, aoResultado: (Int, Intent?) -> Unit) {
        tela.lancar(intent) { codigo, resultado -> guarda("lancar") { aoResultado(codigo, resultado) } }
    }

    override fun voltar() {
        aoVoltar()
    }

    override fun abrirModulo(id: String) {
        aoAbrirOutro(id)
    }

    // Anota o erro no registro, com o id do módulo, e segue.
    private fun guarda(onde: String, bloco: () -> Unit) {
        try {
            bloco()
        } catch (e: Throwable) {
            Registro.anotar("[${fundo.moduloId}] erro em $onde: $e")
        }
    }
}
