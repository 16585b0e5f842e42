package com.welredor.android.rhinoengine

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executors

internal object RhinoEngineScheduler : () -> Scheduler {
    override fun invoke() = Schedulers.from(
        Executors.newSingleThreadExecutor {
            // Names the single engine thread; a stack size of 0 leaves it the platform's default
            // stack, since Rhino overflows smaller ones (64 or 256 KiB) when a script recurses deeply.
            Thread(null, it, "Engine", 0)
        }
    )
}
