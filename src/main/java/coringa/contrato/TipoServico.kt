package coringa.contrato

/** Tipo do serviço em plano de fundo; o padrão é DADOS. */
enum class TipoServico { DADOS, MIDIA, LOCALIZACAO, MICROFONE, ESPECIAL }
