package coringa.casca

import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Conferência do que vem do servidor: o SHA-256 dos arquivos e a assinatura do manifesto
 * (ECDSA P-256 com SHA-256, com a chave pública do app).
 */
object Seguranca {

    /** Chave pública do app (X.509, Base64); a privada só assina manifestos. */
    private const val CHAVE_PUBLICA =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEhGoCSMCLLxEbs/BmdERSGZq383MFB2enT1D+KsYMSsal8xwHiTRG8eQbRPacJ9ug8ud2K2QwPgILcLwYF8b3nA=="

    /** Lowercase hex, as the manifest's hashes are lowercased before comparing. */
    fun sha256(arquivo: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        arquivo.inputStream().use { ins ->
            val b = ByteArray(32_768); var n: Int
            while (ins.read(b).also { n = it } >= 0) md.update(b, 0, n)
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** A assinatura vem em Base64 (manifesto.sig); qualquer falha conta como não confere. */
    fun assinaturaConfere(dados: ByteArray, assinatura: String): Boolean = runCatching {
        val chave = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(CHAVE_PUBLICA)))
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(chave)
            update(dados)
            verify(Base64.getDecoder().decode(assinatura.trim()))
        }
    }.getOrDefault(false)
}
