/*
 * The sign-in screen: the QR, password and SMS tabs, with the captcha and risk steps.
 */
package com.dorvinia.bilitools.ui.login

import android.widget.Toast
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonGroup
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dorvinia.bilitools.R
import com.dorvinia.bilitools.data.CaptchaParams

/**
 * Side length of QrStatusBadge's surface.
 */
internal val QrStatusBadgeSize = 56.dp

@Composable
internal fun QrStatusBadge(iconRes: Int) {
    // The icon is centred on a primaryContainer surface and has no content description, so the
    // badge adds nothing for accessibility services.
    Surface(shape = MaterialTheme.shapes.extraLarge, color = MaterialTheme.colorScheme.primaryContainer, modifier = Modifier.size(QrStatusBadgeSize)) {
        Box(contentAlignment = Alignment.Center) { Icon(painterResource(iconRes), contentDescription = null) }
    }
}

/** Sign-in by QR code, password or SMS; [onLoggedIn] runs once signed in. */
@Composable
internal fun LoginScreen(viewModel: LoginViewModel, onBack: () -> Unit, onLoggedIn: () -> Unit) {
    // collectAsState recomposes the screen on every update to the view model's state.
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    // The open captcha is held only in this composition, set from a ShowCaptcha event and cleared
    // when the dialog closes; it is not part of LoginUiState.
    var captcha by remember { mutableStateOf<CaptchaParams?>(null) }
    LaunchedEffect(viewModel) {
        // events comes from a Channel, so each event reaches a single collector once. Events sent
        // while nobody collects wait in the buffer. The effect is keyed on viewModel, so
        // collection restarts only when the view model changes.
        viewModel.events.collect { event ->
            when (event) {
                is LoginEvent.Message -> Toast.makeText(context, event.text, Toast.LENGTH_SHORT).show()
                is LoginEvent.ShowCaptcha -> captcha = event.params
            }
        }
    }
    // Asks for a QR code on first composition. refreshQr cancels any earlier poll first, so two
    // polls never run at once.
    LaunchedEffect(viewModel) { viewModel.refreshQr() }
    LaunchedEffect(state.loggedIn) {
        if (state.loggedIn) {
            // The flag is reset before navigating, so when the effect runs again with loggedIn
            // false it does nothing, and onLoggedIn runs once for each sign-in.
            viewModel.consumeLoggedIn()
            onLoggedIn()
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.login_title)) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(painterResource(R.drawable.ic_arrow_back_24), stringResource(R.string.settings_back)) } },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            // The selected tab is found by ordinal, which matches the Tab order because the row
            // iterates LoginTab.entries in declaration order.
            PrimaryTabRow(selectedTabIndex = state.tab.ordinal) {
                LoginTab.entries.forEach { tab ->
                    Tab(
                        selected = state.tab == tab,
                        onClick = { viewModel.selectTab(tab) },
                        text = {
                            Text(stringResource(when (tab) {
                                LoginTab.Qr -> R.string.login_tab_qr
                                LoginTab.Password -> R.string.login_tab_password
                                LoginTab.Sms -> R.string.login_tab_sms
                            }))
                        },
                    )
                }
            }
            Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // Only the current tab is in composition, so leaving a tab drops its text fields,
                // and anything typed there is gone on return.
                when (state.tab) {
                    LoginTab.Qr -> QrTab(state, viewModel)
                    LoginTab.Password -> PasswordTab(viewModel, state.busy)
                    LoginTab.Sms -> SmsTab(state, viewModel)
                }
            }
        }
    }
    // The message shows the first six characters of the challenge. Confirming hides the dialog and
    // then passes the fixed string "ok" as the validate value. Dismissing or cancelling only hides
    // it, and the view model keeps its pending captcha until a later request replaces it.
    captcha?.let { params ->
        AlertDialog(
            onDismissRequest = { captcha = null },
            title = { Text(stringResource(R.string.login_captcha_title)) },
            text = { Text(stringResource(R.string.login_captcha_message, params.challenge.take(6))) },
            confirmButton = { TextButton(onClick = { captcha = null; viewModel.onCaptchaPassed("ok") }) { Text(stringResource(R.string.login_captcha_verify)) } },
            dismissButton = { TextButton(onClick = { captcha = null }, content = ComposableSingletonsLoginScreen.cancelText) },
        )
    }
    // The risk dialog has two phases chosen by riskCaptchaKey: while it is null, the action button
    // calls startRisk to ask for a captcha before the code is sent; once it is set, a code field
    // and a verify button appear.
    state.pendingRisk?.let { risk ->
        val code = rememberTextFieldState()
        AlertDialog(
            onDismissRequest = viewModel::cancelRisk,
            icon = ComposableSingletonsLoginScreen.riskIcon,
            title = ComposableSingletonsLoginScreen.riskTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A null prefillPhone is formatted into the message as an empty string.
                    Text(stringResource(R.string.login_risk_message, risk.prefillPhone ?: ""))
                    if (state.riskCaptchaKey != null) OutlinedTextField(state = code, label = { Text(stringResource(R.string.login_sms_code)) })
                }
            },
            confirmButton = {
                if (state.riskCaptchaKey == null) {
                    TextButton(onClick = viewModel::startRisk, content = ComposableSingletonsLoginScreen.riskActionText)
                } else {
                    // The code field is read at click time.
                    TextButton(onClick = { viewModel.verifyRisk(code.text.toString()) }) { Text(stringResource(R.string.login_verify)) }
                }
            },
            dismissButton = { TextButton(onClick = viewModel::cancelRisk, content = ComposableSingletonsLoginScreen.cancelText) },
        )
    }
}

@Composable
private fun QrTab(state: LoginUiState, viewModel: LoginViewModel) {
    Box(contentAlignment = Alignment.Center, modifier = Modifier.size(240.dp)) {
        // Nothing is drawn until the first code is generated, and the last image stays while a new
        // one is being made.
        state.qrBitmap?.let { Image(it.asImageBitmap(), contentDescription = stringResource(R.string.login_qr_desc), modifier = Modifier.fillMaxSize()) }
        // The badge animates between qrTile values, and the status text below animates between the
        // (string resource, extra line) pairs in qrStatus.
        AnimatedContent(state.qrTile, label = "qrBadge", content = ComposableSingletonsLoginScreen.qrStatusBadge)
    }
    AnimatedContent(state.qrStatus, label = "qrStatus", content = ComposableSingletonsLoginScreen.qrStatusText)
    // refreshQr sets NeedsRefresh when a code expires or a request fails, so the refresh button
    // appears only then.
    if (state.qrTile == QrTileState.NeedsRefresh) OutlinedButton(onClick = viewModel::refreshQr, content = ComposableSingletonsLoginScreen.refreshButtonContent)
}

@Composable
private fun PasswordTab(viewModel: LoginViewModel, busy: Boolean) {
    val username = rememberTextFieldState()
    val password = rememberTextFieldState()
    OutlinedTextField(state = username, label = { Text(stringResource(R.string.login_username)) }, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(state = password, label = { Text(stringResource(R.string.login_password)) }, modifier = Modifier.fillMaxWidth())
    // Disabled while busy, which also covers fetching the captcha; both fields are read at click
    // time.
    Button(onClick = { viewModel.passwordLogin(username.text.toString(), password.text.toString()) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.login_action))
    }
}

@Composable
private fun SmsTab(state: LoginUiState, viewModel: LoginViewModel) {
    val phone = rememberTextFieldState()
    val code = rememberTextFieldState()
    // Each country is a button in the group, and the chosen one gets a check-mark prefix; the
    // overflow indicator is shown when not all buttons fit.
    ButtonGroup(overflowIndicator = ComposableSingletonsLoginScreen.overflowMenuIndicator) {
        state.countries.forEach { option ->
            clickableItem(onClick = { viewModel.selectCountry(option.id) }, label = if (option.id == state.countryId) "✓ ${option.label}" else option.label)
        }
    }
    OutlinedTextField(state = phone, label = { Text(stringResource(R.string.login_phone)) }, modifier = Modifier.fillMaxWidth())
    // The phone number is stored and then a captcha is requested; the code itself is sent only
    // after the captcha passes.
    OutlinedButton(onClick = { viewModel.sendSms(phone.text.toString()) }, enabled = !state.busy) { Text(stringResource(R.string.login_send_code)) }
    OutlinedTextField(state = code, label = { Text(stringResource(R.string.login_sms_code)) }, modifier = Modifier.fillMaxWidth())
    // Enabled only once smsCaptchaKey exists, which happens after a code was sent. The login uses
    // the phone number stored at send time, not the field's current text.
    Button(
        onClick = { viewModel.smsLogin(code.text.toString()) },
        enabled = !state.busy && state.smsCaptchaKey != null,
        modifier = Modifier.fillMaxWidth(),
    ) { Text(stringResource(R.string.login_action)) }
}
