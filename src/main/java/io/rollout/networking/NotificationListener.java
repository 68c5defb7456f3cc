/*
 * Opening a server-sent-events stream starts as soon as this object is built; the URL is the push
 * URL followed by "/" and the rox key. Each incoming event is sent by its type to the listeners
 * registered for that type through on(), in the order they were added, and they get no payload.
 * The stream closing or failing sets connectionClosed, which callers poll through
 * isConnectionClosed. Nothing here reopens the stream, and close() cancels it.
 */
package io.rollout.networking;

import io.rollout.client.IEnvironment;
import io.rollout.client.Settings;
import io.rollout.logging.Logging;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;
import okhttp3.sse.EventSources;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class NotificationListener {
    public interface Listener {
        void onEvent();
    }

    private EventSource eventSource;
    /**
     * Written on the event thread and read elsewhere, so it is volatile.
     */
    private volatile boolean connectionClosed = false;

    /**
     * This maps an event type to its listeners. Concurrent types let other threads register while
     * the event thread dispatches.
     */
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<Listener>> listeners = new ConcurrentHashMap<>();

    public boolean isConnectionClosed() {
        return connectionClosed;
    }

    public NotificationListener(OkHttpClient client, IEnvironment environment, Settings roxSettings) {
        final String url = environment.getPushURL().toString() + "/" + roxSettings.getRoxKey();
        Request request = new Request.Builder().get().url(url).build();

        // The factory opens the connection asynchronously, so the constructor returns before the
        // stream is open.
        EventSource.Factory factory = EventSources.createFactory(client);

        eventSource = factory.newEventSource(request, new EventSourceListener() {
            @Override
            public void onOpen(EventSource eventSource, okhttp3.Response response) {
                Logging.getLogger().debug("Push updates connection is on!");
                super.onOpen(eventSource, response);
            }

            @Override
            public void onEvent(EventSource eventSource, String id, String type, String data) {
                super.onEvent(eventSource, id, type, data);

                // Events whose type has no registered listeners are dropped.
                final CopyOnWriteArrayList<Listener> listeners = NotificationListener.this.listeners.get(type);
                if (listeners != null) {
                    for (Listener listener : listeners) {
                        // Listeners run one after another on the stream's callback thread, so a
                        // slow listener holds back the ones after it.
                        listener.onEvent();
                    }
                }
            }

            @Override
            public void onClosed(EventSource eventSource) {
                // This flag is set at the normal end of the stream and on failure, and it is never
                // reset.
                connectionClosed = true;
                Logging.getLogger().debug("Push updates connection closed");
                super.onClosed(eventSource);
            }

            @Override
            public void onFailure(EventSource eventSource, Throwable t, okhttp3.Response response) {
                connectionClosed = true;
                Logging.getLogger().error("Push updates connection failed", t);
                super.onFailure(eventSource, t, response);
            }
        });
    }

    public void on(String eventName, Listener listener) {
        // putIfAbsent stops two first registrations that run at once from replacing each other's
        // list. The containsKey check only avoids building a list when one already exists. Adding
        // the same listener twice makes it run twice.
        if (!listeners.containsKey(eventName)) {
            listeners.putIfAbsent(eventName, new CopyOnWriteArrayList<>());
        }

        // A copy-on-write list, so adding while an event iterates it is safe.
        listeners.get(eventName).add(listener);
    }

    public void close() {
        if (eventSource != null) {
            // This cancels the stream. Registered listeners are kept.
            eventSource.cancel();
        }
    }
}
