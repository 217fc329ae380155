/*
 * Holds a manifest's series number, initial value, module list and optional shell info.
 */
package coringa.casca

class Manifesto(
    val serie: Long,
    val inicial: String,
    val modulos: List<ModuloInfo>,
    val casca: InfoCasca? = null
)
