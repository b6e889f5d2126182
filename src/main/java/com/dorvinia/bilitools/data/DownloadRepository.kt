/*
 * The download records: queued groups and their tasks, kept in a file across restarts.
 */
package com.dorvinia.bilitools.data

import android.content.Context
import com.dorvinia.bilitools.data.model.DownloadGroup
import com.dorvinia.bilitools.data.model.DownloadItem
import com.dorvinia.bilitools.data.model.DownloadSubmitConfig
import com.dorvinia.bilitools.ui.parse.DownloadEnqueueResult
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DownloadRepository(context: Context) {
    private val file = File(context.applicationContext.filesDir, "downloads/records.json")
    private val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        .adapter<List<DownloadGroup>>(Types.newParameterizedType(List::class.java, DownloadGroup::class.java))
    private val mutex = Mutex()
    private var loaded = false
    private val _groups = MutableStateFlow<List<DownloadGroup>>(emptyList())
    val groups: StateFlow<List<DownloadGroup>> = _groups.asStateFlow()

    /** Reads the saved records once; what the last run left unfinished comes back by DownloadRestartPolicy. */
    suspend fun ensureLoaded() = mutex.withLock {
        if (loaded) return@withLock
        val saved = withContext(Dispatchers.IO) { if (file.exists()) adapter.fromJson(file.readText()).orEmpty() else emptyList() }
        _groups.value = saved.map { group ->
            group.copy(tasks = group.tasks.map { task ->
                val restored = DownloadRestartPolicy.restore(task.status, task.userPaused)
                task.copy(
                    status = restored.status,
                    userPaused = restored.userPaused,
                    error = if (restored.interruptedBySystem) INTERRUPTED else task.error,
                )
            })
        }
        loaded = true
    }

    /** Adds the groups that [build] prepares; a failure to prepare queues nothing and is returned. */
    suspend fun submitDownloads(build: suspend () -> DownloadSubmitConfig): Pair<DownloadEnqueueResult, Throwable?> {
        val config = try {
            build()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            return DownloadEnqueueResult(queuedGroups = 0) to error
        }
        update { it + config.groups }
        return DownloadEnqueueResult(config.groups.size, config.failedItems) to null
    }

    /** Changes one task's record. */
    suspend fun updateTask(id: Long, transform: (DownloadItem) -> DownloadItem) = update { groups ->
        groups.map { group -> group.copy(tasks = group.tasks.map { if (it.id == id) transform(it) else it }) }
    }

    /** Changes the records and saves them. */
    suspend fun update(transform: (List<DownloadGroup>) -> List<DownloadGroup>) = mutex.withLock {
        val groups = transform(_groups.value)
        _groups.value = groups
        withContext(Dispatchers.IO) {
            file.parentFile?.mkdirs()
            file.writeText(adapter.toJson(groups))
        }
    }

    companion object {
        /** The error of a task that the app's end cut off. */
        const val INTERRUPTED = "interrupted"
    }
}
