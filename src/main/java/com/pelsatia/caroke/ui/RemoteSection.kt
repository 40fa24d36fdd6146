/*
 * Builds the remote-phone settings as five stacked cards: connection, QR placement, FX, marquee
 * and connected phones. The prefs, status and phone list each come from a flow on remote.ui and
 * are read as Compose state. Every user action goes back through RemoteControls, either as
 * updatePrefs with a copy of the prefs that changes one field, or as rotate or kick. The phone
 * count shown in the status line and on the QR card comes from the phones list, not from the
 * status object.
 */
package com.pelsatia.caroke.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelsatia.caroke.R
import com.pelsatia.caroke.remote.QrPlacement
import com.pelsatia.caroke.remote.RemoteControls
import com.pelsatia.caroke.remote.RemoteStatus
import com.pelsatia.caroke.ui.ktv.KtvButton
import com.pelsatia.caroke.ui.ktv.LocalKtvDimens
import com.pelsatia.caroke.ui.ktv.LocalKtvSkin
import com.pelsatia.caroke.ui.ktv.RemoteQrCard
import com.pelsatia.caroke.ui.ktv.phoneColor

// 每次加減個人點歌 FX 音量的調整步進。
private const val FX_STEP = 10

// 設定裡「連上的手機」卡片的 test tag。
const val REMOTE_PHONES_TAG = "settings:remote-phones"

// 設定頁的「手機連線」區塊：總開關 + 狀態 + QR、QR 位置、個人點歌 FX 開關 + 音量、跑馬燈、當下連上的手機。
@Composable
fun RemoteSection(remote: RemoteControls) {
    // collectAsState subscribes while this composable is in the tree, so any emission on one of
    // these flows recomposes the section.
    val remotePrefs by remote.ui.prefs.collectAsState()
    val remoteStatus by remote.ui.status.collectAsState()
    val phones by remote.ui.phones.collectAsState()
    val palette = LocalKtvSkin.current.palette
    val dimens = LocalKtvDimens.current
    // Shared width for the rotate button; with a key of 20dp it comes to 72dp.
    val buttonWidth = dimens.key * 3.6f
    SettingsCard(
        title = stringResource(R.string.remote_enable),
        hint = stringResource(R.string.remote_enable_hint),
    ) {
        // The lambda copies only the enabled field, so a toggle keeps the QR placement, FX and
        // marquee settings as they were.
        ToggleTile(
            title = stringResource(R.string.remote_enable),
            hint = null,
            checked = remotePrefs.enabled,
            onChange = { enabled -> remote.updatePrefs { it.copy(enabled = enabled) } },
        )
        // The when is an expression with no else branch, so adding a new RemoteStatus case stops
        // this file from compiling until the new case gets a string.
        val statusText =
            when (val current = remoteStatus) {
                RemoteStatus.Off -> stringResource(R.string.remote_status_off)
                RemoteStatus.NotConfigured -> stringResource(R.string.remote_status_not_configured)
                RemoteStatus.Connecting -> stringResource(R.string.remote_status_connecting)
                is RemoteStatus.Connected ->
                    stringResource(R.string.remote_status_connected, current.room, phones.size)
                is RemoteStatus.Retrying ->
                    stringResource(R.string.remote_status_retrying, current.reason)
            }
        // Retrying and NotConfigured are drawn as errors and only Connected is emphasized; Off and
        // Connecting get the plain style.
        SettingsLine(
            text = statusText,
            error = remoteStatus is RemoteStatus.Retrying || remoteStatus == RemoteStatus.NotConfigured,
            emphasized = remoteStatus is RemoteStatus.Connected,
        )
        // 連上後顯示 QR 卡與加入網址，並提供換一組房號的按鈕。
        val connected = remoteStatus as? RemoteStatus.Connected
        // The safe cast gives a smart-cast Connected, so the QR card and URL read joinUrl and room
        // from one status value.
        if (connected != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(dimens.gap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The QR side is 2.2 row heights; a 40dp row gives 88dp.
                RemoteQrCard(
                    joinUrl = connected.joinUrl,
                    room = connected.room,
                    phoneCount = phones.size,
                    size = dimens.rowHeight * 2.2f,
                )
                // weight(1f) makes this column take the row width left after the QR card, so a
                // long join URL stays beside the code.
                Column(
                    verticalArrangement = Arrangement.spacedBy(dimens.gap * 0.5f),
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier.weight(1f),
                ) {
                    SettingsLine(text = connected.joinUrl)
                    // onClick is a bound reference to rotate on the remote passed in, so no lambda
                    // wraps it.
                    KtvButton(
                        text = stringResource(R.string.remote_rotate),
                        icon = Icons.Filled.Refresh,
                        onClick = remote::rotate,
                        modifier = Modifier.width(buttonWidth).height(settingsTileHeight()),
                    )
                    SettingsLine(text = stringResource(R.string.remote_rotate_hint))
                }
            }
        }
    }
    // QR 卡顯示在哪一頁（首頁或設定頁），存在 RemotePrefs.qrPlacement。
    SettingsCard(
        title = stringResource(R.string.remote_qr_place),
        hint = stringResource(R.string.remote_qr_place_hint),
    ) {
        // Labels and details are built in QrPlacement.entries order, and onSelect turns the index
        // back with entries[i], so the three lists depend on that same order. Any entry other than
        // HOME gets the settings strings.
        OptionGrid(
            labels = QrPlacement.entries.map {
                stringResource(
                    if (it == QrPlacement.HOME) R.string.remote_qr_home else R.string.remote_qr_settings,
                )
            },
            selected = QrPlacement.entries.indexOf(remotePrefs.qrPlacement),
            details = QrPlacement.entries.map {
                stringResource(
                    if (it == QrPlacement.HOME) R.string.remote_qr_home_desc else R.string.remote_qr_settings_desc,
                )
            },
            onSelect = { i ->
                val entries = QrPlacement.entries
                remote.updatePrefs { it.copy(qrPlacement = entries[i]) }
            },
        )
    }

    // 個人點歌特效的開關與音量；音量以 −/＋ 按鈕在 10–100 間調整，開關關閉時音量文字改用次要文字色。
    SettingsCard(
        title = stringResource(R.string.remote_fx),
        hint = stringResource(R.string.remote_fx_hint),
    ) {
        // Named arguments let hint come after onChange here; the order of the call does not
        // matter.
        ToggleTile(
            title = stringResource(R.string.remote_fx_toggle),
            checked = remotePrefs.fxEnabled,
            onChange = { on -> remote.updatePrefs { it.copy(fxEnabled = on) } },
            hint = stringResource(R.string.remote_fx_toggle_hint),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(dimens.gap * 0.6f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The step is applied to the prefs value that updatePrefs hands to the lambda, not to
            // the remotePrefs captured in this composition. From 15 it goes to 5 and is raised to
            // 10; from 100 it goes to 90.
            KtvButton(
                text = stringResource(R.string.remote_fx_less),
                icon = null,
                onClick = {
                    remote.updatePrefs {
                        it.copy(fxVolume = (it.fxVolume - FX_STEP).coerceAtLeast(10))
                    }
                },
                modifier = Modifier.width(dimens.key * 2.2f).height(settingsTileHeight()),
            )
            // The fixed width keeps the minus and plus buttons in place as the number changes from
            // two to three digits.
            Text(
                text = stringResource(R.string.remote_fx_volume, remotePrefs.fxVolume),
                modifier = Modifier.width(dimens.key * 3.4f),
                color = if (remotePrefs.fxEnabled) palette.list.accentHi else palette.list.subtext,
                style = settingsTitleStyle(),
            )
            // From 95 a step gives 105, which is cut to 100; at 100 a press leaves the value
            // unchanged.
            KtvButton(
                text = stringResource(R.string.remote_fx_more),
                icon = null,
                onClick = {
                    remote.updatePrefs {
                        it.copy(fxVolume = (it.fxVolume + FX_STEP).coerceAtMost(100))
                    }
                },
                modifier = Modifier.width(dimens.key * 2.2f).height(settingsTileHeight()),
            )
        }
    }
    SettingsCard(
        title = stringResource(R.string.remote_marquee),
        hint = stringResource(R.string.remote_marquee_hint),
    ) {
        ToggleTile(
            title = stringResource(R.string.remote_marquee),
            hint = null,
            checked = remotePrefs.marqueeEnabled,
            onChange = { on -> remote.updatePrefs { it.copy(marqueeEnabled = on) } },
        )
    }
    SettingsCard(
        title = stringResource(R.string.remote_phones),
        modifier = Modifier.testTag(REMOTE_PHONES_TAG),
    ) {
        // With no phones, only this placeholder line is drawn, because the forEach below then
        // draws no rows.
        if (phones.isEmpty()) {
            SettingsLine(text = stringResource(R.string.remote_no_phones))
        }
        phones.forEach { phone ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(dimens.gap * 0.75f),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The colour is computed once per phone and used for both the dot and the name, so
                // the two always match.
                val nameColor = phoneColor(phone, palette.list.accentHi)
                // drawCircle with no radius uses half the smaller side and the centre of the box,
                // so it fills the 14dp spacer as a round dot.
                Spacer(
                    Modifier
                        .size(14.dp)
                        .drawBehind { drawCircle(nameColor) },
                )
                // weight(1f) with a single line gives the name all the spare width, so a long name
                // cannot push the kick button off the row.
                Text(
                    text = phone.name,
                    modifier = Modifier.weight(1f),
                    color = nameColor,
                    maxLines = 1,
                    style = settingsLabelStyle().copy(fontWeight = FontWeight.Bold),
                )
                // The phone is removed by phoneId, not by name, so two phones with the same name
                // are kicked separately.
                KtvButton(
                    text = stringResource(R.string.remote_kick),
                    icon = Icons.Filled.Close,
                    onClick = { remote.kick(phone.phoneId) },
                    modifier = Modifier.width(dimens.key * 2.8f).height(settingsTileHeight()),
                )
            }
        }
    }
}
