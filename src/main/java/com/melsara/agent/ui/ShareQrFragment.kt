/*
 * Shows a QR code that guests scan to open a check-in guide. load first asks GwApi for cloud share
 * packages and uses the first one marked active. If that call fails, returns not-ok, throws, or
 * has no active package, it falls back to loadFromLan, which asks PcApi instead. Both paths fill
 * the shared data field, and the LAN path may also fill officialBitmap; render then draws either
 * the share tab or the official tab from these fields, while showError replaces the content with a
 * message. onResume and onPause raise and restore screen brightness around scanning.
 */
package com.melsara.agent.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.melsara.agent.GwApi
import com.melsara.agent.MainActivity
import com.melsara.agent.PcApi
import com.melsara.agent.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 入住指南分享二维码：优先取云端当前启用的分享包，取不到时回退电脑直连
 * （/api/agent/share-qr）。分享二维码在本机生成；电脑端可另给一张官方二维码图片。
 */
class ShareQrFragment : Fragment(R.layout.fragment_share_qr) {

    /**
     * Everything render needs. Empty Wi-Fi and official values are turned into null so render can
     * use null checks. propertyName, packageTitle and guidance may stay empty, and render swaps in
     * default strings for the headline and guidance.
     */
    private data class ShareQrData(
        val url: String,
        val propertyName: String,
        val packageTitle: String,
        val guidance: String,
        val wifiSsid: String?,
        val wifiPassword: String?,
        val officialQrUrl: String?,
        val officialHint: String?,
    )

    /**
     * Stays null until one of the load paths succeeds. render returns early while it is null, so
     * tapping a tab before loading finishes does nothing.
     */
    private var data: ShareQrData? = null
    // 电脑端提供的官方二维码图片，没有或加载失败时为 null。
    private var officialBitmap: Bitmap? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (activity as? MainActivity)?.setToolbarTitle(getString(R.string.share_qr_title))
        // Refresh and retry both rerun the whole cloud-then-LAN sequence.
        view.findViewById<MaterialButton>(R.id.share_qr_refresh).setOnClickListener { load() }
        view.findViewById<MaterialButton>(R.id.share_qr_retry).setOnClickListener { load() }
        // Switching tabs only redraws from the stored data and does not fetch anything again.
        view.findViewById<MaterialButton>(R.id.share_qr_tab_share).setOnClickListener { render(false) }
        view.findViewById<MaterialButton>(R.id.share_qr_tab_official).setOnClickListener { render(true) }
        load()
    }

    // 页面可见时拉满亮度并保持屏幕常亮，便于扫码。
    override fun onResume() {
        super.onResume()
        activity?.window?.let {
            it.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // The window only applies the change when attributes is assigned back, which is why
            // the copy is modified and then reassigned.
            val lp = it.attributes
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
            it.attributes = lp
        }
    }

    /**
     * Undoes onResume: the keep-screen-on flag is cleared, and BRIGHTNESS_OVERRIDE_NONE returns
     * control of brightness to the system setting.
     */
    override fun onPause() {
        super.onPause()
        activity?.window?.let {
            it.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            val lp = it.attributes
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            it.attributes = lp
        }
    }

    private fun load() {
        val v = requireView()
        v.findViewById<ProgressBar>(R.id.share_qr_loading).visibility = View.VISIBLE
        v.findViewById<View>(R.id.share_qr_content).visibility = View.GONE
        v.findViewById<View>(R.id.share_qr_error).visibility = View.GONE
        // The coroutine is tied to the view lifecycle, so it is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val r = GwApi.guestShare(requireContext())
                if (r.ok) {
                    val arr = JSONObject(r.body).optJSONArray("packages")
                    // If the packages array is missing, the range is empty and pkg is null, which
                    // leads to the LAN fallback. Example: for [{active:false},{active:true}] the
                    // package at index 1 is chosen.
                    val pkg = (0 until (arr?.length() ?: 0))
                        .map { arr!!.getJSONObject(it) }
                        .firstOrNull { it.optBoolean("active", false) }
                    if (pkg != null) {
                        showCloudPackage(pkg)
                        return@launch
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is not swallowed, and so loadFromLan does not
                // start after the view is gone.
                throw e
            } catch (_: Exception) { }
            loadFromLan()
        }
    }

    private fun showCloudPackage(pkg: JSONObject) {
        requireView()
        val shareUrl = pkg.optString("shareUrl")
        // A cloud package with a blank shareUrl shows an error directly and does not try the LAN
        // path.
        if (shareUrl.isBlank()) {
            showError(getString(R.string.share_qr_no_package))
            return
        }
        val wifi = pkg.optJSONObject("wifi")
        // officialQrUrl is null for cloud packages, so render hides the official tab.
        data = ShareQrData(
            url = shareUrl,
            propertyName = "",
            packageTitle = pkg.optString("title"),
            guidance = pkg.optString("guidance"),
            wifiSsid = wifi?.optString("ssid")?.takeIf { it.isNotEmpty() },
            wifiPassword = wifi?.optString("password")?.takeIf { it.isNotEmpty() },
            officialQrUrl = null,
            officialHint = pkg.optString("officialReviewHint").takeIf { it.isNotEmpty() },
        )
        // 云端包不带房源名，用账号显示名补上
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // If the profile lookup fails, render still runs with an empty propertyName, and
                // the headline falls back to the title string.
                val r = GwApi.profile(requireContext())
                if (r.ok) {
                    val acct = JSONObject(r.body).optJSONObject("account")
                    val name = acct?.optString("displayName")
                    if (!name.isNullOrBlank()) {
                        data = data?.copy(propertyName = name)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) { }
            // Clears any bitmap left over from an earlier LAN load.
            officialBitmap = null
            render(false)
        }
    }

    private fun loadFromLan() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val r = PcApi.get(requireContext(), "/api/agent/share-qr")
                // An empty body is parsed as {} so the error branch below can still read fields
                // from it.
                val j = JSONObject(r.body.ifEmpty { "{}" })
                // Example: a 503 response with no "error" field ends up at the catch below as
                // "HTTP 503".
                if (!r.ok) throw RuntimeException(j.optString("error").ifEmpty { "HTTP ${r.status}" })
                if (!j.optBoolean("has", false)) {
                    showError(j.optString("reason").ifEmpty { getString(R.string.share_qr_no_package) })
                    return@launch
                }
                val wifi = j.optJSONObject("wifi")
                // getString throws if "url" is missing, and that case is shown through the generic
                // load error.
                data = ShareQrData(
                    url = j.getString("url"),
                    propertyName = j.optString("propertyName"),
                    packageTitle = j.optString("packageTitle"),
                    guidance = j.optString("guidance"),
                    wifiSsid = wifi?.optString("ssid")?.takeIf { it.isNotEmpty() },
                    wifiPassword = wifi?.optString("password")?.takeIf { it.isNotEmpty() },
                    officialQrUrl = j.optString("officialQrUrl").takeIf { it.isNotEmpty() },
                    officialHint = j.optString("officialHint").takeIf { it.isNotEmpty() },
                )
                // A failed download becomes null, and so does a byte array that BitmapFactory
                // cannot decode. In that case the official tab stays visible but shows the share
                // code.
                officialBitmap = data?.officialQrUrl?.let { url ->
                    try {
                        val bytes = PcApi.download(requireContext(), url)
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) { null }
                }
                render(false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // If the exception has no message, a fixed text is used instead.
                showError(getString(R.string.share_qr_load_error, e.message ?: "无法连接电脑"))
            }
        }
    }

    private fun render(official: Boolean) {
        val d = data ?: return
        val v = requireView()
        v.findViewById<ProgressBar>(R.id.share_qr_loading).visibility = View.GONE
        v.findViewById<View>(R.id.share_qr_error).visibility = View.GONE
        v.findViewById<View>(R.id.share_qr_content).visibility = View.VISIBLE
        val hasOfficialBitmap = officialBitmap != null
        // Tab visibility depends on the URL being present, not on whether the bitmap loaded.
        v.findViewById<MaterialButton>(R.id.share_qr_tab_official).visibility =
            if (d.officialQrUrl != null) View.VISIBLE else View.GONE
        v.findViewById<MaterialButton>(R.id.share_qr_tab_share).isChecked = !official
        v.findViewById<MaterialButton>(R.id.share_qr_tab_official).isChecked =
            official && d.officialQrUrl != null
        val img = v.findViewById<ImageView>(R.id.share_qr_image)
        // When the official tab is chosen but no bitmap exists, this falls to the share branch
        // while the official tab still appears checked.
        if (official && hasOfficialBitmap) {
            img.setImageBitmap(officialBitmap)
            v.findViewById<TextView>(R.id.share_qr_headline).text =
                getString(R.string.share_qr_official_headline)
            v.findViewById<TextView>(R.id.share_qr_sub).text =
                getString(R.string.share_qr_official_sub, d.officialHint ?: d.propertyName)
        } else {
            // The QR code is regenerated from the URL on every render, including each tab switch.
            img.setImageBitmap(generateQr(d.url))
            v.findViewById<TextView>(R.id.share_qr_headline).text =
                d.propertyName.ifEmpty { getString(R.string.share_qr_title) }
            v.findViewById<TextView>(R.id.share_qr_sub).text = d.packageTitle
        }
        v.findViewById<TextView>(R.id.share_qr_guidance).text =
            d.guidance.ifEmpty { getString(R.string.share_qr_default_guidance) }
        val wifiView = v.findViewById<TextView>(R.id.share_qr_wifi)
        // The Wi-Fi line only appears on the share tab; a missing password is shown as an empty
        // string.
        wifiView.text = if (!official && d.wifiSsid != null) {
            getString(R.string.share_qr_wifi, d.wifiSsid, d.wifiPassword ?: "")
        } else ""
    }

    /**
     * Leaves data unchanged, so tapping a tab after an error draws the last loaded data again.
     */
    private fun showError(msg: String) {
        val v = requireView()
        v.findViewById<ProgressBar>(R.id.share_qr_loading).visibility = View.GONE
        v.findViewById<View>(R.id.share_qr_content).visibility = View.GONE
        v.findViewById<View>(R.id.share_qr_error).visibility = View.VISIBLE
        v.findViewById<TextView>(R.id.share_qr_error_text).text = msg
    }

    // 边距 1、UTF-8 编码，生成 1024×1024 的黑白位图。
    private fun generateQr(text: String): Bitmap {
        val size = 1024
        val hints = mapOf(
            EncodeHintType.MARGIN to 1,
            EncodeHintType.CHARACTER_SET to "UTF-8",
        )
        // QRCodeWriter scales the modules to fill the requested 1024 size. get(x, y) takes the
        // column first and then the row.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
        val pixels = IntArray(size * size)
        for (y in 0 until size) {
            // Pixels are stored row by row: for example, pixel (x=3, y=2) is at index 2*1024+3 =
            // 2051.
            val row = y * size
            for (x in 0 until size) {
                pixels[row + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        // RGB_565 is enough for a black-and-white image and uses 2 bytes per pixel, about 2 MB at
        // this size.
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.RGB_565)
    }
}
