// Stand-in for the host: the coverage settings a Ruby run configuration carries (kept in memory, one per configuration).
package org.jetbrains.plugins.ruby.coverage;

import com.intellij.coverage.CoverageRunner;
import com.intellij.openapi.util.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.coverage.run.RCovPattern;
import org.jetbrains.plugins.ruby.ruby.run.configuration.AbstractRubyRunConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps coverage settings per run configuration in memory; the runner id and coverage file path
 * are fixed at null, and RCovrt is never ignored.
 */
public class RubyCoverageEnabledConfiguration {
  private static final Map<AbstractRubyRunConfiguration<?>, RubyCoverageEnabledConfiguration> ourSettings = new WeakHashMap<>();

  private final AbstractRubyRunConfiguration<?> myConfiguration;
  private List<Pair<RCovPattern, Boolean>> myPatterns = new ArrayList<>();
  private CoverageRunner myCoverageRunner;
  private boolean myTrackTestFolders;
  private boolean myEnableBranchCoverage;
  private boolean myEnableForkedCoverage;

  private RubyCoverageEnabledConfiguration(@NotNull AbstractRubyRunConfiguration<?> configuration) {
    myConfiguration = configuration;
  }

  /**
   * The weak map keeps no configuration alive; the first call creates the entry, and later calls
   * return that same object.
   */
  public static synchronized @Nullable RubyCoverageEnabledConfiguration getFrom(@NotNull AbstractRubyRunConfiguration<?> configuration) {
    return ourSettings.computeIfAbsent(configuration, RubyCoverageEnabledConfiguration::new);
  }

  public @NotNull AbstractRubyRunConfiguration<?> getConfiguration() {
    return myConfiguration;
  }

  public @NotNull List<Pair<RCovPattern, Boolean>> getAllPatterns() {
    return myPatterns;
  }

  public void setAllPatterns(@NotNull List<Pair<RCovPattern, Boolean>> patterns) {
    myPatterns = patterns;
  }

  public @Nullable CoverageRunner getCoverageRunner() {
    return myCoverageRunner;
  }

  public void setCoverageRunner(@Nullable CoverageRunner runner) {
    myCoverageRunner = runner;
  }

  public @Nullable String getRunnerId() {
    return null;
  }

  public @Nullable String getCoverageFilePath() {
    return null;
  }

  public boolean shouldIgnoreRCovrt() {
    return false;
  }

  public boolean isTrackTestFolders() {
    return myTrackTestFolders;
  }

  public void setTrackTestFolders(boolean value) {
    myTrackTestFolders = value;
  }

  public boolean isEnableBranchCoverage() {
    return myEnableBranchCoverage;
  }

  public void setEnableBranchCoverage(boolean value) {
    myEnableBranchCoverage = value;
  }

  public boolean isEnableForkedCoverage() {
    return myEnableForkedCoverage;
  }

  public void setEnableForkedCoverage(boolean value) {
    myEnableForkedCoverage = value;
  }
}
