// The app's start on this machine: MainActivity in Robolectric (its Android host here), connected to
// the plain stand-ins of the LAN workstation and the cloud gateway seeded with DemoData. It walks the
// four tabs and a task's detail the way a user taps them and prints what each screen shows, with
// any dialog it opens.
// Run: mvn test -Dtest=AppStart
package com.melsara.stubs

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melsara.agent.AgentPrefs
import com.melsara.agent.MainActivity
import com.melsara.agent.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().build())
        val workstation = WorkstationStub()
        val gateway = GatewayStub()
        workstation.start()
        gateway.start()
        try {
            DemoData.seed(workstation, gateway)
            gateway.addDeviceToken("demo-device-token", DemoData.ACCOUNT_ID)
            AgentPrefs.setGwUrl(context, gateway.baseUrl)
            AgentPrefs.setGwDevice(context, "demo-device-token", "demo-device")
            AgentPrefs.saveConnection(context, workstation.baseUrl, workstation.token)
            println("workstation stand-in: ${workstation.baseUrl}  gateway stand-in: ${gateway.baseUrl}")

            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val nav = activity.findViewById<BottomNavigationView>(R.id.bottom_nav)
            show(activity, "任务")
            activity.findViewById<RecyclerView>(R.id.task_list).findViewHolderForAdapterPosition(0)
                ?.itemView?.performClick()
            show(activity, "任务详情")
            for (tab in listOf(R.id.nav_gallery, R.id.nav_account, R.id.nav_settings)) {
                nav.selectedItemId = tab
                show(activity, nav.menu.findItem(tab).title.toString())
            }
        } finally {
            workstation.stop()
            gateway.stop()
        }
    }

    /** Lets the screen's requests finish, then prints the text of every view on screen. */
    private fun show(activity: MainActivity, name: String) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        println("\n===== $name =====")
        println("[${activity.supportActionBar?.title}]")
        printTexts(activity.findViewById(R.id.fragment_container), "")
        // A dialog the screen opened on its own (the start's update check) is printed, then closed as a user would.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("  [dialog]")
            printTexts(dialog.window!!.decorView, "    ")
            dialog.cancel()
        }
    }

    private fun printTexts(view: View, indent: String) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(indent + view.text.toString().replace("\n", " / "))
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i), "$indent  ")
    }
}
