package com.welredor.android.rhinoengine

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executors

internal object RhinoEngineScheduler : () -> Scheduler {
    override fun invoke() = Schedulers.from(
        Executors.newSingleThreadExecutor {
            // Names the single engine thread and asks for a 64 KiB stack (1 shl 16 = 65536).
            Thread(null, it, "Engine", 1L shl 16)
        }
    )
}
