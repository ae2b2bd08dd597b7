// Stand-in for the host: the properties of a remote SDK (helpers path and their version check).
package com.intellij.remote;

public interface RemoteSdkProperties {
  default String getHelpersPath() {
    return null;
  }

  default boolean isHelpersVersionChecked() {
    return false;
  }

  default void setHelpersVersionChecked(boolean helpersVersionChecked) {
  }
}
