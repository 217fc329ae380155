package coringa.contrato

import androidx.compose.runtime.Composable

/** Tudo que um módulo entrega ao sistema: o título e a tela. */
interface Modulo {
    val titulo: String

    /**
     * Gets the Api that also needs a screen in front.
     */
    @Composable
    fun Tela(api: Api)
}
