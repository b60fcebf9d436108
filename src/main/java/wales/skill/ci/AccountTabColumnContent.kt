/*
 * Draws an account top-up panel from shared Compose state. The panel offers a recharge heading,
 * plan and payment-channel radio lists, a pay button and a card for the current pending order.
 * Every value it shows or changes lives in MutableState objects passed in from outside, so other
 * composables and coroutines that hold the same objects see the same selections and flags. While
 * loading is true only a spinner row is drawn. Otherwise a click on the pay button launches
 * payOrder with the chosen plan and channel ids, and a non-null pendingOrder adds an order card
 * drawn by OrderStatusContent.
 */
package wales.skill.ci

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Works as a composable ColumnScope lambda. It owns no state of its own; each field is either a
 * collaborator or a state holder whose writes trigger recomposition wherever that holder is read.
 */
private class AccountTabColumnContent(
    private val scope: CoroutineScope,
    private val model: AppViewModel,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val plans: MutableState<List<PlanInfo>>,
    private val selectedPlanId: MutableState<String?>,
    private val channels: MutableState<List<PaymentChannelInfo>>,
    private val selectedChannelId: MutableState<String?>,
    private val paying: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val pendingOrder: MutableState<OrderInfo?>,
    private val reloadKey: MutableState<Int>,
    private val refreshingOrder: MutableState<Boolean>,
) {
    /**
     * Runs the content inside the caller's ColumnScope, so receiver-scoped modifiers such as
     * Modifier.weight resolve.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope): Unit =
        columnScope.run {
            Column {
            Text("充值", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // Loading takes priority: while it is true, the message, lists, button and order card
            // are all hidden, not just disabled.
            if (loading.value) {
                Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    Text("加载中…", modifier = Modifier.padding(start = 8.dp), fontSize = 12.sp)
                }
            } else {
                // A null, empty or whitespace-only message shows no banner at all.
                message.value?.takeIf { it.isNotBlank() }?.let {
                    Surface(
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        shape = RoundedCornerShape(10.dp),
                        color = MaterialTheme.colorScheme.secondaryContainer,
                    ) {
                        // Receives the state holder rather than its text, so the message
                        // composable can read or clear the message itself.
                        AccountTabMessage(message)
                    }
                }

                // 套餐列表（单选）
                if (plans.value.isEmpty()) {
                    // With no plans, no radio rows exist and selectedPlanId can only stay as set
                    // elsewhere; the pay button stays disabled while it is null.
                    Text(
                        "管理员尚未配置充值套餐。",
                        modifier = Modifier.padding(top = 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                    )
                } else {
                    Text(
                        "选择套餐",
                        modifier = Modifier.padding(top = 10.dp, bottom = 2.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                    // Selection is stored by id, not by list index, so reordering the list keeps
                    // the choice; an id missing from the current list leaves every radio
                    // unselected.
                    plans.value.forEach { plan ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { selectedPlanId.value = plan.id }
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Both the row click and the radio click write the same id, so either
                            // target selects the plan.
                            RadioButton(
                                selected = selectedPlanId.value == plan.id,
                                onClick = { selectedPlanId.value = plan.id },
                            )
                            Column(modifier = Modifier.weight(1f)) {
                                Text(plan.name, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                                // The bonus suffix is appended only when bonusCredits is above
                                // zero. With bonusCredits of 0 the line ends after the credited
                                // amount.
                                Text(
                                    "到账 ${formatCredits(plan.credits)} 积分" +
                                        if (plan.bonusCredits > 0) "（含赠送 ${formatCredits(plan.bonusCredits)}）" else "",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 12.sp,
                                )
                            }
                            // Prices are held as integer cents and turned into yuan text only for
                            // display.
                            Text(
                                formatYuan(plan.priceCents),
                                color = MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }

                // 支付通道（单选）
                if (channels.value.isEmpty()) {
                    // With no channels, selectedChannelId cannot be set here, which keeps the pay
                    // button disabled unless a value arrived from outside.
                    Text(
                        "管理员尚未配置支付渠道，暂时无法在线充值。",
                        modifier = Modifier.padding(top = 10.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                    )
                } else {
                    Text(
                        "选择支付方式",
                        modifier = Modifier.padding(top = 10.dp, bottom = 2.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                    // Mirrors the plan list: same id-based single selection, written from both the
                    // row and the radio.
                    channels.value.forEach { ch ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { selectedChannelId.value = ch.id }
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(
                                selected = selectedChannelId.value == ch.id,
                                onClick = { selectedChannelId.value = ch.id },
                            )
                            Text(ch.name, modifier = Modifier.weight(1f), fontSize = 14.sp)
                            // payType is shown as is, with no mapping to a friendlier label.
                            Text(ch.payType, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                        }
                    }
                }

                Spacer(Modifier.height(10.dp))
                // The button is enabled only when both ids are non-null. Its spinner follows
                // paying, so a payment in progress shows as loading on the button.
                PrimaryButton(
                    text = "立即充值",
                    onClick = {
                        val planId = selectedPlanId.value
                        val channelId = selectedChannelId.value
                        if (planId == null || channelId == null) {
                            // Re-reads both selections at click time and, if either is still null,
                            // reports it through the shared message instead of launching anything.
                            message.value = "请选择套餐和支付方式"
                        } else {
                            // Runs on the injected scope so the suspend call outlives this
                            // recomposition. It receives the paying, error, message, pendingOrder
                            // and reloadKey holders together with the selected plan and channel
                            // ids.
                            scope.launch {
                                payOrder(planId, channelId, model, context, paying, error, message, pendingOrder, reloadKey)
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(46.dp),
                    enabled = selectedPlanId.value != null && selectedChannelId.value != null,
                    loading = paying.value,
                )

                // 当前待处理订单
                pendingOrder.value?.let { order ->
                    Spacer(Modifier.height(12.dp))
                    // Appears only while pendingOrder is non-null and disappears as soon as that
                    // state is cleared.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant,
                    ) {
                        // The order card gets refreshingOrder and the same pendingOrder, message,
                        // reloadKey and error holders, so its actions update the same state this
                        // panel reads.
                        OrderStatusContent(order, scope, model, refreshingOrder, pendingOrder, message, reloadKey, error)
                    }
                }
            }
            }
        }
}

/** The card content that AccountItemContent draws: the panel above, run in the card's column. */
@Composable
internal fun ColumnScope.AccountCardContent(
    scope: CoroutineScope,
    model: AppViewModel,
    context: Context,
    loading: MutableState<Boolean>,
    message: MutableState<String?>,
    plans: MutableState<List<PlanInfo>>,
    selectedPlanId: MutableState<String?>,
    channels: MutableState<List<PaymentChannelInfo>>,
    selectedChannelId: MutableState<String?>,
    paying: MutableState<Boolean>,
    error: MutableState<String?>,
    pendingOrder: MutableState<OrderInfo?>,
    reloadKey: MutableState<Int>,
    refreshingOrder: MutableState<Boolean>,
) = AccountTabColumnContent(
    scope, model, context, loading, message, plans, selectedPlanId, channels, selectedChannelId,
    paying, error, pendingOrder, reloadKey, refreshingOrder,
)(this)
