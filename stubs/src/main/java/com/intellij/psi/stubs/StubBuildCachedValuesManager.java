// Stand-in for the host: marks the span in which a stub tree is being built (values cached for it live that long).
package com.intellij.psi.stubs;

public final class StubBuildCachedValuesManager {
  private StubBuildCachedValuesManager() {
  }

  public static void startBuildingStubs() {
  }

  public static void finishBuildingStubs() {
  }
}
