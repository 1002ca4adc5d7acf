/*
 * Exchanges the typed password for a proof, starts an export job, and keeps the resulting
 * ExportJob in job for saveExport to write out later. Failures set problem, and busy is cleared
 * whether the export started or failed.
 */
package app.momentum.spaces

import androidx.compose.runtime.MutableState

import app.momentum.account.AccountRightsClient
import app.momentum.account.CoreError
import app.momentum.account.ExportJob
import app.momentum.design.tr

internal suspend fun exportAccount(
    client: AccountRightsClient,
    social: SocialViewModel,
    password: MutableState<String>,
    job: MutableState<ExportJob?>,
    problem: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // A fresh proof from the password, then the export job.
        val proof = client.proof(password.value)
        val ready = client.startExport(proof)
        job.value = ready
        // The password is cleared only after the job is stored. On any failure it keeps its typed
        // value.
        password.value = ""
    } catch (e: Exception) {
        // Unlike deletion, there is no separate 503 message here. Every non-password error goes
        // through social.handle.
        problem.value =
            if (e is CoreError && e.unauthorized) {
                tr("That password isn't right.")
            } else {
                social.handle(e)
            }
    }
    busy.value = false
}
