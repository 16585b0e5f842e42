package com.welredor.android.rhinoengine

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executors

internal object RhinoEngineScheduler : () -> Scheduler {
    override fun invoke() = Schedulers.from(
        Executors.newSingleThreadExecutor {
            // Names the single engine thread and asks for a 256 KiB stack (1 shl 18 = 262144): Rhino
            // overflows 64 and 128 KiB while its classes load on this thread.
            Thread(null, it, "Engine", 1L shl 18)
        }
    )
}
