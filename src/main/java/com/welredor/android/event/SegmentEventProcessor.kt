/*
 * Keeps the user's current segment set in a BehaviorSubject, paired with the user id.
 * initialiseWithUser seeds the set from the query states, and processEvents adds or removes the
 * segments that events name. process replaces every query-backed segment whenever the query states
 * change. Each step reads the last value and emits a new one, and the set is empty before any
 * seed.
 */
package com.welredor.android.event

import com.welredor.android.engine.QueryStateProvider
import com.welredor.android.engine.model.QueryState
import com.welredor.android.event.db.model.EventEntity
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * The user's segments: the queries whose result holds, plus the segments that the server's
 * "segment_entered" / "segment_exited" events (property "segmentId") name.
 */
internal class SegmentEventProcessor {

    private val segments = BehaviorSubject.create<Pair<String, Set<String>>>()

    /**
     * This is the last emitted set, or empty before the first emission; the user id stored with it
     * is not compared with the caller's.
     */
    private val current get() = segments.value?.second.orEmpty()

    fun initialiseWithUser(userId: String, queryStates: Map<String, QueryState.EventSyncQueryState>) =
        segments.onNext(userId to queryStates.filterValues { it.result }.keys)

    fun processEvents(userId: String, events: Sequence<EventEntity>) =
        segments.onNext(userId to events.fold(current) { set, event ->
            val segment = event.properties["segmentId"] as? String
            // A missing or non-string segmentId leaves the set unchanged whatever the event name.
            // For example, {a} followed by segment_entered b and then segment_exited a gives {b}.
            when {
                segment == null -> set
                event.name == "segment_entered" -> set + segment
                event.name == "segment_exited" -> set - segment
                else -> set
            }
        })

    /** Each query decides its own segment whenever the states change. */
    fun process(queryStateProvider: QueryStateProvider): Completable =
        queryStateProvider.queryStatesObservable
            .doOnNext { (userId, states) ->
                segments.onNext(userId to current.filterNot { it in states }.toSet() + states.filterValues { it.result }.keys)
            }
            .ignoreElements()

    /**
     * Subscribers get the latest pair at once and every later one; hide() stops them from pushing
     * values into the subject.
     */
    fun segmentStateObservable(): Observable<Pair<String, Set<String>>> = segments.hide()
}
