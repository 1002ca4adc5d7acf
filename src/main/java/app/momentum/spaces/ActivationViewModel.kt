package app.momentum.spaces

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.AccountRepository
import app.momentum.account.ActivationCode
import app.momentum.account.ActivationLink
import app.momentum.account.CoreError
import app.momentum.account.MomentumIdRules
import app.momentum.account.PasswordRules
import app.momentum.design.tr
import kotlinx.coroutines.launch
import org.json.JSONException

/**
 * College account activation: the "code" step takes the Momentum ID and activation code (typed,
 * scanned or from a link), the "password" step sets the password and signs in.
 */
class ActivationViewModel : ViewModel() {
    var open by mutableStateOf(false)
        private set
    var step by mutableStateOf("code")
        private set
    var identifier by mutableStateOf("")
    var code by mutableStateOf("")
    var error by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false)
        private set

    /** Opens the flow, filled from [link] when there is one. */
    fun start(link: ActivationLink.Parsed? = null) {
        open = true
        step = "code"
        error = null
        identifier = link?.activeId.orEmpty()
        code = link?.code.orEmpty()
        if (link != null) next()
    }

    /** The password step goes back to the code step; the code step closes the flow. */
    fun back() {
        if (busy) return
        error = null
        if (step == "code") open = false else step = "code"
    }

    /** A scanned QR code holds an activation link. */
    fun scanned(text: String) {
        val link = ActivationLinks.parse(text.trim())
        if (link == null) {
            error = tr("That QR code isn't a Momentum activation code.")
            return
        }
        identifier = link.activeId
        code = link.code
        next()
    }

    /** Checks the ID and code, then goes on to the password step. */
    fun next() {
        error = when {
            !MomentumIdRules.isCurrent(identifier) -> tr("That doesn't look like a Momentum ID. It looks like VNW-1234-AB-5678.")
            !ActivationCode.valid(code) -> tr("Check the activation code: it has 12 letters and numbers.")
            else -> null
        }
        if (error == null) step = "password"
    }

    /** Activates and signs in; [cleared] empties the password field once it worked. */
    fun activate(repository: AccountRepository, password: String, cleared: () -> Unit) {
        if (busy) return
        PasswordRules.problem(password)?.let { error = tr(it); return }
        busy = true
        error = null
        viewModelScope.launch {
            try {
                repository.activate(identifier, code, password)
                cleared()
                open = false
                step = "code"
                code = ""
            } catch (e: CoreError) {
                error = e.message
            } catch (e: RuntimeException) {
                error = tr("The server sent an unexpected response.")
            } catch (e: JSONException) {
                error = tr("The server sent an unexpected response.")
            } finally {
                busy = false
            }
        }
    }
}
