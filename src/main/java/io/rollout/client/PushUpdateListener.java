/*
 * Bridges push notifications to the client. Each received event asks the client for a push fetch,
 * which skips the throttle unless an internal flag says otherwise.
 */
package io.rollout.client;

import io.rollout.logging.Logging;
import io.rollout.networking.NotificationListener;

final class PushUpdateListener implements NotificationListener.Listener {
   final Client client;

   PushUpdateListener(Client client) {
      this.client = client;
   }

   @Override
   public final void onEvent() {
      Logging.getLogger().debug("Push Updates event - will fetch configuration");
      client.fetchConfiguration(true);
   }
}
