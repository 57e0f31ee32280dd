package com.melsara.agent

import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/** 配对二维码的扫码参数：只认二维码，显示提示语，不响提示音。 */
fun pairScanOptions(prompt: String): ScanOptions = ScanOptions()
    .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
    .setPrompt(prompt)
    .setBeepEnabled(false)

/**
 * 在 fragment 上注册扫码器（须在 fragment 启动前调用，例如属性初始化时）。
 * 扫到内容时把文本交给 [onResult]；取消扫码则什么都不调。
 */
fun registerPairScanner(fragment: Fragment, onResult: (String) -> Unit): ActivityResultLauncher<ScanOptions> =
    fragment.registerForActivityResult(ScanContract()) { result ->
        result.contents?.let(onResult)
    }
