package coringa.contrato

/** Recebe os dados de um push que chegou para o módulo. */
interface ReceptorPush {
    /**
     * Runs with only the background ApiFundo, no screen.
     */
    suspend fun aoReceberPush(fundo: ApiFundo, dados: Map<String, String>)
}
