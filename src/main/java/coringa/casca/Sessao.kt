/*
 * Holds the open module's name; @Volatile makes writes visible to every thread.
 */
package coringa.casca

/** Qual módulo está aberto na tela. */
object Sessao {
    @Volatile var aberto: String? = null
}
