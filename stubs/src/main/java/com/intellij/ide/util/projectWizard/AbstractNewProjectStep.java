// Stand-in for the host: the new-project step that lists the registered project generators.
package com.intellij.ide.util.projectWizard;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.platform.WebProjectGenerator;

public final class AbstractNewProjectStep {
  public static final ExtensionPointName<WebProjectGenerator<?>> EP_NAME = ExtensionPointName.create("com.intellij.directoryProjectGenerator");

  private AbstractNewProjectStep() {
  }
}
