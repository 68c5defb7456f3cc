/*
 * The kinds of failure a fetch reports through FetcherResults.getErrorDetails.
 */
package io.rollout.client;

public enum FetcherError {
    CorruptedJson,
    SignatureVerificationError,
    NetworkError,
    Unknown
}
