/*
 * Describes a selectable model parsed from JSON, with a display label for its multiplier.
 */
package wales.skill.ci

import java.util.Locale

import org.json.JSONObject

data class ModelInfo(
    val id: String,
    val displayName: String,
    val description: String?,
    val multiplier: Double,
    val isDefault: Boolean,
) {
    /**
     * Locale.US keeps a dot separator, so a multiplier of 1.5 gives "x1.50".
     */
    val multiplierLabel: String get() = "x" + String.format(Locale.US, "%.2f", multiplier)

    companion object {
        // optNumber accepts both numbers and numeric strings for multiplier, falling back to 1.0.
        fun fromJson(o: JSONObject) = ModelInfo(
            id = o.optString("id"),
            displayName = o.optString("displayName"),
            description = o.optNullableString("description"),
            multiplier = o.optNumber("multiplier", 1.0),
            isDefault = o.optBoolean("isDefault", false),
        )
    }
}
