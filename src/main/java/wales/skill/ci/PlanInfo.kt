/*
 * A top-up plan parsed from JSON: the credits it gives, any bonus, and its price in cents.
 */
package wales.skill.ci

import org.json.JSONObject

data class PlanInfo(
    val id: String,
    val name: String,
    val credits: Double,
    val bonusCredits: Double,
    val priceCents: Int,
) {
    companion object {
        fun fromJson(o: JSONObject) = PlanInfo(
            id = o.optString("id"),
            name = o.optString("name"),
            credits = o.optNumber("credits"),
            bonusCredits = o.optNumber("bonusCredits"),
            priceCents = o.optInt("priceCents", 0),
        )
    }
}
