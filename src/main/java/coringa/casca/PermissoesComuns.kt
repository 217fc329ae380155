package coringa.casca

/**
 * Permissões que a CASCA pode pedir para os módulos, com o título HUMANO de cada uma.
 */
object PermissoesComuns {

    /** Permissões aceitas = as chaves deste mapa. */
    val titulos: Map<String, String> = mapOf(
        "android.permission.POST_NOTIFICATIONS" to "Notificações",
        "android.permission.CAMERA" to "Câmera",
        "android.permission.RECORD_AUDIO" to "Microfone",
        "android.permission.ACCESS_FINE_LOCATION" to "Localização precisa",
        "android.permission.ACCESS_COARSE_LOCATION" to "Localização aproximada",
        "android.permission.ACCESS_BACKGROUND_LOCATION" to "Localização o tempo todo",
        "android.permission.READ_MEDIA_IMAGES" to "Fotos",
        "android.permission.READ_MEDIA_VIDEO" to "Vídeos",
        "android.permission.READ_MEDIA_AUDIO" to "Músicas e áudios",
        "android.permission.READ_EXTERNAL_STORAGE" to "Arquivos do aparelho",
        "android.permission.WRITE_EXTERNAL_STORAGE" to "Gravar arquivos no aparelho",
        "android.permission.BLUETOOTH_CONNECT" to "Bluetooth: conectar",
        "android.permission.BLUETOOTH_SCAN" to "Bluetooth: procurar aparelhos",
        "android.permission.BLUETOOTH_ADVERTISE" to "Bluetooth: ser encontrado",
        "android.permission.NEARBY_WIFI_DEVICES" to "Aparelhos Wi-Fi por perto",
        "android.permission.ACTIVITY_RECOGNITION" to "Atividade física",
    )

    /**
     * Uma entrada é válida só se a permissão está na lista E o motivo não está em branco.
     */
    fun valido(permissao: String, motivo: String?): Boolean =
        permissao in titulos && !motivo.isNullOrBlank()
}
