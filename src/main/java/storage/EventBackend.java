/*
 * Contract for a backend that supplies a request factory, schedules send attempts after a wait,
 * and shuts down.
 */
package storage;

import backend.RequestFactory;
import backend.SendAttempt;

public interface EventBackend {
    RequestFactory getRequestFactory();

    void scheduleSend(long backendRequestWaitTime, SendAttempt.Kind attempt, String callbackName);

    void shutdown();
}
