package com.pelsatia.caroke.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.pelsatia.caroke.CarokeApp
import com.pelsatia.caroke.R
import com.pelsatia.caroke.access.accessMessageRes
import com.pelsatia.caroke.catalog.AccessDeniedException
import com.pelsatia.caroke.catalog.CatalogException
import com.pelsatia.caroke.catalog.MirrorClient
import com.pelsatia.caroke.ui.ktv.KtvButton
import com.pelsatia.caroke.ui.ktv.LocalKtvDimens
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ---------------------------------------------------------------------------
// Identity section

// The identity as far as this section is concerned.
private sealed interface IdentityUi {
    data object Loading : IdentityUi
    data class Loaded(val me: MirrorClient.Me) : IdentityUi

    // The mirror refused this invite; the code picks the message.
    data class Denied(val code: String?) : IdentityUi

    // No identity came back, or the request failed with a catalog error.
    data class Failed(val message: String) : IdentityUi
}

@Composable
private fun IdentitySection(onChangeInvite: () -> Unit) {
    // Assumes the application class is CarokeApp. Any other class makes this cast throw.
    val access = (LocalContext.current.applicationContext as CarokeApp).access
    val config by access.config.collectAsState()
    val invite = config.invite
    var identity by remember { mutableStateOf<IdentityUi>(IdentityUi.Loading) }
    var confirmRemove by remember { mutableStateOf(false) }

    // Keyed on the whole config, so any change to it cancels an in-flight check and starts a new
    // one for the new settings.
    LaunchedEffect(config) {
        // Nothing to verify without an invite.
        invite ?: return@LaunchedEffect
        // The state outlives config changes, so this reset keeps the previous result from showing
        // while the new one loads.
        identity = IdentityUi.Loading
        // A denial is caught before the general catalog error, so it shows its code's own message.
        // A missing identity becomes Failed with an empty message.
        identity = try {
            // The request runs off the main thread, with a client built from the config this
            // effect was keyed on.
            val me = withContext(Dispatchers.IO) { MirrorClient(config).me() }
            if (me != null) IdentityUi.Loaded(me) else IdentityUi.Failed("")
        } catch (e: AccessDeniedException) {
            IdentityUi.Denied(e.code)
        } catch (e: CatalogException) {
            IdentityUi.Failed(e.message ?: "")
        }
    }

    // One modifier for every button here, so all buttons are five keys wide and as tall as a
    // settings tile.
    val buttonModifier = Modifier
        .width(LocalKtvDimens.current.key * 5f)
        .height(settingsTileHeight())

    SettingsCard(stringResource(R.string.settings_identity)) {
        if (invite == null) {
            SettingsLine(stringResource(R.string.identity_none))
            KtvButton(stringResource(R.string.identity_enter), null, onChangeInvite, buttonModifier)
            // Without an invite, no earlier identity result and no change or remove buttons are
            // shown, so only the enter button remains.
            return@SettingsCard
        }
        when (val ui = identity) {
            IdentityUi.Loading -> SettingsLine(stringResource(R.string.identity_loading))
            is IdentityUi.Loaded -> {
                SettingsLine(identitySummary(ui.me), emphasized = true)
                ui.me.expiresAt?.let { expiresAt ->
                    SettingsLine(stringResource(R.string.identity_expires, expiresAt))
                }
            }
            is IdentityUi.Denied -> SettingsLine(stringResource(accessMessageRes(ui.code)), error = true)
            is IdentityUi.Failed -> SettingsLine(
                stringResource(R.string.identity_unavailable, ui.message),
                error = true,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(LocalKtvDimens.current.gap * 0.5f)) {
            KtvButton(stringResource(R.string.identity_change), null, onChangeInvite, buttonModifier)
            // Removal goes only through the confirmation dialog below.
            KtvButton(stringResource(R.string.identity_remove), null, { confirmRemove = true }, buttonModifier)
        }
    }

    if (confirmRemove) {
        // Remembered inside the branch, so each opening of the dialog gets a new requester.
        val focus = remember { FocusRequester() }
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmRemove = false
                    access.remove()
                }) {
                    Text(stringResource(R.string.identity_remove))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmRemove = false },
                    modifier = Modifier.focusRequester(focus),
                ) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.identity_remove)) },
            text = {
                Text(
                    stringResource(
                        if (config.builtin.usable) R.string.identity_remove_builtin
                        else R.string.identity_remove_invite
                    )
                )
            },
        )
        // Start with focus on the dismiss button.
        LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    }
}
