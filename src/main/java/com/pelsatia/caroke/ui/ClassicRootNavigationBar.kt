/*
 * Draws a navigation bar with one item per tab in list order. The shared MutableState holds the
 * selected tab, each click writes to it, and the settings tab first captures a screen snapshot.
 */
package com.pelsatia.caroke.ui

import android.view.View
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ClassicRootNavigationBar(
    tabs: List<Tab>,
    tabState: MutableState<Tab>,
    view: View,
    tabIcon: @Composable (Tab) -> Unit,
) {
    NavigationBar {
        for (tab in tabs) {
            val selected = tabState.value == tab
            // The lambda is remembered per tab, state and view, so it keeps its identity across
            // recompositions. Its SETTINGS check reads tabState at click time, so reselecting
            // settings does not capture again.
            val onClick = remember(tab, tabState, view) {
                {
                    // Snapshot the current screen when switching into settings
                    if (tab == Tab.SETTINGS && tabState.value != Tab.SETTINGS) {
                        ScreenSnapshot.capture(view)
                    }
                    // The state is assigned after the capture, so the snapshot shows the screen
                    // being left rather than settings.
                    tabState.value = tab
                }
            }
            NavigationBarItem(
                selected = selected,
                onClick = onClick,
                icon = { tabIcon(tab) },
                label = { ClassicRootTabLabel(tab) },
            )
        }
    }
}
