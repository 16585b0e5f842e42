// Stand-in for Play Core's Task (com.google.android.play.core.tasks; Play Core 1.x is not served):
// the stand-in's tasks are already complete and successful when handed out.
package com.google.android.play.core.tasks;

/**
 * A finished, successful task holding its result; a listener added to it is called at once.
 */
public class Task<ResultT> {

    private final ResultT result;

    public Task(ResultT result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return true;
    }

    public ResultT getResult() {
        return result;
    }

    public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        listener.onComplete(this);
        return this;
    }
}
