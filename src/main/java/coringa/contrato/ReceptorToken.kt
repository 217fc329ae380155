package coringa.contrato

/** Recebe o token novo de push do aparelho. */
interface ReceptorToken {
    /**
     * Receives the same kind of token registrarPush() returns.
     */
    suspend fun aoNovoToken(fundo: ApiFundo, token: String)
}
