// Stand-in for the host: the name and version of a scripting framework a library holds.
package com.intellij.webcore;

import org.jetbrains.annotations.Nullable;

public class ScriptingFrameworkDescriptor {
  private final @Nullable String myFrameworkName;
  private final @Nullable String myFrameworkVersion;

  public ScriptingFrameworkDescriptor(@Nullable String frameworkName, @Nullable String frameworkVersion) {
    myFrameworkName = frameworkName;
    myFrameworkVersion = frameworkVersion;
  }

  public @Nullable String getFrameworkName() {
    return myFrameworkName;
  }

  public @Nullable String getFrameworkVersion() {
    return myFrameworkVersion;
  }
}
