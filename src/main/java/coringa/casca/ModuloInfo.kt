/*
 * Holds a module's fields and builds one key from its id and version.
 */
package coringa.casca

/** Informação de um módulo. */
data class ModuloInfo(
    val id: String,
    val titulo: String,
    val versao: Int,
    val sha256: String,
    val classe: String,
    val arquivo: String,
    val minCasca: Int,
) {
    /**
     * For example, id "a" with version 3 gives "a@3".
     */
    val chave get() = "$id@$versao"
}
