/*
 * The sign-in screen's state and steps: QR codes polled until confirmed, password and SMS sign-in,
 * and the captcha and risk checks.
 */
package com.dorvinia.bilitools.ui.login

import android.graphics.Bitmap
import android.os.LocaleList
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorvinia.bilitools.R
import com.dorvinia.bilitools.core.AppContainer
import com.dorvinia.bilitools.core.AppLog
import com.dorvinia.bilitools.data.BiliApiException
import com.dorvinia.bilitools.data.CaptchaParams
import com.dorvinia.bilitools.data.EggCopyLanguage
import com.dorvinia.bilitools.data.QrPollStatus
import com.dorvinia.bilitools.data.model.QrLoginInfo
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * A single immutable snapshot, replaced through copy inside update. qrStatus pairs a string
 * resource with an optional extra line. countryId starts at 86 until another country is chosen,
 * and busy is set by work.
 */
internal data class LoginUiState(
    val tab: LoginTab = LoginTab.Qr,
    val qrBitmap: Bitmap? = null,
    val qrTile: QrTileState = QrTileState.Generating,
    val qrStatus: Pair<Int, String?> = R.string.login_status_generating to null,
    val countries: List<CountryOption> = emptyList(),
    val countryId: Int = 86,
    val smsCaptchaKey: String? = null,
    val pendingRisk: PendingRisk? = null,
    val riskCaptchaKey: String? = null,
    val busy: Boolean = false,
    val loggedIn: Boolean = false,
)

/**
 * Sign-in by QR code, password or SMS code. Password and SMS first ask for a captcha; a password
 * sign-in may need a phone check (the risk step), whose code is sent after its own captcha.
 */
internal class LoginViewModel(private val container: AppContainer) : ViewModel() {
    /** The mascot's line while a QR code waits to be scanned. */
    private val waitText = EggCopyLanguage.resolve(LocaleList.getDefault())?.let { container.easterEggRepository.copy(it).loginWait }
    /**
     * A getter, so the repository is read from the container on every use.
     */
    private val accounts get() = container.accountRepository
    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state.asStateFlow()
    /**
     * A buffered channel: send suspends only when the buffer is full, and receiveAsFlow gives each
     * event to a single collector.
     */
    private val _events = Channel<LoginEvent>(Channel.BUFFERED)
    val events = _events.receiveAsFlow()
    /**
     * The current QR generate-and-poll coroutine. It is replaced in refreshQr and cancelled in
     * signedIn.
     */
    private var qrJob: Job? = null
    /**
     * Which step asked for the captcha and with what token. askCaptcha sets it, and
     * onCaptchaPassed takes it once.
     */
    private var pendingCaptcha: PendingCaptcha? = null
    /**
     * The credentials and the phone number are kept from the request until the captcha passes.
     */
    private var password: Pair<String, String>? = null
    private var phone: String? = null

    init {
        // Countries are loaded once when the view model is created, sorted by id and labelled "+id
        // name". If loading fails, the failure is dropped and the list stays empty.
        viewModelScope.launch {
            runCatching { accounts.countries().sortedWith(CountryIdComparator()).map { CountryOption(it.id, "+${it.id} ${it.name}") } }
                .onSuccess { options -> _state.update { it.copy(countries = options) } }
        }
    }

    /**
     * Switching tabs does not stop QR polling.
     */
    fun selectTab(tab: LoginTab) = _state.update { it.copy(tab = tab) }

    /** The screen has left after signing in; a later visit starts over. */
    fun consumeLoggedIn() = _state.update { it.copy(loggedIn = false) }

    /**
     * Choosing a country leaves any earlier smsCaptchaKey in place.
     */
    fun selectCountry(id: Int) = _state.update { it.copy(countryId = id) }

    /** Makes a new QR code and polls it until it is confirmed or expires. */
    fun refreshQr() {
        // The previous job is cancelled before a new one is started.
        qrJob?.cancel()
        qrJob = viewModelScope.launch {
            _state.update { it.copy(qrTile = QrTileState.Generating, qrStatus = R.string.login_status_generating to null) }
            try {
                val info: QrLoginInfo = accounts.qrGenerate()
                val bitmap = refreshQrBitmap(info)
                _state.update { it.copy(qrBitmap = bitmap, qrTile = QrTileState.Ready, qrStatus = R.string.login_status_waiting to waitText) }
                while (true) {
                    // The delay comes first, so the first poll happens one interval after the code
                    // is shown.
                    delay(POLL_MILLIS)
                    // Waiting and Scanned keep the loop running; Expired and Confirmed end the
                    // coroutine through return@launch.
                    when (accounts.qrPoll(info.key)) {
                        QrPollStatus.Waiting -> Unit
                        QrPollStatus.Scanned -> _state.update { it.copy(qrTile = QrTileState.Confirming, qrStatus = R.string.login_status_scanned to null) }
                        QrPollStatus.Expired -> return@launch _state.update { it.copy(qrTile = QrTileState.NeedsRefresh, qrStatus = R.string.login_status_expired to null) }
                        QrPollStatus.Confirmed -> return@launch signedIn()
                    }
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown, so a cancelled poll from refreshQr, signedIn or the
                // view model being cleared ends quietly and is not reported as a failure.
                throw cancelled
            } catch (error: Exception) {
                // Any other error is reported, and the tile offers a refresh with the expired
                // text.
                fail(error)
                _state.update { it.copy(qrTile = QrTileState.NeedsRefresh, qrStatus = R.string.login_status_expired to null) }
            }
        }
    }

    fun passwordLogin(username: String, password: String) {
        // The actual sign-in happens in onCaptchaPassed once the captcha is passed.
        this.password = username to password
        askCaptcha(CaptchaPurpose.PasswordLogin)
    }

    fun sendSms(phone: String) {
        this.phone = phone
        askCaptcha(CaptchaPurpose.SmsSend)
    }

    fun smsLogin(code: String) = work {
        // Without an SMS key this returns without doing anything, though busy is still set and
        // then cleared.
        accounts.smsLogin(_state.value.countryId, phone.orEmpty(), code, _state.value.smsCaptchaKey ?: return@work)
        signedIn()
    }

    /** Starts the phone check: its code is sent once a captcha is passed. */
    fun startRisk() = askCaptcha(CaptchaPurpose.RiskSmsSend)

    fun cancelRisk() = _state.update { it.copy(pendingRisk = null, riskCaptchaKey = null) }

    fun verifyRisk(code: String) = work {
        // Returns without doing anything when there is no pending risk or no risk SMS key yet.
        val risk = _state.value.pendingRisk ?: return@work
        accounts.verifyRisk(risk.tmpCode, code, _state.value.riskCaptchaKey ?: return@work)
        signedIn()
    }

    /** The captcha was passed with [validate]; the step that asked for it goes on. */
    fun onCaptchaPassed(validate: String) {
        val captcha = pendingCaptcha ?: return
        // Cleared before the work starts, so a second call does nothing and each token is used
        // once.
        pendingCaptcha = null
        work {
            when (captcha.purpose) {
                CaptchaPurpose.PasswordLogin -> {
                    val (user, pass) = password ?: return@work
                    val result = accounts.passwordLogin(user, pass, captcha.token, validate)
                    val risk = result.risk
                    if (risk == null) {
                        signedIn()
                    } else {
                        _state.update {
                            // The phone input is locked only when the server supplied a phone
                            // number.
                            it.copy(pendingRisk = PendingRisk(risk.tmpCode, risk.requestId, risk.source, risk.phone, lockPhoneInput = risk.phone != null))
                        }
                    }
                }
                CaptchaPurpose.SmsSend -> {
                    // The returned key becomes smsCaptchaKey, which enables the SMS sign-in
                    // button.
                    val key = accounts.sendSms(_state.value.countryId, phone.orEmpty(), captcha.token, validate)
                    _state.update { it.copy(smsCaptchaKey = key) }
                    message(R.string.login_sms_sent)
                }
                CaptchaPurpose.RiskSmsSend -> {
                    val risk = _state.value.pendingRisk ?: return@work
                    val key = accounts.sendRiskSms(risk.tmpCode, captcha.token, validate)
                    _state.update { it.copy(riskCaptchaKey = key) }
                    message(R.string.login_sms_sent)
                }
            }
        }
    }

    /**
     * Runs in work, so the screen is busy while the captcha is fetched. The pending captcha is set
     * before the event is sent, so the dialog's confirm always finds it, and a newer request
     * replaces an older one.
     */
    private fun askCaptcha(purpose: CaptchaPurpose) = work {
        val params: CaptchaParams = accounts.captcha()
        pendingCaptcha = PendingCaptcha(purpose, params.token)
        _events.send(LoginEvent.ShowCaptcha(params))
    }

    /**
     * Stops QR polling, marks the screen signed in for LoginScreen's effect and closes any risk
     * dialog.
     */
    private suspend fun signedIn() {
        qrJob?.cancel()
        _state.update { it.copy(loggedIn = true, pendingRisk = null) }
        message(R.string.login_success)
    }

    /**
     * Every step runs in viewModelScope with busy set for its duration. The finally clears busy
     * whether the block succeeds, fails or is cancelled, and only non-cancellation errors are
     * reported.
     */
    private fun work(block: suspend () -> Unit) {
        viewModelScope.launch {
            _state.update { it.copy(busy = true) }
            try {
                block()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                fail(error)
            } finally {
                _state.update { it.copy(busy = false) }
            }
        }
    }

    private suspend fun fail(error: Exception) {
        AppLog.w("LoginViewModel", "[login] failed", error)
        // API errors show as "message (code)"; other errors show their message, or the class name
        // when the message is null.
        _events.send(LoginEvent.Message(if (error is BiliApiException) "${error.message} (${error.code})" else error.message ?: error.javaClass.simpleName))
    }

    /**
     * The string is resolved with the application context.
     */
    private suspend fun message(@StringRes id: Int) = _events.send(LoginEvent.Message(container.appContext.getString(id)))

    private companion object {
        // Time between QR polls: one second.
        const val POLL_MILLIS = 1_000L
    }
}
