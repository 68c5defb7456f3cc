/*
 * Value object that reports one configuration fetch: its status, creation date, whether anything
 * changed, and an error kind. Only the constructor sets the fields; there are no setters, and each
 * getter returns exactly what was passed in, including the same Date object.
 */
package io.rollout.client;

import java.util.Date;

public class FetcherResults {

    private FetcherStatus status;
    private Date creationDate;
    private boolean hasChanges;
    private FetcherError errorDetails;

    public FetcherResults(FetcherStatus fetcherStatus,
                          Date creationDate,
                          boolean hasChanges,
                          FetcherError errorDetails) {
        this.status = fetcherStatus;
        this.creationDate = creationDate;
        this.hasChanges = hasChanges;
        this.errorDetails = errorDetails;
    }

    public FetcherStatus getFetcherStatus() {
        return this.status;
    }

    public boolean hasChanges() {
        return this.hasChanges;
    }

    public Date getCreationDate() {
        return this.creationDate;
    }

    public FetcherError getErrorDetails() {
        return this.errorDetails;
    }
}
