/*
 * What the job tests share: the backend stand-in (one per test process, the app pointed at it),
 * an account made through the app's own CiApi, and short waits on what the screen shows.
 */
package wales.skill.ci

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import wales.skill.ci.stub.BackendStandIn
import java.util.UUID

val standIn: BackendStandIn = BackendStandIn.forApp()

val app: Application get() = ApplicationProvider.getApplicationContext()

fun newEmail() = "u${UUID.randomUUID().toString().take(8)}@example.com"

/** Registers an account on the stand-in through CiApi and returns its tokens and user. */
fun registerAccount(email: String, password: String = "secret1"): JSONObject = runBlocking {
    val api = CiApi(AuthStore(app))
    api.post("/auth/email-code", JSONObject().put("email", email).put("purpose", "register"))
    api.post(
        "/auth/register",
        JSONObject().put("email", email).put("password", password).put("code", standIn.emailCodes.getValue(email)),
    ) as JSONObject
}

/** Stores a new account's tokens as a previous run of the app would have, and returns them. */
fun storeNewSession(): JSONObject = registerAccount(newEmail()).also {
    AuthStore(app).save(it.getString("accessToken"), it.getString("refreshToken"))
}

/** Launches the app over a stored session of a new account. */
fun launchSignedIn(): ActivityScenario<MainActivity> {
    storeNewSession()
    return ActivityScenario.launch(MainActivity::class.java)
}

fun ActivityScenario<MainActivity>.vm(): AppViewModel {
    lateinit var vm: AppViewModel
    onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
    return vm
}

@OptIn(ExperimentalTestApi::class)
fun ComposeTestRule.shows(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    waitUntilAtLeastOneExists(hasText(text, substring), 15_000)
    return onAllNodes(hasText(text, substring))[0]
}

@OptIn(ExperimentalTestApi::class)
fun ComposeTestRule.button(text: String): SemanticsNodeInteraction {
    val matcher = hasText(text) and hasClickAction()
    waitUntilAtLeastOneExists(matcher, 15_000)
    val node = onNode(matcher)
    // Off-screen buttons in a scrolling list are scrolled into view, as a user would.
    return if (onAllNodes(matcher and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isEmpty()) node
    else node.performScrollTo()
}

/** Scrolls the screen's lazy list until a node that matches is composed and shown. */
fun ComposeTestRule.scrollTo(matcher: SemanticsMatcher) = onNode(hasScrollToNodeAction()).performScrollToNode(matcher)

fun ComposeTestRule.field(label: String): SemanticsNodeInteraction = onNode(hasSetTextAction() and hasText(label))

/**
 * Resets the stand-in's settings. Robolectric makes a new Application for each test, while
 * AndroidViewModelFactory keeps the first one in a static field; that is cleared, so the app's
 * view model reads this test's stored session.
 */
fun resetForTest(): Unit = standIn.run {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    latestVersionCode = 5
    latestVersionName = "0.4.0"
    minSupportedVersionCode = 1
    replyCost = 1.0
    chunkDelayMillis = 40L
    plans.removeAll { it.getString("id") == "plan-new" }
}

/** What each job test starts from: a Compose rule for the screens, and the stand-in reset around it. */
abstract class JobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    @After
    fun reset() = resetForTest()
}
