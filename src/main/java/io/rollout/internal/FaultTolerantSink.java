/*
 * Wraps an okio Sink so that an IOException from write, flush or close is absorbed instead of
 * thrown. The sink marks itself failed, calls the onFailure hook, and from then on discards
 * written bytes and ignores flush and close.
 */
package io.rollout.internal;

import okio.Buffer;
import okio.ForwardingSink;
import okio.Sink;

import java.io.IOException;

public class FaultTolerantSink extends ForwardingSink {

    private boolean failed;

    protected FaultTolerantSink(Sink delegate) {
        super(delegate);
    }

    @Override
    public void write(Buffer source, long byteCount) throws IOException {
        if (failed) {
            // The bytes are still consumed from source, so the caller's buffer advances as if they
            // had been written.
            source.skip(byteCount);
            return;
        }

        try {
            super.write(source, byteCount);
        } catch (IOException e) {
            handleFailure();
        }
    }

    @Override
    public void flush() throws IOException {
        if (failed) {
            return;
        }

        try {
            super.flush();
        } catch (IOException e) {
            handleFailure();
        }
    }

    @Override
    public void close() throws IOException {
        if (failed) {
            return;
        }

        try {
            super.close();
        } catch (IOException e) {
            handleFailure();
        }
    }

    private void handleFailure() {
        failed = true;
        onFailure();
    }

    /**
     * Does nothing here; subclasses can override it to react when the delegate fails.
     */
    public void onFailure() {
    }
}
