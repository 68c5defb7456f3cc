package io.rollout.context;

/**
 * A local value wins over the global one unless it is null; either context may be null.
 */
public class MergedContext implements Context {
    private final Context globalContext;
    private final Context localContext;

    public MergedContext(Context globalContext, Context localContext) {
        this.globalContext = globalContext;
        this.localContext = localContext;
    }

    @Override
    public Object get(String key) {
        // The local context is queried twice, so it should return the same value for both calls.
        if (localContext != null && localContext.get(key) != null) {
            return localContext.get(key);
        }
        return globalContext != null ? globalContext.get(key) : null;
    }
}
