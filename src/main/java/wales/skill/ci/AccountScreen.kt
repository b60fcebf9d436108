/*
 * Builds the account tab. A keyed effect fetches billing plans, payment channels and orders into
 * remembered state holders, and a lazy list shows a user header, plan and channel selection, the
 * orders and a footer. Incrementing reloadKey, as the refresh button does, restarts the effect and
 * so fetches again. Selection, message, order, loading and error holders go whole to the action
 * section, so it reads and writes the same state the tab renders. Helpers at the end turn order
 * status codes into display labels and cent amounts into yuan text.
 */
package wales.skill.ci

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.isActive
import kotlin.coroutines.cancellation.CancellationException

import java.util.Locale

import org.json.JSONArray

@Composable
fun AccountTab(model: AppViewModel) {
    // The scope lasts as long as this composable and is handed to child sections, so work can be
    // launched from their click handlers.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // --- State ---
    val plans = remember { mutableStateOf<List<PlanInfo>>(emptyList()) }
    val channels = remember { mutableStateOf<List<PaymentChannelInfo>>(emptyList()) }
    val orders = remember { mutableStateOf<List<OrderInfo>>(emptyList()) }
    val selectedPlanId = remember { mutableStateOf<String?>(null) }
    val selectedChannelId = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val paying = remember { mutableStateOf(false) }
    val refreshingOrder = remember { mutableStateOf(false) }
    val pendingOrder = remember { mutableStateOf<OrderInfo?>(null) }
    // Serves only as the effect key, so its value matters only in that it changes.
    val reloadKey = remember { mutableStateOf(0) }

    // Runs on first composition and again whenever reloadKey changes, cancelling any run still in
    // progress.
    LaunchedEffect(reloadKey.value) {
        loading.value = true
        error.value = null
        try {
            // The requests run one after another, and a response that is not a JSON array is
            // treated as an empty list.
            val plansJson = model.api.get("/billing/plans") as? JSONArray ?: JSONArray()
            val channelsJson = model.api.get("/billing/channels") as? JSONArray ?: JSONArray()
            val ordersJson = model.api.get("/billing/orders") as? JSONArray ?: JSONArray()
            // The lists are assigned only after all three requests return, so if any request
            // throws, the previous lists stay as they were.
            plans.value = plansJson.objects().map { PlanInfo.fromJson(it) }
            channels.value = channelsJson.objects().map { PaymentChannelInfo.fromJson(it) }
            orders.value = ordersJson.objects().map { OrderInfo.fromJson(it) }
            // Keep the current selection only if it still exists in the reloaded list
            if (selectedPlanId.value == null || plans.value.none { it.id == selectedPlanId.value }) {
                // Falls back to the first plan, or to null when the list is empty. For example, a
                // selected "b" with reloaded plans [a, c] becomes "a".
                selectedPlanId.value = plans.value.firstOrNull()?.id
            }
            if (selectedChannelId.value == null || channels.value.none { it.id == selectedChannelId.value }) {
                selectedChannelId.value = channels.value.firstOrNull()?.id
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Shows the exception message, or a fixed fallback text when the message is null.
            error.value = e.message ?: "加载失败"
        } finally {
            // Placed in finally so the loading flag is cleared after both success and failure; a run
            // cancelled by a newer one leaves it to that run.
            if (isActive) loading.value = false
        }
        // Runs after the try block, so the profile is refreshed whether or not the billing load
        // failed.
        model.refreshProfile()
    }

    val user = model.user

    // --- Main layout ---
    Column(modifier = Modifier.fillMaxSize()) {
        CiTopBar(
            title = "我的",
            actions = {
                IconButton(onClick = { reloadKey.value++ }) {
                    Icon(Icons.Default.Refresh, contentDescription = "刷新")
                }
            }
        )
        ErrorText(error.value, Modifier.padding(horizontal = 16.dp))

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // ================================================================
            // Item 0: User header
            // ================================================================
            item {
                AccountTabHeader(user)
            }

            // ================================================================
            // Item 1: Plan and channel selection
            // ================================================================
            item {
                // Receives the state holders rather than their values, so it can write selections,
                // the message, the order and its flags, the error and reloadKey directly.
                AccountItemContent(
                    scope = scope,
                    model = model,
                    context = context,
                    loading = loading,
                    message = message,
                    plans = plans,
                    selectedPlanId = selectedPlanId,
                    channels = channels,
                    selectedChannelId = selectedChannelId,
                    paying = paying,
                    error = error,
                    pendingOrder = pendingOrder,
                    reloadKey = reloadKey,
                    refreshingOrder = refreshingOrder
                )
            }

            // ================================================================
            // Item 2: Order List Title
            // ================================================================
            item {
                AccountTabOrdersTitle()
            }

            // ================================================================
            // Item 3 (empty placeholder) or Order List
            // ================================================================
            if (orders.value.isEmpty()) {
                // When there are no orders, this single placeholder item takes the place of the
                // whole order list.
                item {
                    accountEmptyOrders()
                }
            } else {
                // Order ids are used as item keys, and Compose lazy lists require keys to be
                // unique, so duplicate ids in a response fail at runtime.
                items(orders.value, key = { it.id }) { o ->
                    AccountTabOrderItem(o)
                }
            }

            // ================================================================
            // Last item: Footer
            // ================================================================
            item {
                AccountTabFooter(
                    scope = scope,
                    model = model
                )
            }
        }
    }
}

// ============================================================================
// Formatting helpers
// ============================================================================

internal fun statusLabel(status: String): String = when (status) {
    "PENDING" -> "待支付"
    "PAID" -> "已支付"
    "CANCELLED" -> "已取消"
    "FAILED" -> "支付失败"
    "REFUNDED" -> "已退款"
    else -> status
}

/**
 * Locale.US keeps the decimal point fixed on any device locale. For example, 1999 cents gives
 * "¥19.99" and 5 cents gives "¥0.05".
 */
internal fun formatYuan(cents: Int): String =
    "\u00A5" + String.format(Locale.US, "%.2f", cents / 100.0)
