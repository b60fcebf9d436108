package wales.skill.ci

/** 人机校验题摘要。 */
data class VerificationInfo(
    val id: String,
    val question: String,
    val expiresAt: String,
    val minAnswerChars: Int,
    val minAnswerSeconds: Int,
)
