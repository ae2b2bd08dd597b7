// Stand-in for the host: the settings a Chrome browser is started with.
package com.intellij.ide.browsers.chrome;

import com.intellij.ide.browsers.BrowserSpecificSettings;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class ChromeSettings extends BrowserSpecificSettings {
  private final List<String> myAdditionalParameters = new ArrayList<>();
  private boolean myUseCustomProfile;

  /** The command-line options added when Chrome starts. */
  public @NotNull List<String> getAdditionalParameters() {
    return myAdditionalParameters;
  }

  /** True when Chrome runs with a profile the user chose rather than the default one. */
  public boolean isUseCustomProfile() {
    return myUseCustomProfile;
  }
}
