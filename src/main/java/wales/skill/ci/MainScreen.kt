/*
 * The signed-in screen: a chat tab and the account tab ("我的"). The chat tab lists conversations,
 * starts a new AI conversation with a chosen model, and opens one to send messages whose replies
 * stream in through CiApi.streamSse and handleStreamEvent.
 */
package wales.skill.ci

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

@Composable
fun MainScreen(vm: AppViewModel) {
    // Tab 0 is chat and 1 the account tab; only the chosen one is composed, so switching away from
    // chat drops ChatScreen's remembered state, such as the open conversation and the typed input.
    var tab by remember { mutableStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.weight(1f)) {
            if (tab == 0) ChatScreen(vm) else AccountTab(vm)
        }
        TabRow(selectedTabIndex = tab) {
            Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("对话") })
            Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("我的") })
        }
    }
}

@Composable
private fun ChatScreen(vm: AppViewModel) {
    val scope = rememberCoroutineScope()
    // Lists, streaming flags and error are kept as MutableState holders instead of delegated vars
    // so the holders themselves can be passed to handleStreamEvent and ChatMessageItem.
    val conversations = remember { mutableStateOf<List<ConversationInfo>>(emptyList()) }
    var current by remember { mutableStateOf<ConversationInfo?>(null) }
    var selectedModelId by remember { mutableStateOf<String?>(null) }
    var input by remember { mutableStateOf("") }
    val messages = remember { mutableStateOf<List<MessageInfo>>(emptyList()) }
    val conversationType = remember { mutableStateOf("AI") }
    val streaming = remember { mutableStateOf(false) }
    val activeAssistantId = remember { mutableStateOf<String?>(null) }
    // An empty string means no error, and ErrorText shows nothing for it.
    val error = remember { mutableStateOf("") }
    val streamJob = remember { mutableStateOf<Job?>(null) }
    // Leaving the chat cancels a reply still streaming.
    DisposableEffect(Unit) { StreamJobDisposable(streamJob) }

    // Runs one request in the composition scope, clearing the error first and showing a failure's
    // message; unlike send, it keeps no handle on the job.
    fun load(action: suspend () -> Unit) {
        error.value = ""
        scope.launch {
            try {
                action()
            } catch (e: Exception) {
                error.value = e.message ?: "加载失败"
            }
        }
    }

    // Messages and type are set before current, so the chat view appears with its messages loaded;
    // on failure current stays as it was and the list remains.
    fun open(conv: ConversationInfo) = load {
        val arr = vm.api.get("/conversations/${conv.id}/messages") as? JSONArray ?: JSONArray()
        messages.value = arr.objects().map { MessageInfo.fromJson(it) }
        conversationType.value = conv.type
        current = conv
    }

    fun send(conv: ConversationInfo) {
        val text = input.trim()
        // Blank input, or a reply already streaming, makes send do nothing and leaves the input as
        // typed.
        if (text.isEmpty() || streaming.value) return
        // Input is cleared before the request, so a failed send does not restore the text.
        input = ""
        error.value = ""
        // The job is stored so the back button and the disposal of this screen can cancel a reply
        // in flight.
        streamJob.value = scope.launch {
            try {
                val resp = vm.api.post("/conversations/${conv.id}/messages", JSONObject().put("content", text)) as? JSONObject
                    ?: throw IllegalStateException("发送失败")
                val assistant = MessageInfo.fromJson(resp.getJSONObject("assistantMessage"))
                // The response carries both the saved user message and the assistant message; both
                // are appended in that order, and the assistant id becomes the one the stream
                // fills.
                messages.value = messages.value + MessageInfo.fromJson(resp.getJSONObject("userMessage")) + assistant
                activeAssistantId.value = assistant.id
                // streaming turns true only after the post succeeds; streamSse then runs in this
                // job and hands each event to handleStreamEvent with the assistant id and the
                // shared holders.
                streaming.value = true
                vm.api.streamSse(assistant.id) { ev, data ->
                    handleStreamEvent(ev, data, assistant.id, vm, messages, streaming, activeAssistantId, error)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a back press or leaving the screen is not shown as a
                // send error.
                throw e
            } catch (e: Exception) {
                // Any other failure, whether posting or streaming, resets the streaming state and
                // shows its message.
                streaming.value = false
                activeAssistantId.value = null
                error.value = e.message ?: "发送失败"
            }
        }
    }

    val conv = current
    if (conv == null) {
        // This effect lives only in the list branch, so it runs again and reloads the list each
        // time the user returns from a conversation.
        LaunchedEffect(Unit) {
            load {
                val arr = vm.api.get("/conversations") as? JSONArray ?: JSONArray()
                conversations.value = arr.objects().map { ConversationInfo.fromJson(it) }
            }
        }
        // An explicit choice wins, then the model marked default, then the first model; with no
        // models modelId is null and the start button is disabled. Example: models a and b with b
        // default and nothing picked gives b.
        val modelId = selectedModelId ?: (vm.models.firstOrNull { it.isDefault } ?: vm.models.firstOrNull())?.id
        Column(Modifier.fillMaxSize()) {
            CiTopBar("对话")
            ErrorText(error.value, Modifier.padding(horizontal = 16.dp))
            LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item {
                    CiCard(Modifier.fillMaxWidth()) {
                        Text("新建 AI 对话", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        vm.models.forEach { m ->
                            Row(
                                Modifier.fillMaxWidth().clickable { selectedModelId = m.id },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                RadioButton(selected = modelId == m.id, onClick = { selectedModelId = m.id })
                                Text(m.displayName, modifier = Modifier.weight(1f), fontSize = 14.sp)
                                Text(m.multiplierLabel, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                            }
                        }
                        // A new conversation starts with an empty message list; it is not added to
                        // conversations, which reload from the server on return to the list.
                        PrimaryButton("开始新对话", {
                            load {
                                val body = JSONObject().put("type", "AI").put("modelId", modelId)
                                val created = vm.api.post("/conversations", body) as? JSONObject
                                    ?: throw IllegalStateException("创建对话失败")
                                messages.value = emptyList()
                                conversationType.value = "AI"
                                current = ConversationInfo.fromJson(created)
                            }
                        }, Modifier.fillMaxWidth().padding(top = 8.dp), enabled = modelId != null)
                    }
                }
                // Rows are keyed by conversation id so each stays tied to its conversation when
                // the list reloads.
                items(conversations.value, key = { it.id }) { c ->
                    Row(Modifier.fillMaxWidth().clickable { open(c) }.padding(vertical = 10.dp)) {
                        Text(c.title, modifier = Modifier.weight(1f), fontSize = 15.sp)
                        Text(formatShortTime(c.updatedAt), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    }
                }
            }
        }
    } else {
        val listState = rememberLazyListState()
        // Keyed by message count and the last message's content length, so it re-runs both when a
        // message is added and as streamed text grows the last one. Example: four messages scroll
        // to index 3.
        LaunchedEffect(messages.value.size, messages.value.lastOrNull()?.content?.length) {
            if (messages.value.isNotEmpty()) listState.scrollToItem(messages.value.size - 1)
        }
        Column(Modifier.fillMaxSize()) {
            // Going back cancels any streaming job and clears the flag before closing the
            // conversation; messages stay until another conversation is opened or created.
            CiTopBar(conv.title, actions = {
                TextButton(onClick = {
                    streamJob.value?.cancel()
                    streaming.value = false
                    current = null
                }) { Text("返回") }
            })
            LazyColumn(
                modifier = Modifier.weight(1f),
                state = listState,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The item function is built from the current messages and the shared holders,
                // then called with each item's scope and index.
                val item = ChatMessageItem(messages.value, conversationType, streaming, activeAssistantId)
                // Items are keyed by message id so rows keep their identity while the streamed
                // message updates.
                items(messages.value.size, key = { messages.value[it].id }) { index -> item(this, index) }
            }
            ErrorText(error.value, Modifier.padding(horizontal = 16.dp))
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(input, { input = it }, Modifier.weight(1f), placeholder = { Text("输入消息") })
                if (streaming.value) {
                    // Stop only asks the server to stop the active reply; streaming and the stream
                    // job are left as they are here, and with no active id the tap does nothing.
                    TextButton(onClick = {
                        activeAssistantId.value?.let { id -> load { vm.api.post("/messages/$id/stop") } }
                    }) { Text("停止") }
                } else {
                    TextButton(onClick = { send(conv) }) { Text("发送") }
                }
            }
        }
    }
}

@Composable
fun UserBubbleContent(msg: MessageInfo) {
    Text(msg.content, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp), fontSize = 15.sp)
}

@Composable
fun ReasoningBubbleContent(msg: MessageInfo) {
    Column(Modifier.padding(10.dp)) {
        Text("思考过程", fontSize = 11.sp, fontWeight = FontWeight.Medium, color = MaterialTheme.colorScheme.primary)
        Text(msg.reasoningContent, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
fun ThinkingIndicator(modifier: Modifier = Modifier, fontSize: TextUnit = 14.sp) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
        // fontSize goes in through a TextStyle so callers can shrink the label; it defaults to 14
        // sp.
        Text("思考中…", modifier = Modifier.padding(start = 8.dp), style = TextStyle(fontSize = fontSize), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
