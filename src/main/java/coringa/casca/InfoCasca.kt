package coringa.casca

/**
 * Dados da casca anunciados no manifesto: versão, nome, arquivo,
 * hash SHA-256 e a lista de novidades.
 */
data class InfoCasca(
    val versao: Int,
    val nome: String,
    val arquivo: String,
    val sha256: String,
    val novidades: List<String>
)
