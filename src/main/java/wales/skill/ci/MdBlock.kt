/*
 * Private value pairing block text with a code flag and language tag.
 */
package wales.skill.ci

private data class MdBlock(
    val isCode: Boolean,
    val text: String,
    val lang: String = "",
)
