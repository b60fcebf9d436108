/*
 * Cancels the job that the shared holder holds when the owning disposable effect is disposed, and
 * does nothing if the holder is null.
 */
package wales.skill.ci

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

class StreamJobDisposable(private val streamJob: MutableState<Job?>) : DisposableEffectResult {
    override fun dispose() { streamJob.value?.cancel() }
}
