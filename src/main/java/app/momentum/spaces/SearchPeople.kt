package app.momentum.spaces

import app.momentum.account.Person

/**
 * Any client failure yields an empty list; at most six people.
 */
suspend fun searchPeople(model: SocialViewModel, word: String): List<Person> =
    runCatching { model.client.people(word) }.getOrDefault(emptyList()).take(6)
