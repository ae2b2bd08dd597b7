// Stand-in for the host: counts feature usage (nothing is counted here).
package com.intellij.internal.statistic;

public final class UsageTrigger {
  private UsageTrigger() {
  }

  public static void trigger(String feature) {
  }
}
