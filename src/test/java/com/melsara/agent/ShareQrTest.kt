/*
 * Checks the share-QR screen reached from the Tasks and Account tabs: the gateway's active package
 * is preferred over the workstation's, each field lands in its view, and the official tab appears
 * only for a workstation package. The rendered bitmap is decoded with ZXing, so the assertion is
 * on the encoded URL rather than on pixels. open() builds a new activity and stores it in act,
 * which every helper reads, so it must run first.
 */
package com.melsara.agent

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.melsara.stubs.GatewayStub
import com.melsara.stubs.WorkstationStub
import com.melsara.stubs.tinyPng
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShareQrTest : AppTest() {
    private lateinit var act: MainActivity
    private fun shown(id: Int) = act.findViewById<View>(id)?.visibility == View.VISIBLE
    private fun texts(vararg ids: Int) = ids.map { act.findViewById<TextView>(it).text.toString() }
    private fun image() = (act.findViewById<ImageView>(R.id.share_qr_image).drawable as BitmapDrawable).bitmap
    /**
     * Copies the bitmap's ARGB pixels into an IntArray, then binarizes and decodes them; ZXing
     * throws if it finds no code.
     */
    private fun qrText() = image().let { b -> IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        .let { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, it)))).text } }
    private fun open(tab: Int, button: Int) {
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        act.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = tab
        waitUntil { act.findViewById<View>(button) != null }
        act.findViewById<View>(button).performClick()
        // Either view counts as done, so tests that expect a load error can use the same open.
        waitUntil { shown(R.id.share_qr_content) || shown(R.id.share_qr_error) }
    }
    /**
     * Its 20 by 20 official image is what the official tab shows, and the width check later
     * confirms it.
     */
    private val wsPackage = WorkstationStub.SharePackage("https://pc.example/s", "海风小院", "电脑指南",
        officialQr = tinyPng(0x123456, 20, 20), officialHint = "官方服务号")

    @Test
    fun sharesGatewayActivePackage() {
        bindCloud()
        // The inactive package is skipped in favour of the active one added after it.
        gateway.addSharePackage("acct-1", GatewayStub.SharePackage("https://g.example/old", "旧指南", active = false))
        gateway.addSharePackage("acct-1", GatewayStub.SharePackage("https://g.example/new", "入住指南", "扫码看须知", "Sea", "pw88"))
        connectLan()
        workstation.setSharePackage(wsPackage)
        open(R.id.nav_tasks, R.id.tasks_share_qr_btn)
        // The Wi-Fi line is built from the network name and the password with fixed labels between
        // them.
        assertEquals(listOf("海边民宿", "入住指南", "扫码看须知", "Wi-Fi：Sea　密码：pw88"),
            texts(R.id.share_qr_headline, R.id.share_qr_sub, R.id.share_qr_guidance, R.id.share_qr_wifi))
        // The action bar takes the package title, and a gateway package has no official tab.
        assertEquals(listOf("入住指南", false), listOf(act.supportActionBar!!.title, shown(R.id.share_qr_tab_official)))
        assertEquals("https://g.example/new", qrText())
    }

    @Test
    fun sharesWorkstationPackageWithOfficialTabWhenGatewayHasNoAccount() {
        gateway.addDeviceToken("token-2")
        AgentPrefs.setGwDevice(context, "token-2", "dev-2")
        open(R.id.nav_account, R.id.share_qr_open_btn)
        // Without a saved computer address, the error asks for one, and retry after connecting
        // loads the workstation package.
        assertEquals(listOf("加载失败：请先填写电脑地址"), texts(R.id.share_qr_error_text))
        connectLan()
        workstation.setSharePackage(wsPackage)
        act.findViewById<View>(R.id.share_qr_retry).performClick()
        waitUntil { shown(R.id.share_qr_content) }
        assertEquals(listOf("海风小院", "电脑指南"), texts(R.id.share_qr_headline, R.id.share_qr_sub))
        assertEquals("https://pc.example/s", qrText())
        act.findViewById<View>(R.id.share_qr_tab_official).performClick()
        // The official tab uses a fixed headline, prefixes the hint with a label and blanks the
        // Wi-Fi line.
        assertEquals(listOf("官方二维码", "说明：官方服务号", ""), texts(R.id.share_qr_headline, R.id.share_qr_sub, R.id.share_qr_wifi))
        assertEquals(20, image().width)
    }

    @Test
    fun leavingWhileTheGatewayOrComputerAnswersDoesNotCrash() {
        bindCloud()
        connectLan()
        workstation.setSharePackage(wsPackage)
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waiting for the start's jobs to finish means only the share request is in flight when
        // the activity is left.
        waitUntil { act.findViewById<View>(R.id.tasks_share_qr_btn) != null && act.lifecycleScope.coroutineContext.job.children.none() }
        // The gateway has no active package, so its answer is followed by the computer's.
        val crashes = listOf(gateway, workstation).flatMap { stub ->
            crashesLeaving(act, stub, { act.findViewById<View>(R.id.tasks_share_qr_btn).performClick() })
        }
        // crashesLeaving runs once per stub and the results are joined, so an empty list means
        // neither case crashed.
        assertEquals(emptyList<Throwable>(), crashes)
    }
}
