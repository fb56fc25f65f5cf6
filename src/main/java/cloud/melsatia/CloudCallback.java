/*
 * Reports how a cloud operation ended: its result, or a graded error.
 */
package cloud.melsatia;

import com.torrofen.cloudapi.exception.CloudException;

public interface CloudCallback {

    void onFinished(OperationResult operationResult);

    void onError(CloudErrorLevel level, CloudException error);
}
