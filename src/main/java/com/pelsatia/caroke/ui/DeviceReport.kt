/*
 * Builds a single-line JSON report from the device build fields, the screen as first measured and
 * as currently applied, the resolved layout and the chosen skin and song style, and separately
 * turns a screenshot into Base64 JPEG text. collect prefers the original screen values that
 * UiScale recorded when it applied scaling, and falls back to the live DisplayMetrics and
 * Configuration. It then resolves the layout from the applied dp size and the TV flag. realSize
 * adds a "display" object only when the platform can report window bounds.
 */
package com.pelsatia.caroke.ui

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Build
import android.util.Base64
import android.view.WindowManager
import androidx.core.os.ConfigurationCompat
import com.pelsatia.caroke.BuildConfig
import com.pelsatia.caroke.ui.ktv.KtvSkin
import com.pelsatia.caroke.ui.ktv.LayoutChoice
import com.pelsatia.caroke.ui.ktv.LayoutRules
import com.pelsatia.caroke.ui.ktv.SongListStyle
import java.io.ByteArrayOutputStream
import java.util.Locale
import org.json.JSONObject

/**
 * 收集這台裝置的機型、螢幕與目前版面設定，輸出成 JSON 字串；另可把螢幕截圖編碼成 Base64。
 */
internal object DeviceReport {
  /** 螢幕截圖的長邊上限（px）。 */
  const val SCREENSHOT_MAX_EDGE: Int = 1920

  // 截圖 JPEG 的壓縮品質。
  private const val JPEG_QUALITY: Int = 80

  fun collect(
    context: Context,
    config: Configuration,
    layoutChoice: LayoutChoice,
    skin: KtvSkin,
    songStyle: SongListStyle,
  ): String {
    val metrics = context.resources.displayMetrics
    // 真正的解析度與密度優先用 UiScale 已套用時記下的原始值，否則取目前的 DisplayMetrics。
    val physical = UiScale.applied
    // Without a UiScale record, "screen" and "applied" describe the same live configuration.
    val raw =
      physical?.raw
        ?: ScreenInfo(
          widthPx = metrics.widthPixels,
          heightPx = metrics.heightPixels,
          widthDp = config.screenWidthDp,
          heightDp = config.screenHeightDp,
          density = metrics.density,
        )
    // The recorded TV flag wins; otherwise it is derived from the current uiMode.
    val tv = physical?.tv ?: UiScale.isTelevision(config.uiMode)
    // The layout is resolved against the applied dp size, not the raw one, so it matches what the
    // UI actually lays out.
    val layout =
      LayoutRules.resolve(
        choice = layoutChoice,
        widthDp = config.screenWidthDp,
        heightDp = config.screenHeightDp,
        tv = tv,
      )

    return JSONObject()
      .put("manufacturer", Build.MANUFACTURER)
      .put("brand", Build.BRAND)
      .put("model", Build.MODEL)
      .put("device", Build.DEVICE)
      .put("android", Build.VERSION.RELEASE)
      .put("sdk", Build.VERSION.SDK_INT)
      .put("appVersion", BuildConfig.VERSION_NAME)
      .put("tv", tv)
      .put(
        "screen",
        JSONObject()
          .put("widthPx", raw.widthPx)
          .put("heightPx", raw.heightPx)
          .put("widthDp", raw.widthDp)
          .put("heightDp", raw.heightDp)
          .put("density", raw.density.toString().toDouble())
          .put("densityDpi", physical?.rawDensityDpi ?: config.densityDpi)
          .put("aspectRatio", raw.aspectRatio),
      )
      .put(
        "applied",
        JSONObject()
          .put("widthDp", config.screenWidthDp)
          .put("heightDp", config.screenHeightDp)
          .put("smallestWidthDp", config.smallestScreenWidthDp)
          .put("densityDpi", config.densityDpi),
      )
      .put("scale", UiScale.factorText(physical?.rawDensityDpi ?: 1, physical?.densityDpi ?: 1))
      .put("orientation", if (config.orientation == Configuration.ORIENTATION_PORTRAIT) "portrait" else "landscape")
      .put("fontScale", config.fontScale.toString().toDouble())
      .put("layoutChoice", layoutChoice.key)
      .put("layout", layout.name)
      .put("skin", skin.key)
      .put("songStyle", songStyle.key)
      .put("locale", (ConfigurationCompat.getLocales(config).get(0) ?: Locale.getDefault()).toLanguageTag())
      .also { json ->
        realSize(context)?.let { (w, h) ->
          json.put("display", JSONObject().put("widthPx", w).put("heightPx", h))
        }
      }
      .toString()
  }

  // Android 11+ 才有 maximumWindowMetrics；舊版或取不到 WindowManager 就略過。
  private fun realSize(context: Context): Pair<Int, Int>? {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
    val wm = context.getSystemService(WindowManager::class.java) ?: return null
    // These are the largest window bounds the system allows, which can differ from the
    // DisplayMetrics size reported under "screen".
    val bounds = wm.maximumWindowMetrics.bounds
    return bounds.width() to bounds.height()
  }

  /** 把截圖壓成 JPEG，再轉成不換行的 Base64 字串。 */
  fun encode(bitmap: Bitmap): String {
    val out = ByteArrayOutputStream()
    // The image is compressed into memory at quality 80, so the whole JPEG is held in one byte
    // array.
    bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
    // NO_WRAP leaves out line breaks, so the result fits on one line.
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
  }
}
