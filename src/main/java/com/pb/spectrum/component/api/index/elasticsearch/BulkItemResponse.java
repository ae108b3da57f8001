package com.pb.spectrum.component.api.index.elasticsearch;

/**
 * Result of one item of a bulk call; itemId is the item's position in the request, starting at 0.
 */
public class BulkItemResponse {

    /**
     * Zero-based, so it is also the index of the matching record in the request's record list.
     */
    private int itemId;
    /**
     * Boxed, so it may be null, and unboxing a null status throws.
     */
    private Integer status;
    /**
     * When true, failureMessage holds the server's reason.
     */
    private boolean failed;
    private String failureMessage;

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    /**
     * The server's reason for a failed item; null when the item did not fail.
     */
    public String getFailureMessage() {
        return failureMessage;
    }

    public void setFailureMessage(String failureMessage) {
        this.failureMessage = failureMessage;
    }

    @Override
    public String toString() {
        return "BulkItemResponse{" +
                "itemId=" + itemId +
                ", status=" + status +
                ", failed=" + failed +
                ", failureMessage='" + failureMessage + '\'' +
                '}';
    }
}
