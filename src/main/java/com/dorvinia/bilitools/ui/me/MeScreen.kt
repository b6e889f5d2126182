/*
 * The Me tab: the signed-in account or the sign-in entry, History, Settings, and sign-out with
 * confirmation.
 */
package com.dorvinia.bilitools.ui.me

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dorvinia.bilitools.R
import com.dorvinia.bilitools.core.getAppContainer
import com.dorvinia.bilitools.data.Account
import com.dorvinia.bilitools.data.ProfileEggCopy
import com.dorvinia.bilitools.ui.UserIdentityLabel
import com.dorvinia.bilitools.ui.eggs.EggTapTooltip
import com.dorvinia.bilitools.ui.eggs.rememberEasterEggCopy
import kotlinx.coroutines.launch

/**
 * Shows the Me tab as a lazy list: a top row that is a loading indicator, a sign-in entry or the
 * account card, then content and manage sections with History and Settings rows, and a sign-out
 * button once an account is loaded. The session repository's login flow keys an effect that
 * reloads the account whenever it changes, and a failed load leaves the account null, so the
 * sign-in entry shows. Sign-out asks for confirmation in a dialog and runs in the composition's
 * coroutine scope. Fixed slot content comes from ComposableSingletonsMeScreen, which builds on the
 * small MeItem and MeSection helpers; the icon passes a null content description, so accessibility
 * services treat it as decorative.
 */
@Composable
internal fun MeItemIcon(iconRes: Int) = Icon(painterResource(iconRes), contentDescription = null)

@Composable
internal fun MeItemTitle(title: String) = Text(title, style = MaterialTheme.typography.titleMedium)

@Composable
internal fun MeSectionTitle(text: String) =
    Text(text, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))

/** The Me tab: the account or the way to sign in, then History and Settings, and signing out. */
@Composable
fun MeScreen(onOpenLogin: () -> Unit, onOpenHistory: () -> Unit, onOpenSettings: () -> Unit) {
    val container = LocalContext.current.getAppContainer()
    val loggedIn by container.sessionRepository.loggedIn.collectAsState()
    var account by remember { mutableStateOf<Account?>(null) }
    var loading by remember { mutableStateOf(false) }
    var confirmLogout by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Null until the easter-egg copy is available, in which case the account card gets no tap
    // lines.
    val profile = rememberEasterEggCopy()?.profile
    // Runs on first composition and again each time loggedIn changes, cancelling a load still in
    // progress.
    LaunchedEffect(loggedIn) {
        loading = true
        // Any exception from the repository becomes a null account, the same as being signed out.
        account = runCatching { container.accountRepository.account() }.getOrNull()
        loading = false
    }
    Scaffold(topBar = { TopAppBar(title = { Text(stringResource(R.string.me_title)) }) }) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            item {
                // Copied to a local because a delegated var cannot be smart-cast to non-null for
                // AccountCard.
                val current = account
                when {
                    loading -> ComposableSingletonsMeScreen.loadingBox()
                    current == null -> ListItem(
                        headlineContent = ComposableSingletonsMeScreen.loginEntryTitle,
                        supportingContent = ComposableSingletonsMeScreen.loginEntrySummary,
                        leadingContent = ComposableSingletonsMeScreen.infoIcon,
                        trailingContent = ComposableSingletonsMeScreen.loginEntryChevron,
                        modifier = Modifier.clickable(onClick = onOpenLogin),
                    )
                    else -> AccountCard(current, profile)
                }
            }
            item(content = ComposableSingletonsMeScreen.contentSectionSpacer)
            item(content = ComposableSingletonsMeScreen.contentSectionTitle)
            item {
                ListItem(
                    headlineContent = { MeItemTitle(stringResource(R.string.history_title)) },
                    trailingContent = ComposableSingletonsMeScreen.historyChevron,
                    modifier = Modifier.clickable(onClick = onOpenHistory),
                )
            }
            item(content = ComposableSingletonsMeScreen.manageSectionSpacer)
            item(content = ComposableSingletonsMeScreen.manageSectionTitle)
            item {
                ListItem(
                    headlineContent = { MeItemTitle(stringResource(R.string.settings_screen_title)) },
                    trailingContent = ComposableSingletonsMeScreen.settingsChevron,
                    modifier = Modifier.clickable(onClick = onOpenSettings),
                )
            }
            // Depends on the loaded account, not on loggedIn; during a reload the previous account
            // is kept, so the spinner shows at the top while this button stays.
            if (account != null) {
                item { TextButton(onClick = { confirmLogout = true }, modifier = Modifier.padding(16.dp), content = ComposableSingletonsMeScreen.logoutButtonText) }
            }
        }
    }
    // Drawn outside the Scaffold so it covers the whole screen; confirming closes it before logout
    // starts, and the account shown is not cleared here but only when the effect above runs again.
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            title = ComposableSingletonsMeScreen.logoutConfirmTitle,
            text = ComposableSingletonsMeScreen.logoutConfirmMessage,
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmLogout = false
                        scope.launch { container.accountRepository.logout() }
                    },
                    content = ComposableSingletonsMeScreen.logoutButtonText,
                )
            },
            dismissButton = { TextButton(onClick = { confirmLogout = false }, content = ComposableSingletonsMeScreen.cancelButtonText) },
        )
    }
}

/** The account: avatar and name, then level, coins and followers, each with its egg line on a tap. */
@Composable
private fun AccountCard(account: Account, profile: ProfileEggCopy?) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        UserIdentityLabel(name = account.name, avatarUrl = account.avatarUrl)
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Level 6 or above gives levelMax, 4 to 5 levelSenior, exactly 0 levelZero, and 1 to 3
            // or a negative value levelOther; without profile copy the line is null.
            val levelLine = profile?.let {
                when {
                    account.level >= 6 -> it.levelMax
                    account.level >= 4 -> it.levelSenior
                    account.level == 0 -> it.levelZero
                    else -> it.levelOther
                }
            }
            EggTapTooltip(levelLine) { Text(stringResource(R.string.me_level, account.level)) }
            EggTapTooltip(profile?.coins) { Text(stringResource(R.string.me_coins, account.coins)) }
            // Picks the entry with the largest threshold not above the follower count: with keys
            // 0, 100 and 1000 and 250 followers it takes key 100's line, and if every key is above
            // the count the line is null.
            EggTapTooltip(profile?.followers?.filterKeys { it <= account.followers }?.maxByOrNull { it.key }?.value) {
                Text(stringResource(R.string.me_followers, account.followers))
            }
        }
    }
}
