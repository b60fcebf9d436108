/*
 * The account tab's pieces: profile header, order list rows, footer with config and logout, the
 * top-up message, and the two order actions, paying (creating an order and opening its pay link)
 * and refreshing an order's status.
 */
package wales.skill.ci

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * With no user the card shows only the signed-out label and returns from the card's content
 * lambda, so none of the profile lines below it are drawn.
 */
@Composable
internal fun AccountTabHeader(user: UserInfo?) {
    CiCard(Modifier.fillMaxWidth()) {
        if (user == null) {
            Text("未登录", fontSize = 16.sp)
            return@CiCard
        }
        Text(user.displayName, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Text(user.email, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        // isPaid only picks between the two account-type labels; nothing else on the card depends
        // on it.
        Text(if (user.isPaid) "付费用户" else "免费用户", modifier = Modifier.padding(top = 4.dp), fontSize = 12.sp)
        Text(
            "积分余额 ${formatCredits(user.creditsBalance)}",
            modifier = Modifier.padding(top = 8.dp),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The frozen line appears only for a positive frozen amount, so a zero or negative value
        // hides it.
        if (user.creditsFrozen > 0) {
            Text("冻结 ${formatCredits(user.creditsFrozen)}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
    }
}

@Composable
internal fun AccountTabOrdersTitle() {
    Text("我的订单", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun accountEmptyOrders() {
    Text("暂无订单", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
}

/**
 * The plan name takes the row's spare width through weight(1f), pushing the amount and status to
 * the right end.
 */
@Composable
internal fun AccountTabOrderItem(o: OrderInfo) {
    CiCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(o.planName, modifier = Modifier.weight(1f), fontSize = 14.sp)
            Text(formatYuan(o.amountCents), modifier = Modifier.padding(end = 12.dp), fontSize = 14.sp)
            Text(statusLabel(o.status), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
    }
}

@Composable
internal fun AccountTabFooter(scope: CoroutineScope, model: AppViewModel) {
    // Nothing is drawn for the config until it is loaded, and the support line is appended only
    // when supportEmail is not blank.
    model.config?.let { c ->
        Text(
            "${c.appName} · ${c.chineseName} ${c.version}" + if (c.supportEmail.isNotBlank()) "\n客服邮箱 ${c.supportEmail}" else "",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
    }
    OutlinedButton(onClick = { scope.launch { model.logout() } }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Text("退出登录")
    }
}

/**
 * Setting message.value to null is the only dismissal here; orEmpty keeps a null value from
 * reaching Text while this row is still composed.
 */
@Composable
internal fun AccountTabMessage(message: MutableState<String?>) {
    Row(Modifier.padding(start = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(message.value.orEmpty(), modifier = Modifier.weight(1f), fontSize = 13.sp)
        TextButton(onClick = { message.value = null }) { Text("知道了") }
    }
}

@Composable
internal fun ButtonLabelContent(refreshingOrder: MutableState<Boolean>) {
    // While refreshingOrder is true a small spinner sits before the in-progress text; otherwise
    // only the refresh label is shown.
    if (refreshingOrder.value) {
        CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
        Text("刷新中…", modifier = Modifier.padding(start = 6.dp))
    } else {
        Text("刷新订单状态")
    }
}

/** Creates the order, opens its pay link and keeps it as the pending order; failures go to error. */
internal suspend fun payOrder(
    planId: String,
    channelId: String,
    model: AppViewModel,
    context: Context,
    paying: MutableState<Boolean>,
    error: MutableState<String?>,
    message: MutableState<String?>,
    pendingOrder: MutableState<OrderInfo?>,
    reloadKey: MutableState<Int>,
) {
    // paying is set before the request and reset in finally, so it ends false on success, on
    // failure and on cancellation.
    paying.value = true
    error.value = null
    try {
        // A response that isn't a JSON object throws, and its message lands in error through the
        // outer catch.
        val json = model.api.post("/billing/orders", JSONObject().put("planId", planId).put("channelId", channelId)) as? JSONObject
            ?: throw IllegalStateException("下单响应异常")
        // The order is kept as pending before the link is tried, so it stays pending even when no
        // page can be opened.
        pendingOrder.value = OrderInfo.fromJson(json)
        val payUrl = json.optNullableString("payUrl")
        // The inner catch turns any failure to build or start the view intent into a message
        // naming payUrl, so the failure never reaches error and the order still counts as created;
        // FLAG_ACTIVITY_NEW_TASK lets the start work when context is not an Activity.
        message.value = try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(payUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            "订单已创建，请在打开的页面完成支付"
        } catch (e: Exception) {
            "订单已创建，但无法打开支付链接：$payUrl"
        }
        // reloadKey is bumped only after an order was created, never when the request fails.
        reloadKey.value++
    } catch (e: Exception) {
        error.value = e.message ?: "下单失败"
    } finally {
        paying.value = false
    }
}

/** Reads the order again; a paid order is cleared and the profile refreshed. */
internal suspend fun refreshOrderStatus(
    model: AppViewModel,
    info: OrderInfo,
    refreshingOrder: MutableState<Boolean>,
    pendingOrder: MutableState<OrderInfo?>,
    message: MutableState<String?>,
    reloadKey: MutableState<Int>,
    error: MutableState<String?>,
) {
    refreshingOrder.value = true
    try {
        // The order is fetched again by the id of the order passed in, not by whatever
        // pendingOrder holds now.
        val json = model.api.get("/billing/orders/${info.id}") as? JSONObject
            ?: throw IllegalStateException("订单响应异常")
        val order = OrderInfo.fromJson(json)
        // Only the exact string PAID counts as paid; any other status, including PENDING from a
        // missing field, keeps the order pending with its latest data.
        if (order.status == "PAID") {
            pendingOrder.value = null
            message.value = "支付成功，积分已到账"
            // The profile is refreshed only on the paid branch, after pendingOrder is cleared and
            // the success message is set.
            model.refreshProfile()
        } else {
            pendingOrder.value = order
            message.value = "订单状态：${statusLabel(order.status)}"
        }
        // reloadKey is bumped on both branches, but not when the request or the parsing throws.
        reloadKey.value++
    } catch (e: Exception) {
        // Failures go to error, and message keeps whatever text it had before.
        error.value = e.message ?: "查询订单失败"
    } finally {
        refreshingOrder.value = false
    }
}
