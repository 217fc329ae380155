package coringa.casca

/** O resultado de uma verificação de atualizações; a tela inicial mostra a mensagem. */
sealed class Resultado(val mensagem: String) {
    class Ok(val houveMudanca: Boolean, mensagem: String) : Resultado(mensagem)
    class Falha(mensagem: String) : Resultado(mensagem)
}
