// Stand-in for the host: the host's application with its internal switches.
package com.intellij.openapi.application.ex;

public final class ApplicationManagerEx {
  private static final ApplicationEx INSTANCE = new ApplicationEx();

  /** No integration test runs the host here. */
  public static boolean isInIntegrationTest() {
    return false;
  }

  public static ApplicationEx getApplicationEx() {
    return INSTANCE;
  }

  /** The application's internal switches (internal mode is off here). */
  public static final class ApplicationEx {
    public boolean isInternal() {
      return false;
    }
  }
}
