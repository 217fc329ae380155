package coringa.contrato

/** O trabalho de fundo de um módulo. A CASCA roda este código dentro do serviço dela. */
interface ExecutorTarefa {
    /**
     * nome and dados are those passed to iniciarServico().
     */
    suspend fun executar(fundo: ApiFundo, nome: String, dados: Map<String, String>)
}
