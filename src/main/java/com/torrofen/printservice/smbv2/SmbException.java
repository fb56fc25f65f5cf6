/*
 * Base checked exception for SMB errors; each constructor takes a message, and the second also
 * takes a cause that must be non-null.
 */
package com.torrofen.printservice.smbv2;

import kotlin.jvm.internal.Intrinsics;

public class SmbException extends Exception {
  public SmbException(String message) {
    super(message);
    Intrinsics.checkNotNull(message, "message");
  }
  
  public SmbException(String message, Throwable cause) {
    super(message, cause);
    Intrinsics.checkNotNull(cause, "cause");
  }
}
