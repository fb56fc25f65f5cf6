/*
 * Checked SMB exception for authentication failures, built from a message and an underlying cause.
 */
package com.torrofen.printservice.smbv2;

import kotlin.jvm.internal.Intrinsics;

public final class SmbAuthException extends SmbException {
  public SmbAuthException(String message, Throwable cause) {
    super(message, cause);
    Intrinsics.checkNotNull(cause, "cause");
  }
}
