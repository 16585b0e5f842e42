package com.welredor.android.thirdparty

import com.welredor.android.engine.EventSyncQueryStateProvider
import com.welredor.android.engine.model.QueryState
import io.reactivex.Completable

/**
 * Would track third-party data events as the query states change; with no third-party data
 * (see [ThirdPartyDataProcessor]) there are none.
 */
internal class ThirdPartyDataEventProcessor {
    @Suppress("UNUSED_PARAMETER")
    fun process(
        initialQueryStates: Pair<String, Map<String, QueryState.EventSyncQueryState>>,
        queryStateProvider: EventSyncQueryStateProvider
    ): Completable = Completable.complete()
}
