package com.intellij.database.introspection;

/**
 * A failure that stops an introspection.
 */
public class DBIntrospectionException extends RuntimeException {
  public DBIntrospectionException(String message, Throwable cause) {
    super(message, cause);
  }
}
