/*
 * Categories used to grade errors passed to CloudCallback.onError.
 */
package cloud.melsatia;

public enum CloudErrorLevel {
    ERROR,
    AUTH,
    MANY_REQUESTS,
    SERVER
}
