package coringa.contrato

/** A casca entrega o corpo cru. */
class RespostaHttp(val codigo: Int, val corpo: ByteArray) {
    /**
     * Only 2xx counts as ok; 3xx redirects are false too.
     */
    val ok: Boolean get() = codigo in 200..299
    fun texto(): String = String(corpo, Charsets.UTF_8)
}
