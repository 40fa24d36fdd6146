/*
 * Runs an invite-entry flow on a Compose screen: the user enters a code and optionally a server,
 * and the confirm button asks AccessManager to prepare an invite. It then verifies the invite in a
 * coroutine and, on success, switches to a welcome stage that saves the invite only when start is
 * pressed. Edits flow one way: InviteField reports text through callbacks into InviteScreen's
 * saveable code and server, which then feed prepare and verify. identitySummary turns the verified
 * Me record into the multi-line welcome text. InviteField is a two-mode card for d-pad input that
 * swaps a clickable Surface for a focused text field and hands focus back to the card on exit.
 */
package com.pelsatia.caroke.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.pelsatia.caroke.R
import com.pelsatia.caroke.access.AccessManager
import com.pelsatia.caroke.access.accessMessageRes
import com.pelsatia.caroke.catalog.AccessDeniedException
import com.pelsatia.caroke.catalog.CatalogException
import com.pelsatia.caroke.catalog.InviteCode
import com.pelsatia.caroke.catalog.InviteLink
import com.pelsatia.caroke.catalog.MirrorClient
import com.pelsatia.caroke.catalog.SavedInvite

import kotlinx.coroutines.launch

/**
 * Invite entry: type an invite code (and, where needed, the mirror server
 * URL), verified against the server before it is stored, then a welcome with
 * the role and today's usage.
 *
 * [onDone] runs after the user taps "start"; [onCancel], when non-null,
 * enables back navigation and a cancel button.
 */
@Composable
fun InviteScreen(access: AccessManager, link: InviteLink?, onDone: () -> Unit, onCancel: (() -> Unit)?) {
    // Collected as state so the screen recomposes when config changes, though editServer below
    // reads it only when its saved value is first created.
    val config by access.config.collectAsState()
    // Keyed on link, so a different link resets the code, while the same link keeps typed text
    // across recreation.
    var code by rememberSaveable(link) { mutableStateOf(link?.code ?: "") }
    // Falls back to access.defaultServer when there is no link or the link carries no server.
    var server by rememberSaveable(link) { mutableStateOf(link?.server ?: access.defaultServer) }
    // Server field renders collapsed (summary line + edit button) unless the
    // config requires a server and none is set yet.
    var editServer by rememberSaveable(link) { mutableStateOf(config.serverRequired && server.isBlank()) }
    // busy and error use plain remember, so unlike code and server they reset when the screen is
    // recreated; busy stops confirm from starting a second verify.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Welcome stage; while non-null the form is replaced by "start".
    var welcome by remember { mutableStateOf<Pair<SavedInvite, MirrorClient.Me>?>(null) }
    // Tied to this composition, so an in-flight verify is cancelled if the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Needed for getString inside click handlers and the coroutine, where the composable
    // stringResource cannot be called.
    val context = LocalContext.current

    // Focus anchors for the DPAD model (see FocusButton): the welcome "start"
    // button on the welcome stage, the invite-code field on the form stage.
    val startFocus = remember { FocusRequester() }
    val codeFocus = remember { FocusRequester() }
    // Attached only to the expanded server field; nothing on this screen requests it.
    val serverFocus = remember { FocusRequester() }

    // Back cancels only when a cancel action is provided.
    if (onCancel != null) BackHandler(onBack = onCancel)

    // The Box applies safe-drawing insets so content stays clear of system bars, cutouts and the
    // keyboard.
    Surface(Modifier.fillMaxSize()) {
        Box(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing),
            contentAlignment = Alignment.TopCenter,
        ) {
        // Width is capped at 560dp and centred by the Box; scrolling comes before padding so the
        // padding scrolls with the content.
        Column(
            modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth()
                .verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.invite_title), style = MaterialTheme.typography.headlineMedium)

            // Local copy so the delegated state can be smart-cast and destructured.
            val welcomed = welcome
            if (welcomed != null) {
                val (invite, me) = welcomed
                Text(stringResource(R.string.invite_welcome, me.name), style = MaterialTheme.typography.headlineSmall)
                Text(identitySummary(me), style = MaterialTheme.typography.bodyLarge)
                // The invite is saved only here, after verification, and before onDone so the
                // saved invite is in place when the caller continues.
                FocusButton(
                    stringResource(R.string.invite_start),
                    onClick = { access.save(invite); onDone() },
                    modifier = Modifier.focusRequester(startFocus),
                )
                // Runs once each time the welcome branch enters composition.
                LaunchedEffect(Unit) { requestStartFocus(startFocus) }
            } else {
                Text(stringResource(R.string.invite_hint), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)

                // formatInput is applied on every edit, and any edit clears the previous error.
                InviteField(
                    stringResource(R.string.invite_code_label), code, "XXXX-XXXX-XXXX-XXXX",
                    InviteCode::formatInput,
                    { code = it; error = null },
                    KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        keyboardType = KeyboardType.Ascii,
                        imeAction = ImeAction.Done,
                    ),
                    codeFocus, true,
                )
                if (editServer) {
                    // Whitespace is trimmed on every keystroke, so the stored server never has
                    // leading or trailing spaces.
                    InviteField(
                        stringResource(R.string.invite_server_label), server, "https://",
                        { it.trim() },
                        { server = it; error = null },
                        KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Done),
                        serverFocus,
                    )
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // A blank server shows the built-in wording instead of an empty summary.
                        Text(
                            if (server.isBlank()) stringResource(R.string.invite_server_builtin)
                            else stringResource(R.string.invite_server_summary, server),
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
                        )
                        // Once expanded, nothing on this screen collapses the server field again.
                        FocusButton(stringResource(R.string.invite_server_edit), onClick = { editServer = true })
                    }
                }

                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The label switches to verifying while busy; taps during that time are
                    // ignored instead of the button being disabled.
                    FocusButton(stringResource(if (busy) R.string.invite_verifying else R.string.invite_confirm),
                        onClick = {
                            if (!busy) {
                                // prepare runs synchronously; a null result means the current code
                                // and server cannot form an invite.
                                val invite = access.prepare(code, server)
                                if (invite == null) {
                                    // normalize decides which field is at fault: if the code does
                                    // not normalize, the code error is shown; if it does but
                                    // prepare still failed, the server is blamed and its field is
                                    // expanded for editing.
                                    error = if (InviteCode.normalize(code) == null) context.getString(R.string.invite_error_code)
                                    else context.getString(R.string.invite_error_server)
                                    if (InviteCode.normalize(code) != null) editServer = true
                                } else {
                                    // busy is set before launching so a second tap in the gap
                                    // before the coroutine starts is ignored.
                                    error = null; busy = true
                                    scope.launch {
                                        try {
                                            // welcome is assigned only when verify returns; every
                                            // caught failure leaves it null, so the form stays.
                                            welcome = invite to access.verify(invite)
                                        } catch (e: AccessDeniedException) {
                                            // accessMessageRes maps the denial code to a string
                                            // resource.
                                            error = context.getString(accessMessageRes(e.code))
                                        } catch (e: CatalogException) {
                                            // A null exception message becomes an empty string in
                                            // the formatted error.
                                            error = context.getString(R.string.invite_error_connect, e.message.orEmpty())
                                        } catch (e: IllegalArgumentException) {
                                            error = context.getString(R.string.invite_error_server)
                                        } finally {
                                            // Clears busy on success, on each caught failure and
                                            // on cancellation, so the button never stays stuck on
                                            // verifying.
                                            busy = false
                                        }
                                    }
                                }
                            }
                        })
                    // Shown only when the caller supplied a cancel action, matching the back
                    // handler above.
                    if (onCancel != null) FocusButton(stringResource(R.string.invite_cancel), onClick = { onCancel() })
                }

                // codeFocus is attached to the collapsed card, so this focuses the card without
                // opening the keyboard.
                LaunchedEffect(Unit) { requestCodeFocus(codeFocus) }
            }
        }
        }
    }
}

/** Identity summary under the welcome title: name and role, today's usage and restrictions. */
@Composable
fun identitySummary(me: MirrorClient.Me): String {
    // Known role names are localized; any other role string is shown as sent.
    val role = when (me.role) {
        "owner" -> stringResource(R.string.role_owner)
        "friend" -> stringResource(R.string.role_friend)
        else -> me.role
    }
    // Owners and a missing, zero or negative limit show the count alone; for example todayCount 3
    // with dailyLimit 10 uses the limit format with 3 and 10, while dailyLimit 0 shows just 3.
    val quota = when {
        me.isOwner || me.dailyLimit == null || me.dailyLimit <= 0 ->
            stringResource(R.string.identity_today, me.todayCount)
        else -> stringResource(R.string.identity_today_limit, me.todayCount, me.dailyLimit)
    }
    // Each optional line carries its own leading newline, so an absent line leaves no blank gap.
    val fetch = if (me.isOwner || me.allowFetch) "" else "\n" + stringResource(R.string.identity_library_only)
    val china = if (me.china) "\n" + stringResource(R.string.identity_china_direct) else ""
    // Lines appear in this order: name and role, usage, library-only note, then the
    // direct-connection note.
    return stringResource(R.string.identity_name_role, me.name, role) + "\n" + quota + fetch + china
}

/**
 * Text-input card for TV: the collapsed card is focusable but not editable;
 * clicking it swaps in a real OutlinedTextField, and finishing (Done, Enter,
 * back, or the keyboard closing) returns to the card and refocuses it.
 * Reaching the card by d-pad focus never opens the keyboard.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun InviteField(
    label: String,
    value: String,
    placeholder: String,
    transform: (String) -> String,
    onValueChange: (String) -> Unit,
    options: KeyboardOptions,
    requester: FocusRequester,
    monospace: Boolean = false,
) {
    // refocusField lives outside the mode branches so a request set while editing survives into
    // the collapsed branch.
    var editing by remember { mutableStateOf(false) }
    var refocusField by remember { mutableStateOf(false) }
    // Optional monospace face, used for the invite code.
    val fontFamily = if (monospace) FontFamily.Monospace else null

    // Keyboard exit: once the IME has been seen open, its closing ends editing.
    if (editing) {
        // State remembered in this branch is discarded on leaving edit mode, so each edit starts
        // fresh from the current value.
        val editRequester = remember { FocusRequester() }
        // TextFieldValue so the cursor starts at the end of the text.
        var textValue by remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
        var gained by remember { mutableStateOf(false) }
        var imeShown by remember { mutableStateOf(false) }
        // Read on every recomposition; the effect below restarts whenever visibility flips.
        val imeVisible = WindowInsets.isImeVisible
        // imeShown is needed because the keyboard is still closed when editing begins; without it,
        // the first run would end editing at once.
        LaunchedEffect(imeVisible) {
            if (imeVisible) {
                imeShown = true
            } else if (imeShown) {
                // IME rose and now closed -> exit editing (refocus the card).
                refocusField = true
                editing = false
            }
        }
        // Sets refocusField so the collapsed card requests focus when it reappears.
        fun finish() { refocusField = true; editing = false }
        // Composed after the screen's handler, so while editing, back closes the field instead of
        // cancelling the screen.
        BackHandler { finish() }
        OutlinedTextField(
            value = textValue,
            onValueChange = {
                // Normalise now; a changed value is written back with the
                // cursor at the end.
                val newText = transform(it.text)
                val newValue = if (newText == it.text) it else TextFieldValue(newText, TextRange(newText.length))
                textValue = newValue
                onValueChange(newText)
            },
            modifier = Modifier.fillMaxWidth()
                .focusRequester(editRequester)
                // Hardware Enter finishes editing on key-up; both Enter
                // events are consumed.
                .onPreviewKeyEvent {
                    // The preview handler sees keys before the field; returning true consumes both
                    // Enter down and up, and finishing only on up keeps the whole press inside
                    // edit mode.
                    val enter = it.key == Key.Enter || it.key == Key.NumPadEnter
                    if (enter && it.type == KeyEventType.KeyUp) finish()
                    enter
                }
                // Losing focus ends editing, but only after the field has
                // actually gained it.
                .onFocusChanged { if (it.isFocused) gained = true else if (gained) editing = false },
            textStyle = MaterialTheme.typography.bodyLarge.copy(fontFamily = fontFamily),
            label = { Text(label) },
            placeholder = { Text(placeholder) },
            keyboardOptions = options,
            keyboardActions = KeyboardActions(
                onDone = { finish() }, onGo = { finish() }, onNext = { finish() },
            ),
            singleLine = true,
        )
        // Focus the field on entering edit mode, which brings up the keyboard.
        LaunchedEffect(Unit) { editRequester.requestFocus() }
    } else {
        // Collapsed card: focusable and clickable; clicking enters edit mode.
        val interaction = remember { MutableInteractionSource() }
        // Drives the colour and border below, so the d-pad focus is visible on the card.
        val focused by interaction.collectIsFocusedAsState()
        val scheme = MaterialTheme.colorScheme
        // The clickable Surface is focusable; the caller's requester is attached here, so outside
        // focus requests land on the card, never the text field.
        Surface(
            modifier = Modifier.fillMaxWidth().focusRequester(requester),
            onClick = { editing = true },
            interactionSource = interaction,
            shape = RoundedCornerShape(8.dp),
            color = if (focused) scheme.primaryContainer else scheme.surfaceVariant,
            border = BorderStroke(if (focused) 3.dp else 1.dp, if (focused) scheme.primary else scheme.outline),
        ) {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
                Text(label, color = scheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                // An empty value shows the placeholder in the muted colour.
                Text(value.ifEmpty { placeholder },
                    color = if (value.isEmpty()) scheme.onSurfaceVariant else scheme.onSurface,
                    style = MaterialTheme.typography.titleMedium.copy(fontFamily = fontFamily))
            }
        }
        // Runs each time the card enters composition; refocusField is false on first display, so
        // only a return from editing triggers it.
        LaunchedEffect(Unit) {
            if (refocusField) {
                refocusField = false
                // runCatching absorbs a failure from requestFocus, such as when the requester is
                // not yet attached to a focusable node.
                runCatching { requester.requestFocus() }
            }
        }
    }
}
