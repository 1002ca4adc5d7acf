package app.momentum.account

/** Запись ленты объявлений */
data class UniNotice(
    val id: String,
    val classId: String?,
    val category: String,
    val title: String,
    val content: String,
    val created: Long,
)
