/*
 * A payment channel parsed from JSON, with its pay type shown as the server names it.
 */
package wales.skill.ci

import org.json.JSONObject

data class PaymentChannelInfo(
    val id: String,
    val name: String,
    val payType: String,
) {
    companion object {
        fun fromJson(o: JSONObject) = PaymentChannelInfo(
            id = o.optString("id"),
            name = o.optString("name"),
            payType = o.optString("payType"),
        )
    }
}
