/*
 * Shows a small panel for the current order and lets the user re-check its status. The composable
 * draws a summary line and a hint, then a button whose click passes the shared state holders to
 * onRefreshClick, which runs refreshOrderStatus in the caller's coroutine scope. The button is
 * disabled whenever the refreshingOrder flag is true, and the same flag is handed to the button's
 * label.
 */
package wales.skill.ci

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun OrderStatusContent(
    info: OrderInfo,
    scope: CoroutineScope,
    model: AppViewModel,
    refreshingOrder: MutableState<Boolean>,
    pendingOrder: MutableState<OrderInfo?>,
    message: MutableState<String?>,
    reloadKey: MutableState<Int>,
    error: MutableState<String?>,
) {
    Column(
        modifier = Modifier.padding(10.dp),
    ) {
        // The summary joins the order's plan name, its amountCents formatted by formatYuan, and
        // statusLabel of its status into one string.
        Text(
            "\u5f53\u524d\u8ba2\u5355\uff1a${info.planName} ${formatYuan(info.amountCents)} \u00b7 ${
                statusLabel(
                    info.status,
                )
            }",
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
        // Fixed hint text in the muted onSurfaceVariant color below the summary; it reads no
        // state.
        Text(
            "\u652f\u4ed8\u5b8c\u6210\u540e\u8fd4\u56de\u8fd9\u91cc\uff0c\u70b9\u51fb\u4e0b\u9762\u6309\u94ae\u5237\u65b0\u8ba2\u5355\u72b6\u6001\u3002\u5230\u8d26\u4ee5\u670d\u52a1\u7aef\u9a8c\u7b7e\u901a\u77e5\u4e3a\u51c6\u3002",
            modifier = Modifier.padding(top = 2.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            lineHeight = 17.sp,
        )
        // enabled is read from refreshingOrder on each recomposition, so a click only registers
        // while no refresh is flagged as running, and ButtonLabelContent receives the same flag
        // for its label.
        TextButton(
            onClick = {
                onRefreshClick(
                    scope,
                    model,
                    info,
                    refreshingOrder,
                    pendingOrder,
                    message,
                    reloadKey,
                    error,
                )
            },
            enabled = !refreshingOrder.value,
            content = { ButtonLabelContent(refreshingOrder) },
        )
    }
}

// Refreshes the order status in the background.
private fun onRefreshClick(
    scope: CoroutineScope,
    model: AppViewModel,
    info: OrderInfo,
    refreshingOrder: MutableState<Boolean>,
    pendingOrder: MutableState<OrderInfo?>,
    message: MutableState<String?>,
    reloadKey: MutableState<Int>,
    error: MutableState<String?>,
) {
    // launch returns at once, so the click handler does not block the UI thread, and the coroutine
    // is cancelled along with the scope passed in.
    scope.launch {
        refreshOrderStatus(
            model,
            info,
            refreshingOrder,
            pendingOrder,
            message,
            reloadKey,
            error,
        )
    }
}
