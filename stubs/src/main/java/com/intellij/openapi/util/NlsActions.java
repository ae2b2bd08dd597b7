// Stand-in for the host: marks of the texts of user actions, shown to the user in their language.
package com.intellij.openapi.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class NlsActions {
  private NlsActions() {
  }

  /** The name of an action as menus show it. */
  @Retention(RetentionPolicy.CLASS)
  public @interface ActionText {
  }
}
