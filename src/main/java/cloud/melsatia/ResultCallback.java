/*
 * Cloud callback that also receives a single resulting CloudItem.
 */
package cloud.melsatia;

import app.cloud.CloudItem;

public interface ResultCallback extends CloudCallback {

    void onResult(CloudItem item);
}
