// Stand-in for the Huawei store SDK (not served): only what the app calls.
package com.huawei.hmf.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
