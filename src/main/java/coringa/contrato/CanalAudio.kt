package coringa.contrato

/** De qual stream sai o som. Cada um tem seu volume. */
enum class CanalAudio { ALARME, MUSICA, TOQUE, NOTIFICACAO }
