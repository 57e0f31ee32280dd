// A small believable demo set for the plain stand-ins of the LAN workstation and the cloud gateway,
// seeded by the app's start command (and usable by tests).
package com.melsara.stubs

object DemoData {
    const val ACCOUNT_ID = "acct-demo"
    const val PHONE = "13800138000"
    const val PASSWORD = "demo1234"
    const val PAIRING_CODE = "DEMO2345"
    const val REDEEM_CODE = "GIFT2025"

    fun seed(workstation: WorkstationStub, gateway: GatewayStub) {
        val sea = tinyPng(0x4A90C2, 32, 32)
        val garden = tinyPng(0x6BAF5B, 32, 32)
        val room = tinyPng(0xE8C39E, 32, 32)

        workstation.addTask(
            "t-1001", "xiaohongshu", "海边民宿｜推开窗就是日落",
            body = "周末两晚连住立减，露台看海，早餐现做。", hashtags = listOf("海边民宿", "周末去哪儿"),
            images = listOf(sea, room), scheduledTime = "今天 18:30",
        )
        workstation.addTask(
            "t-1002", "douyin", "花园早餐 15 秒",
            body = "清晨花园里的一顿早餐。", hashtags = listOf("民宿日常"),
            images = listOf(garden), scheduledTime = "明天 09:00",
        )
        workstation.addTask(
            "t-1003", "wechatMoments", "本周房态",
            body = "周五、周六仍有两间海景房，私信预订。", images = listOf(room, sea),
        )
        workstation.setSharePackage(
            WorkstationStub.SharePackage(
                url = "https://guide.example/s/demo", propertyName = "海风小院", packageTitle = "入住指南",
                guidance = "扫码查看入住流程、停车和早餐时间。", wifiSsid = "HaiFeng-Guest", wifiPassword = "welcome88",
                officialQr = tinyPng(0x000000, 16, 16), officialHint = "海风小院官方服务号",
            )
        )
        workstation.setApk(
            "demo apk bytes".toByteArray(), versionCode = 9999, versionName = "9.9.9",
            releaseNotes = "- 任务：新增云端任务\n- 相册：同步更稳",
        )

        gateway.addAccount(
            ACCOUNT_ID, PHONE, PASSWORD, displayName = "海风小院", planLabel = "标准版", balance = 120,
            expiresAt = System.currentTimeMillis() + 90L * 24 * 3600 * 1000, dailyCreditLimit = 50,
            todayCredits = 10, totalCredits = 340,
        )
        gateway.addPairingCode(PAIRING_CODE)
        gateway.addRedeemCode(REDEEM_CODE, 100)
        gateway.addTask(
            ACCOUNT_ID, "c-2001", "xiaohongshu", "秋日露台下午茶",
            body = "露台下午茶套餐上新。", hashtags = listOf("下午茶"), images = listOf(garden, sea),
            scheduledTime = "今天 15:00",
        )
        gateway.addAsset(ACCOUNT_ID, "image", "terrace.png", sea)
        gateway.addSharePackage(
            ACCOUNT_ID,
            GatewayStub.SharePackage(
                shareUrl = "https://guide.example/s/cloud-demo", title = "入住指南（云端）",
                guidance = "扫码查看入住须知。", wifiSsid = "HaiFeng-Guest", wifiPassword = "welcome88",
                officialReviewHint = "入住后欢迎在官方平台留下评价",
            ),
        )
    }
}
