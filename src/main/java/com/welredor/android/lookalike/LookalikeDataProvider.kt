package com.welredor.android.lookalike

import com.welredor.android.engine.model.LookalikeData
import io.reactivex.Observable

/**
 * No lookalike models are served to this SDK, so the script gets none.
 */
internal class LookalikeDataProvider {
    fun lookalikeData(): Observable<LookalikeData> = Observable.just(LookalikeData())
}
