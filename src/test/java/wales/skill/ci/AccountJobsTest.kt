/*
 * Jobs 8 to 10 through MainActivity against the backend stand-in: the account tab with profile,
 * plans and channels; a top-up order and its status; reload; logout.
 */
package wales.skill.ci

import android.content.Intent
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.performClick
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest : JobTest() {
    @Test
    fun topUpCreatesAnOrderWhoseStatusStaysUnpaid() {
        launchSignedIn().use { scenario ->
            compose.button("我的").performClick()
            compose.shows("积分余额 20")
            compose.shows("基础包")
            compose.scrollTo(hasText("暂无订单"))
            compose.button("进阶包").performClick()
            compose.button("微信支付").performClick()
            compose.button("立即充值").performClick()

            compose.shows("订单已创建，请在打开的页面完成支付")
            scenario.onActivity {
                val intent = shadowOf(it).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, intent.action)
                assertTrue(intent.dataString!!.contains("/pay/ord_"))
            }
            // The order list grows by the new order.
            compose.scrollTo(hasText("待支付") and hasAnySibling(hasText("进阶包")))
            compose.onNode(hasText("暂无订单")).assertDoesNotExist()
            compose.scrollTo(hasText("刷新订单状态"))
            compose.button("刷新订单状态").performClick()
            compose.shows("订单状态：待支付")

            // The refresh button reloads; the chosen plan stays chosen while it is still offered.
            standIn.plans += JSONObject().put("id", "plan-new").put("name", "新套餐").put("credits", 1).put("priceCents", 100)
            // A second tap while the first reload runs leaves no error from the cancelled run.
            compose.onNode(hasContentDescription("刷新")).performClick()
            compose.onNode(hasContentDescription("刷新")).performClick()
            compose.shows("新套餐")
            compose.onNode(hasText("composition", substring = true)).assertDoesNotExist()
            compose.onNode(isSelected() and hasParent(hasText("进阶包"))).assertExists()
        }
    }

    @Test
    fun logoutReturnsToSignInAndClearsTheSession() {
        launchSignedIn().use {
            compose.button("我的").performClick()
            compose.shows("积分余额 20")
            compose.scrollTo(hasText("退出登录"))
            compose.button("退出登录").performClick()
            compose.shows("没有账号？注册")
            assertNull(SecureStore(app).get("access"))
        }
    }
}
