/*
 * Wraps the account section of a lazy list item in a full-width card. AccountItemContent has no
 * logic of its own. It forwards all fourteen state holders and collaborators unchanged to
 * AccountCardContent inside CiCard, so the caller keeps ownership of that state and sees any
 * change made further down.
 */
package wales.skill.ci

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.AccountItemContent(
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
) {
    // fillMaxWidth stretches the card across the item. The arguments are passed by position, so
    // their order must match AccountCardContent's parameter list.
    CiCard(
        modifier = Modifier.fillMaxWidth(),
        content = {
            AccountCardContent(
                scope,
                model,
                context,
                loading,
                message,
                plans,
                selectedPlanId,
                channels,
                selectedChannelId,
                paying,
                error,
                pendingOrder,
                reloadKey,
                refreshingOrder,
            )
        },
    )
}
