package io.rollout.events;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Publishes events to the listeners of their name, synchronously on the publisher's thread and in
 * the order the listeners were added.
 */
public class Pubsub<T> {

    public interface Listener<T> {
        void onEventReceived(String eventName, T data);
    }

    private final ConcurrentHashMap<String, List<Listener<T>>> listeners = new ConcurrentHashMap<>();

    public void addListener(String eventName, Listener<T> listener) {
        // putIfAbsent keeps a list another thread added first, so no listener is lost.
        listeners.putIfAbsent(eventName, new CopyOnWriteArrayList<Listener<T>>());
        listeners.get(eventName).add(listener);
    }

    public void publish(String eventName, T data) {
        List<Listener<T>> eventListeners = listeners.get(eventName);
        // An event with no listeners is dropped; listeners added during a publish join the next
        // one.
        if (eventListeners != null) {
            for (Listener<T> listener : eventListeners) {
                listener.onEventReceived(eventName, data);
            }
        }
    }
}
