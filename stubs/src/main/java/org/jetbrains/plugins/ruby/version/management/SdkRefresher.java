// Stand-in for the host: the Ruby plug-in's refresh of the SDK list a wizard shows (no SDKs to refresh here).
package org.jetbrains.plugins.ruby.version.management;

import com.intellij.ide.util.projectWizard.WizardContext;
import org.jetbrains.annotations.NotNull;

public final class SdkRefresher {
  private SdkRefresher() {
  }

  public static void refreshSdkIfNeeded(@NotNull WizardContext context) {
  }
}
