package io.rollout.internal;

import com.google.common.base.Preconditions;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An Iterator that prefetches a single element. Subclasses override computeNext() to return
 * the next element in the sequence; to signal the end of the sequence, computeNext() sets
 * state to State.DONE.
 */
public abstract class PrefetchIterator<T> implements Iterator<T> {

    /**
     * Integer constants stand in for the iterator's lifecycle states.
     */
    public static final class State
    {
        static public final int READY = 1, NOT_READY = 2, DONE = 3, FAILED = 4;
    }
    protected int state = State.NOT_READY;
    private T nextValue;

    protected PrefetchIterator() {
    }

    @Override
    public final boolean hasNext() {
        // A computeNext that threw left the state FAILED, so any further use fails here with
        // IllegalStateException.
        Preconditions.checkState(state != State.FAILED);
        switch (state) {
            case State.DONE:
                return false;
            case State.READY:
                return true;
            default:
        }
        return tryToComputeNext();
    }

    private boolean tryToComputeNext() {
        // Stays FAILED if computeNext throws; computeNext sets DONE itself to end the sequence.
        state = State.FAILED; // temporary pessimism
        nextValue = computeNext();
        if (state != State.DONE) {
            state = State.READY;
            return true;
        }
        return false;
    }

    @Override
    public final T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Resetting to NOT_READY makes the following hasNext compute a fresh element; clearing
        // nextValue drops the reference to the returned element.
        state = State.NOT_READY;
        T result = nextValue;
        nextValue = null;
        return result;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * @return The next value in the sequence.
     */
    protected abstract T computeNext();
}
