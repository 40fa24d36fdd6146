/*
 * Renders a TV search panel made of a video slot, a search field, mode buttons and an on-screen
 * keyboard whose keys rebuild the query through SearchKeyboard.apply. KeyboardColumn owns the
 * shared state: the keyboard mode, whether system input is active, and a counter of Switch-key
 * presses. It passes that state to KtvKeyboard and SystemInput through lambdas. There are two
 * layouts: a stacked one with a fixed key height scaled by STACKED_KEY_HEIGHT, and a full one that
 * derives key height from the available height. System input swaps the read-only field for a
 * BasicTextField that reports each edit and calls onFinish when the IME hides, focus is lost, or
 * Back, Enter or an IME action is pressed; afterwards, focus goes back to the matching button one
 * frame later.
 */
package com.pelsatia.caroke.ui.ktv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.pelsatia.caroke.R

// 堆疊版面中，搜尋列、模式鍵與鍵盤按鍵的高度相對於 key 的比例
private const val STACKED_KEY_HEIGHT = 0.85f

/** 內建鍵盤：按 [SearchKeyboard.rows] 排列，每鍵寬為 key、高為 [keyHeight]。 */
@Composable
internal fun KtvKeyboard(
    mode: KeyboardMode,
    onKey: (KeyboardKey) -> Unit,
    modifier: Modifier = Modifier,
    keyHeight: Dp = LocalKtvDimens.current.key,
    firstKeyFocusRequester: FocusRequester? = null,
    switchKeyFocusRequester: FocusRequester? = null,
) {
    val d = LocalKtvDimens.current
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(d.keyGap),
    ) {
        // Rows come from SearchKeyboard.rows(mode), so a mode change recomposes the whole grid
        // with a different key set; both rows and keys are spaced by keyGap.
        SearchKeyboard.rows(mode).forEachIndexed { rowIdx, row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(d.keyGap),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEachIndexed { keyIdx, k ->
                    val keyMod = when {
                        // The `when` takes the first match, so if the first key of the first row
                        // were Switch, it would get the caller's requester rather than the switch
                        // requester.
                        rowIdx == 0 && keyIdx == 0 && firstKeyFocusRequester != null ->
                            Modifier.focusRequester(firstKeyFocusRequester)
                        // Every key equal to Switch gets this requester; KeyboardColumn uses it to
                        // put focus back on the key after a mode toggle.
                        k == KeyboardKey.Switch && switchKeyFocusRequester != null ->
                            Modifier.focusRequester(switchKeyFocusRequester)
                        else -> Modifier
                    }
                    // Every key has the same size, key width by keyHeight, and a click hands the
                    // key object itself to onKey.
                    KtvBlock(onClick = { onKey(k) }, modifier = keyMod.size(d.key, keyHeight)) {
                        when (k) {
                            is KeyboardKey.Letter -> Text(k.char.toString(), style = titleStyle())
                            KeyboardKey.Space -> KeyLabel(stringResource(R.string.ktv_key_space))
                            // The Switch label names the mode it switches to: the ABC label while
                            // in ZHUYIN, otherwise the Zhuyin label, drawn in the primary colour.
                            KeyboardKey.Switch -> KeyLabel(
                                stringResource(if (mode == KeyboardMode.ZHUYIN) R.string.ktv_mode_abc else R.string.ktv_mode_zhuyin),
                                color = MaterialTheme.colorScheme.primary,
                            )
                            KeyboardKey.Delete -> KeyLabel(stringResource(R.string.ktv_key_delete))
                            KeyboardKey.Clear -> KeyLabel(stringResource(R.string.ktv_key_clear))
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun KeyLabel(label: String, color: Color = Color.Unspecified) {
    // Labels are limited to one line so long words cannot grow a key's height.
    Text(label, color = color, maxLines = 1, style = keyLabelStyle())
}

/**
 * Key labels use 85% of the button font size, so a 20sp button font gives 17sp labels.
 */
@Composable
private fun keyLabelStyle(): TextStyle =
    buttonStyle().copy(fontSize = LocalKtvDimens.current.button * 0.85f)

/**
 * 搜尋欄：影片、搜尋列、模式鍵與內建鍵盤。
 * 切到系統輸入時，搜尋列換成 [SystemInput]，結束後退回內建鍵盤。
 */
@Composable
fun KeyboardColumn(
    query: String,
    hint: String,
    abcHint: String,
    onQueryChange: (String) -> Unit,
    video: @Composable (Modifier) -> Unit,
    modifier: Modifier = Modifier,
    firstKeyFocusRequester: FocusRequester? = null,
) {
    val d = LocalKtvDimens.current
    // This requester is attached to the System mode button and receives focus once system input
    // ends.
    val systemFocus = remember { FocusRequester() }
    val switchFocus = remember { FocusRequester() }
    // Plain remember, unlike mode below, so system input is not restored after a configuration
    // change while the chosen mode is.
    var systemInput by remember { mutableStateOf(false) }
    // Read on every composition; it is the initial saved mode and also decides the order of the
    // mode buttons.
    val defaultMode = KeyboardMode.default()
    var mode by rememberSaveable { mutableStateOf(defaultMode) }
    // 以鍵盤上的切換鍵換模式的次數，用來把焦點還給切換鍵
    var switchedByKey by remember { mutableIntStateOf(0) }

    // 搜尋列：系統輸入時由 SystemInput 接管，否則唯讀顯示
    val field: @Composable (Modifier) -> Unit = { fieldModifier ->
        if (systemInput) {
            SystemInput(
                query = query,
                onQueryChange = onQueryChange,
                modifier = fieldModifier,
                onFinish = { systemInput = false },
            )
        } else {
            // With an empty query, the hint shown follows the current mode.
            val shownHint = if (mode == KeyboardMode.ZHUYIN) hint else abcHint
            KtvBlock(onClick = null, modifier = fieldModifier) {
                KeyboardFieldContent(query, shownHint)
            }
        }
    }

    // The stacked layout is narrower, so mode buttons get 4dp horizontal padding instead of 12dp.
    val modePadding = (if (d.stacked) 4 else 12).dp

    // 「注音 / ABC / 系統」模式鍵
    val modes: @Composable (Modifier) -> Unit = { button ->
        KeyboardMode.ordered(defaultMode).forEach { m ->
            KtvButton(
                stringResource(if (m == KeyboardMode.ZHUYIN) R.string.ktv_mode_zhuyin else R.string.ktv_mode_abc),
                null,
                onClick = { mode = m },
                modifier = button,
                tone = if (mode == m) BlockTone.SELECTED else BlockTone.NORMAL,
                horizontalPadding = modePadding,
            )
        }
        KtvButton(
            stringResource(R.string.ktv_mode_system),
            null,
            onClick = { systemInput = true },
            modifier = button.focusRequester(systemFocus),
            horizontalPadding = modePadding,
        )
    }

    // Takes the key height as a parameter so each layout can pass its own computed height.
    val keyboard: @Composable (Dp) -> Unit = { keyHeight ->
        KtvKeyboard(
            mode = mode,
            onKey = { key ->
                if (key == KeyboardKey.Switch) {
                    // Switch only changes local state and never calls onQueryChange; the counter
                    // bump restarts the focus-restoring effect below.
                    mode = mode.toggled()
                    // Counts mode switches made from the keyboard.
                    switchedByKey += 1
                } else {
                    // Each key yields a whole new string built from the current query; Delete
                    // removes one code point, so a surrogate pair goes whole.
                    onQueryChange(SearchKeyboard.apply(query, key))
                }
            },
            keyHeight = keyHeight,
            firstKeyFocusRequester = firstKeyFocusRequester,
            switchKeyFocusRequester = switchFocus,
        )
    }

    // Stacked layout: video on the left, then a fixed-width column holding the field, the mode
    // buttons and the keyboard.
    if (d.stacked) {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(d.gap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The video takes whatever width is left beside the keyboardColumn width and keeps a
            // 16:9 shape.
            video(Modifier.weight(1f).aspectRatio(16f / 9f))
            Column(
                modifier = Modifier.width(d.keyboardColumn),
                verticalArrangement = Arrangement.spacedBy(d.keyGap),
            ) {
                // For example, d.key = 60dp gives 51dp for the field row and for every keyboard
                // row.
                val keyHeight = d.key * STACKED_KEY_HEIGHT
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(d.keyGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The same modifier is applied to each mode button, so the field weighs 2.2
                    // against each button's weight of 1.
                    field(Modifier.weight(2.2f).height(keyHeight))
                    modes(Modifier.weight(1f).height(keyHeight))
                }
                keyboard(keyHeight)
            }
        }
    } else {
        // BoxWithConstraints exposes maxHeight so key height can follow the space the parent
        // gives.
        BoxWithConstraints(modifier = modifier.fillMaxSize()) {
            // 高度有限時依可用高度算出每列鍵高
            val keyHeight = if (maxHeight == Dp.Infinity) {
                // With unbounded height, such as inside a vertical scroll, it falls back to the
                // nominal key size.
                d.key
            } else {
                // SearchKeyboard.rowHeight works on raw dp floats, and its result is converted
                // back to Dp.
                SearchKeyboard.rowHeight(maxHeight.value, d.key.value, d.keyGap.value).dp
            }
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(d.keyGap),
            ) {
                // The video spans two key rows plus the gap between them, matching the field row
                // and mode row beside it; keyHeight 50dp and keyGap 8dp give 108dp.
                val videoHeight = 2 * keyHeight + d.keyGap
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(d.keyGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Width comes from the 16:9 ratio: with a height of 108dp, 16 × 108 / 9 =
                    // 192dp.
                    video(Modifier.size(16f * videoHeight / 9f, videoHeight))
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(d.keyGap),
                    ) {
                        field(Modifier.fillMaxWidth().height(keyHeight))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(d.keyGap),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Each mode button gets weight 1, so the buttons split the row evenly.
                            modes(Modifier.weight(1f).height(keyHeight))
                        }
                    }
                }
                keyboard(keyHeight)
            }
        }
    }

    // 用切換鍵換模式後，等一幀讓新鍵盤組合完成，再把焦點還給切換鍵
    LaunchedEffect(switchedByKey) {
        // Skips the first composition, where the counter is still 0 and no switch has happened.
        if (switchedByKey <= 0) return@LaunchedEffect
        // Waiting one frame lets the keyboard for the new mode compose and attach switchFocus to
        // its Switch key.
        withFrameNanos { }
        // runCatching drops the failure that requestFocus raises when no node is attached to the
        // requester.
        runCatching { switchFocus.requestFocus() }
    }

    // Ensures the effect below only restores focus after system input was really opened, not on
    // the first composition.
    var wasSystem by remember { mutableStateOf(false) }
    // 從系統輸入退回時，等一幀後把焦點還給「系統」鍵
    LaunchedEffect(systemInput) {
        if (systemInput) {
            // Set while system input is open, so the later change back to false is recognised as a
            // return.
            wasSystem = true
            return@LaunchedEffect
        }
        if (!wasSystem) return@LaunchedEffect
        withFrameNanos { }
        // Focus goes to the System button one frame after the read-only field is composed again.
        runCatching { systemFocus.requestFocus() }
    }
}

/**
 * 系統輸入框：用系統輸入法打字，每次變更即回報 [onQueryChange]。
 * 輸入法收起、失去焦點、返回鍵或輸入法動作鍵都會呼叫 [onFinish]。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SystemInput(
    query: String,
    onQueryChange: (String) -> Unit,
    modifier: Modifier,
    onFinish: () -> Unit,
) {
    val focus = remember { FocusRequester() }
    // Keyed on onFinish, so a new callback gets a fresh handler instead of calling a stale one.
    val enter = remember(onFinish) { SystemInputEnterHandler(onFinish) }
    // 曾取得焦點後，失去焦點才算結束
    var gainedFocus by remember { mutableStateOf(false) }
    // 曾顯示過輸入法後，輸入法收起才算結束
    var imeShown by remember { mutableStateOf(false) }

    // Reading this value in composition restarts the effect each time IME visibility flips.
    val imeVisible = WindowInsets.isImeVisible
    LaunchedEffect(imeVisible) {
        // Finishes only when visibility goes from shown to hidden, so the hidden state before the
        // IME first appears does not end input.
        if (imeVisible) imeShown = true
        else if (imeShown) onFinish()
    }

    // The system Back gesture also ends input; together with the key handler below, onFinish may
    // be reached more than once.
    BackHandler(onBack = onFinish)

    // 保留含游標／組字狀態的欄位值；query 從外部改變時改用新的文字
    var field by remember {
        // Starts with the cursor at the end of the current query.
        mutableStateOf(TextFieldValue(query, TextRange(query.length)))
    }
    // If the query changed from outside, the value is rebuilt with the cursor at the end and the
    // stored cursor and composition are dropped; e.g. field "ab" with query "abc" gives "abc" with
    // the cursor at 3.
    val value = if (field.text == query) field else TextFieldValue(query, TextRange(query.length))

    KtvBlock(onClick = null, modifier = modifier, tone = BlockTone.SELECTED) {
        Box(
            modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Cursor or composition changes are stored without calling onQueryChange; only a text
            // change is reported.
            BasicTextField(
                value = value,
                onValueChange = {
                    field = it
                    if (it.text != query) onQueryChange(it.text)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focus)
                    .onPreviewKeyEvent { event ->
                        if (event.type == KeyEventType.KeyUp && event.key == Key.Back) {
                            // Only the Back key-up finishes and is consumed; Back key-down falls
                            // through to enter, which returns false for it.
                            onFinish()
                            true
                        } else {
                            // Enter finishes the input too, and both its halves are consumed.
                            enter(event)
                        }
                    }
                    .onFocusChanged {
                        // A blur only counts after focus was gained, so the unfocused state before
                        // the requestFocus call does not end input.
                        if (it.isFocused) gainedFocus = true
                        else if (gainedFocus) onFinish()
                    },
                textStyle = titleStyle().copy(color = MaterialTheme.colorScheme.onSurface),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(
                    onNext = { onFinish() }, onDone = { onFinish() }, onGo = { onFinish() },
                    onSearch = { onFinish() }, onSend = { onFinish() },
                ),
                singleLine = true,
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            )
        }
    }
    // 進入時即把焦點拉到輸入框，讓系統輸入法彈出
    LaunchedEffect(Unit) {
        // Requested once, when SystemInput enters composition; runCatching drops failure if the
        // requester is not attached yet.
        runCatching { focus.requestFocus() }
    }
}

/**
 * Shared search-field slot: the live query, or the hint in a calmer secondary style when empty.
 */
@Composable
private fun BoxScope.KeyboardFieldContent(query: String, shownHint: String) {
    // An empty query shows the mode's hint through FitText in the secondary style and colour.
    if (query.isEmpty()) {
        FitText(
            shownHint,
            secondaryStyle(),
            MaterialTheme.colorScheme.onSurfaceVariant,
            Modifier.padding(horizontal = 12.dp),
        )
    } else {
        // A long query is clipped to one line rather than wrapped or ellipsised.
        Text(
            query,
            style = titleStyle(),
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Clip,
            modifier = Modifier.padding(horizontal = 12.dp),
        )
    }
}

/**
 * Matches Enter/NumPadEnter and finishes input on KeyUp. Returns true for both key-down and
 * key-up of these keys so they are consumed.
 */
private class SystemInputEnterHandler(private val onFinish: () -> Unit) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // NumPadEnter counts the same as the main Enter key.
        val isEnter = event.key == Key.Enter || event.key == Key.NumPadEnter
        // Enter key-down returns true without finishing, Enter key-up finishes and returns true,
        // and any other key returns false so the text field still handles it.
        if (isEnter && event.type == KeyEventType.KeyUp) onFinish()
        return isEnter
    }
}
