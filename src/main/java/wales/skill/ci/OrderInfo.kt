/*
 * A top-up order parsed from JSON; a missing status counts as PENDING.
 */
package wales.skill.ci

import org.json.JSONObject

data class OrderInfo(
    val id: String,
    val planName: String,
    val amountCents: Int,
    val status: String,
) {
    companion object {
        fun fromJson(o: JSONObject) = OrderInfo(
            id = o.optString("id"),
            planName = o.optString("planName"),
            amountCents = o.optInt("amountCents", 0),
            status = o.optString("status", "PENDING"),
        )
    }
}
