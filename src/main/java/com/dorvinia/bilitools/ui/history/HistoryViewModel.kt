/*
 * The history's state and its loading: pages of the account's watch history, jumps to a page, and
 * the filters.
 */
package com.dorvinia.bilitools.ui.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorvinia.bilitools.core.AppContainer
import com.dorvinia.bilitools.core.AppLog
import com.dorvinia.bilitools.data.BiliApiException
import com.dorvinia.bilitools.data.model.HistoryItem
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** A history row and the page it came on. */
data class HistoryListEntry(val item: HistoryItem, val page: Int)

/**
 * The loaded pages of the history, from [firstPage] to [lastPage], as [entries]; [page] is the one
 * in view. [filter], [customRange] (epoch seconds) and [keyword] narrow it.
 */
data class HistoryUiState(
    val entries: List<HistoryListEntry> = emptyList(),
    val page: Int = 1,
    val firstPage: Int = 1,
    val lastPage: Int = 0,
    val totalPages: Int = 1,
    val loading: Boolean = false,
    val loadingPrevious: Boolean = false,
    val errorText: String? = null,
    val filter: HistoryTimeFilter = HistoryTimeFilter.All,
    val customRange: Pair<Long, Long>? = null,
    val keyword: String = "",
) {
    fun isEmpty(): Boolean = entries.isEmpty()

    val endReached: Boolean get() = lastPage >= totalPages
}

class HistoryViewModel(private val container: AppContainer) : ViewModel() {
    private val _state = MutableStateFlow(HistoryUiState())
    val state: StateFlow<HistoryUiState> = _state.asStateFlow()
    private var job: Job? = null

    /** Loads [page], kept within the pages there are, anew, dropping what was loaded; returns the page it loads. */
    fun jumpTo(page: Int): Int = page.coerceIn(1, _state.value.totalPages.coerceAtLeast(1)).also { load(it, replace = true) }

    fun refresh() {
        jumpTo(1)
    }

    /** Adds the page after the last loaded one, near the end of the list. */
    fun loadNextPage() {
        val state = _state.value
        if (!state.loading && !state.endReached && state.errorText == null) load(state.lastPage + 1, replace = false)
    }

    /** Adds the page before the first loaded one, at the top of the list. */
    fun loadPreviousPage() {
        val state = _state.value
        if (!state.loading && state.firstPage > 1) load(state.firstPage - 1, replace = false)
    }

    fun onVisiblePageChange(page: Int) = _state.update { it.copy(page = page) }

    fun setFilter(filter: HistoryTimeFilter, customRange: Pair<Long, Long>? = null, keyword: String = _state.value.keyword) {
        _state.update { it.copy(filter = filter, customRange = customRange, keyword = keyword) }
        refresh()
    }

    private fun load(page: Int, replace: Boolean) {
        job?.cancel()
        val previous = !replace && page < _state.value.firstPage
        _state.update { it.copy(loading = true, loadingPrevious = previous, errorText = null) }
        job = viewModelScope.launch {
            try {
                val state = _state.value
                val (start, end) = range(state)
                val result = container.accountRepository.history(page, PAGE_SIZE, state.keyword, start, end)
                val entries = result.items.map { HistoryListEntry(it, page) }
                _state.update { current ->
                    current.copy(
                        entries = when {
                            replace -> entries
                            previous -> entries + current.entries
                            else -> current.entries + entries
                        },
                        firstPage = if (replace || previous) page else current.firstPage,
                        lastPage = if (replace || !previous) page else current.lastPage,
                        page = if (replace) page else current.page,
                        totalPages = ((result.total + PAGE_SIZE - 1) / PAGE_SIZE).coerceAtLeast(1),
                        loading = false,
                        loadingPrevious = false,
                    )
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                AppLog.w("HistoryViewModel", "[history] page $page failed", error)
                val text = if (error is BiliApiException) "${error.message} (${error.code})" else error.message ?: error.javaClass.simpleName
                _state.update { it.copy(loading = false, loadingPrevious = false, errorText = text) }
            }
        }
    }

    /** The filter's time range in epoch seconds, open ends as null. */
    private fun range(state: HistoryUiState): Pair<Long?, Long?> {
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone).atStartOfDay(zone).toEpochSecond()
        return when (state.filter) {
            HistoryTimeFilter.All -> null to null
            HistoryTimeFilter.Today -> today to null
            HistoryTimeFilter.Yesterday -> today - DAY to today - 1
            HistoryTimeFilter.Week -> today - 6 * DAY to null
            HistoryTimeFilter.Custom -> state.customRange?.let { it.first to it.second } ?: (null to null)
        }
    }

    private companion object {
        const val PAGE_SIZE = 10
        const val DAY = 86_400L
    }
}
