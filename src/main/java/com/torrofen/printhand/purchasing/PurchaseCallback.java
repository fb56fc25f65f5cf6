/*
 * Reports one integer result: 0 premium, 1 not premium, and other codes such as -1 for failures.
 */
package com.torrofen.printhand.purchasing;

interface PurchaseCallback {
    void onResult(int resultCode);
}
