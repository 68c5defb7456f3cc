/*
 * Where an applied configuration came from, or that the fetch failed.
 */
package io.rollout.client;

public enum FetcherStatus {
    AppliedFromEmbedded,
    AppliedFromLocalStorage,
    AppliedFromNetwork,
    ErrorFetchedFailed
}
