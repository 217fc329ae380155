package coringa.contrato

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File

/**
 * O que o PRODUTO entrega ao módulo. Recebe a [ApiFundo] (casca) e acrescenta o que precisa
 * de uma tela na frente: lançar outros apps, abrir outro módulo, abrir arquivos,
 * pedir permissões e voltar.
 */
interface Api : ApiFundo {

    /** A activity atual. */
    val activity: Activity

    /** O mesmo que o botão Voltar do sistema. */
    fun voltar()

    /**
     * Lança uma activity. O resultado chega pelo callback, com o código e os dados que ela
     * devolveu.
     */
    fun lancar(intent: Intent, aoResultado: (codigo: Int, dados: Intent?) -> Unit)

    /** Converte um arquivo do app num Uri para outros apps verem. */
    fun uriDeArquivo(arquivo: File): Uri

    /** Abre OUTRO módulo pelo id. */
    fun abrirModulo(id: String)

    /** Pede permissões; a resposta chega no callback, dizendo o que foi concedido. */
    fun pedirPermissoes(motivos: Map<String, String>, aoResponder: (Map<String, Boolean>) -> Unit)
}
