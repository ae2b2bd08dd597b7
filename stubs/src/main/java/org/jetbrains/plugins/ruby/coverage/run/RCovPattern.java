// Stand-in for the host: a coverage include/exclude pattern (comma-separated regexps).
package org.jetbrains.plugins.ruby.coverage.run;

import org.jetbrains.annotations.NotNull;

public class RCovPattern {
  private final String myRegexps;
  private final boolean myIncluded;

  public RCovPattern(@NotNull String regexps, boolean included) {
    myRegexps = regexps;
    myIncluded = included;
  }

  public @NotNull String getRegexps() {
    return myRegexps;
  }

  public boolean isIncluded() {
    return myIncluded;
  }
}
