/*
 * Callback that receives an Impression; Core passes the notifier from options into Client.
 */
package io.rollout.client;

import io.rollout.flags.Impression;

public interface ImpressionNotifier {

    void onImpression(Impression impression);
}
