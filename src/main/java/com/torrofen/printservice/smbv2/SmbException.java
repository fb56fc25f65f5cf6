package com.torrofen.printservice.smbv2;

import app.collections2.ParamChecks;

/**
 * Every instance carries a message; the two-argument form also requires a non-null cause.
 */
public class SmbException extends Exception {
  public SmbException(String message) {
    super(message);
    ParamChecks.checkNotNull(message, "message");
  }
  
  public SmbException(String message, Throwable cause) {
    super(message, cause);
    ParamChecks.checkNotNull(cause, "cause");
  }
}
