// Stand-in for the host: the settings of the code analysis in editors.
package com.intellij.codeInsight.daemon;

public class DaemonCodeAnalyzerSettings {
  private static final DaemonCodeAnalyzerSettings INSTANCE = new DaemonCodeAnalyzerSettings();

  public boolean SHOW_METHOD_SEPARATORS = false;

  public static DaemonCodeAnalyzerSettings getInstance() {
    return INSTANCE;
  }
}
