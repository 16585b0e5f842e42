package com.welredor.android.rhinoengine

import com.welredor.android.engine.EngineImplementation
import com.welredor.android.engine.EngineImplementationFactory
import org.mozilla.javascript.Context
import org.mozilla.javascript.ContextFactory
import org.mozilla.javascript.Function

/**
 * Evaluates the script in its own Rhino scope, in interpreted mode; each call enters a Context on
 * the calling thread (the engine's) and leaves it again.
 */
internal class RhinoEngineImplementationFactory : EngineImplementationFactory {

    override fun create(script: String): EngineImplementation {
        val scope = inContext { context ->
            context.initStandardObjects().also { context.evaluateString(it, script, "script", 1, null) }
        }
        return EngineImplementation { function, args ->
            inContext { context ->
                Context.toString((scope.get(function, scope) as Function).call(context, scope, scope, args))
            }
        }
    }

    private fun <T> inContext(block: (Context) -> T): T {
        val context = ContextFactory.getGlobal().enterContext()
        try {
            context.optimizationLevel = -1
            context.languageVersion = Context.VERSION_ES6
            return block(context)
        } finally {
            Context.exit()
        }
    }
}
