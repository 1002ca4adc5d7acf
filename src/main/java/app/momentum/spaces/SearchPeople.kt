/*
 * Finds people matching a word, keeping at most six; cancellation is rethrown, other failures give
 * none.
 */
package app.momentum.spaces

import app.momentum.account.Person
import kotlin.coroutines.cancellation.CancellationException

suspend fun searchPeople(model: SocialViewModel, word: String): List<Person> =
    runCatching { model.client.people(word) }
        .onFailure { if (it is CancellationException) throw it }
        .getOrDefault(emptyList()).take(6)
