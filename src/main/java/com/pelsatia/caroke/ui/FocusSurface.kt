/*
 * Provides clickable surfaces whose look follows D-pad focus. FocusSurface creates its own
 * interaction source and passes it to the Material3 Surface, so focus events from that Surface
 * flow back into it. It reads focus as Compose state, so each focus change recomposes with the new
 * colour and border. FocusButton wraps a padded text label in FocusSurface with a fixed rounded
 * shape.
 */
package com.pelsatia.caroke.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * 可點擊的 Surface：取得焦點時改用 primaryContainer 底色並加上 3dp 主題色邊框，D-pad 選到即可看清。
 * 焦點狀態由 [collectIsFocusedAsState] 驅動。
 */
@Composable
internal fun FocusSurface(
  onClick: () -> Unit,
  shape: Shape,
  modifier: Modifier = Modifier,
  content: @Composable () -> Unit,
) {
  // remember keeps one source across recompositions; a fresh source each time would lose the focus
  // being tracked.
  val interactionSource = remember { MutableInteractionSource() }
  val focused by interactionSource.collectIsFocusedAsState()
  val scheme = MaterialTheme.colorScheme
  Surface(
    onClick = onClick,
    modifier = modifier,
    shape = shape,
    color = if (focused) scheme.primaryContainer else scheme.surfaceVariant,
    border = if (focused) BorderStroke(3.dp, scheme.primary) else null,
    interactionSource = interactionSource,
    content = content,
  )
}

/**
 * 帶文字的可焦點按鈕，套用 [FocusSurface] 的焦點反應。
 */
@Composable
internal fun FocusButton(
  text: String,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // The 20dp corner radius and the padding are fixed, so callers can change only size and
  // placement through modifier.
  FocusSurface(onClick = onClick, shape = RoundedCornerShape(20.dp), modifier = modifier) {
    Text(
      text,
      modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
      style = MaterialTheme.typography.labelLarge,
    )
  }
}
