// Stand-in for the host: the host's logger.
package com.intellij.openapi.diagnostic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Logger {
  private final String myName;

  protected Logger(@NotNull String name) {
    myName = name;
  }

  public static @NotNull Logger getInstance(@NotNull Class<?> aClass) {
    return new Logger(aClass.getName());
  }

  public static @NotNull Logger getInstance(@NotNull String category) {
    return new Logger(category);
  }

  /**
   * Errors and warnings are printed to standard error here, not sent through the platform's
   * configured logging.
   */
  public void error(@Nullable String message) {
    System.err.println("ERROR " + myName + ": " + message);
  }

  public void error(@Nullable Throwable t) {
    System.err.println("ERROR " + myName + ": " + t);
  }

  public void error(@Nullable String message, @Nullable Throwable t) {
    System.err.println("ERROR " + myName + ": " + message + (t == null ? "" : " " + t));
  }

  public void error(@Nullable String message, Attachment @NotNull ... attachments) {
    StringBuilder text = new StringBuilder("ERROR " + myName + ": " + message);
    for (Attachment attachment : attachments) text.append("\n").append(attachment.getPath()).append(": ").append(attachment.getDisplayText());
    System.err.println(text);
  }

  public void warn(@Nullable String message) {
    System.err.println("WARN " + myName + ": " + message);
  }

  public void warn(@Nullable Throwable t) {
    System.err.println("WARN " + myName + ": " + t);
  }

  public void warn(@Nullable String message, @Nullable Throwable t) {
    System.err.println("WARN " + myName + ": " + message + (t == null ? "" : " " + t));
  }

  /**
   * Info, debug and trace output is dropped here, whatever level is set.
   */
  public void info(@Nullable String message) {
  }

  public void info(@Nullable Throwable t) {
  }

  public void info(@Nullable String message, @Nullable Throwable t) {
  }

  public void debug(@Nullable String message) {
  }

  public void debug(@Nullable Throwable t) {
  }

  public void debug(@Nullable String message, @Nullable Throwable t) {
  }

  /**
   * Fixed at false here.
   */
  public boolean isDebugEnabled() {
    return false;
  }

  public boolean isTraceEnabled() {
    return false;
  }

  public void trace(@Nullable String message) {
  }

  public void debug(@Nullable String message, Object @NotNull ... details) {
  }

  public boolean assertTrue(boolean value, @Nullable Object message) {
    if (!value) error("Assertion failed: " + message);
    return value;
  }

  public boolean assertTrue(boolean value) {
    return assertTrue(value, "");
  }

  public void trace(@Nullable Throwable t) {
  }
}
