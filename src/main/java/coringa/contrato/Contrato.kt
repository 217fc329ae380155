package coringa.contrato

/** A VERSÃO do contrato entre a CASCA e os MÓDULOS. */
const val VERSAO_CONTRATO: Int = 2
