/*
 * Callback that receives the result of every configuration fetch.
 */
package io.rollout.client;

public interface ConfigurationFetchedHandler {
   void onConfigurationFetched(FetcherResults result);
}
