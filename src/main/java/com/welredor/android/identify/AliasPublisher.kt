package com.welredor.android.identify

import com.welredor.android.Alias
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.identify.api.IdentifyApi
import com.welredor.android.identify.api.model.IdentifyBody
import com.welredor.android.identify.db.model.AliasInfo
import com.welredor.android.identity.AliasProvider
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

/**
 * Identifies the user by the app's aliases and the providers' ones; the server answers with the
 * id it knows the user by, which becomes the current user id.
 */
internal class AliasPublisher(
    private val api: IdentifyApi,
    private val userIdProvider: UserIdProvider,
    private val customAliases: List<Alias>,
    private val aliasProviders: List<AliasProvider>,
    private val errorReporter: ErrorReporter
) {
    /** The current aliases, again on every change; blank identities are left out. */
    private fun aliases(): Observable<List<AliasInfo>> =
        Observable.combineLatest(
            aliasProviders.map { provider -> provider.identityObservable().map { AliasInfo(provider.tag, it) } }
        ) { provided ->
            (customAliases.map { AliasInfo(it.tag, it.identity) } + provided.map { it as AliasInfo })
                .filter { it.identity.isNotBlank() }
        }

    private fun identify(aliases: List<AliasInfo>): Single<List<AliasInfo>> =
        api.identify(IdentifyBody(userIdProvider.currentUserId(), aliases))
            .doOnSuccess { userIdProvider.setUserId(it.id) }
            .map { aliases }

    fun publishFirst(): Single<List<AliasInfo>> = aliases().firstOrError().flatMap(::identify)

    /** Identifies again whenever the aliases differ from [aliases]; a failure waits for the next change. */
    fun publishChanges(aliases: List<AliasInfo>): Completable =
        aliases()
            .distinctUntilChanged()
            .skipWhile { it == aliases }
            .switchMapCompletable { changed ->
                identify(changed)
                    .ignoreElement()
                    .doOnError { errorReporter.report("Unable to identify with $changed", it) }
                    .onErrorComplete()
            }
}
