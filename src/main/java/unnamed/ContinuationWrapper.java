package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

/**
 * Runs a block in another context and resumes the caller's continuation with its result.
 */
public final class ContinuationWrapper implements Continuation<Object> {
    public final Continuation<Object> delegate;
    public final CoroutineContext context;

    public ContinuationWrapper(Continuation<Object> delegate, CoroutineContext context) {
        this.delegate = delegate;
        this.context = context;
    }

    @Override
    public CoroutineContext getContext() {
        return context;
    }

    @Override
    public void resumeWith(Object result) {
        delegate.resumeWith(result);
    }
}
