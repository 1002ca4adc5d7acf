package app.momentum.account

/** Решение «как обновить». */
sealed interface UpdateDecision {

    /** Ничего нового нет. */
    data object UpToDate : UpdateDecision

    /** Обновляем ТЕМ ЖЕ МАГАЗИНОМ, где установлено. */
    data class FromStore(val source: InstallSource) : UpdateDecision

    /** Доступно обновление по предложению [offer]. */
    data class Available(val offer: UpdateOffer) : UpdateDecision
}
