package coringa.casca

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** As regras de Modulos.atualizar: assinatura, série, SHA-256, histórico e limpeza. */
@RunWith(AndroidJUnit4::class)
class AtualizacaoTest {
    private fun jar(id: String, versao: Int) = File(app.filesDir, "coringa/modulos/$id/$versao.jar")

    @Test
    fun assinaturaForjadaESerieAntigaSaoRecusadasSemMudarNada() = ServidorTeste().use { s ->
        s.iniciar(5, s.modulo("agenda", 1))
        val manifesto = File(s.pasta, "manifesto.json")
        manifesto.writeText(manifesto.readText().replace("Módulo agenda", "Módulo forjado"))
        assertTrue(Modulos.atualizar() is Resultado.Falha)
        assertTrue(Modulos.disponiveis().isEmpty())
        assertFalse(jar("agenda", 1).exists())

        s.iniciar(5, s.modulo("agenda", 1))
        assertTrue(Modulos.atualizar() is Resultado.Ok)
        s.iniciar(4, s.modulo("agenda", 2))
        val r = Modulos.atualizar()
        assertTrue(r is Resultado.Falha)
        assertEquals("O servidor mandou uma versão mais antiga do que a que já tenho. Ignorei.", r.mensagem)
        assertEquals(5L, Modulos.serie())
        assertEquals(listOf(1), Modulos.disponiveis().map { it.versao })
        assertFalse(jar("agenda", 2).exists())
    }

    @Test
    fun arquivoQueNaoBateComOManifestoEDescartado() = ServidorTeste().use { s ->
        s.iniciar(1, s.modulo("agenda", 1))
        File(s.pasta, "agenda-1.jar").writeText("outro conteúdo")
        val r = Modulos.atualizar()
        assertTrue(r is Resultado.Ok && !r.houveMudanca)
        assertFalse(jar("agenda", 1).exists())
        assertTrue(Modulos.disponiveis().isEmpty())
        assertTrue(registro().contains("agenda@1: SHA-256 não bate"))
    }

    @Test
    fun guardaTresVersoesEApagaOModuloQueSaiuDoManifesto() = ServidorTeste().use { s ->
        for (v in 1..4) {
            s.iniciar(v.toLong(), s.modulo("agenda", v), s.modulo("relogio", 1))
            assertTrue(Modulos.atualizar() is Resultado.Ok)
        }
        assertEquals(listOf(false, true, true, true), (1..4).map { jar("agenda", it).exists() })
        s.iniciar(5, s.modulo("agenda", 4))
        val r = Modulos.atualizar()
        assertTrue(r is Resultado.Ok && r.houveMudanca)
        assertFalse(File(app.filesDir, "coringa/modulos/relogio").exists())
        assertEquals(listOf("agenda@4"), Modulos.disponiveis().map { it.chave })
    }
}
