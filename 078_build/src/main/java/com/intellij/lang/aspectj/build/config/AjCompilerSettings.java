package com.intellij.lang.aspectj.build.config;

import com.intellij.util.execution.ParametersListUtil;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Project-wide ajc settings, shared by the IDE and the build process.
 */
public class AjCompilerSettings {
  /** Options the builders set themselves, each followed by its value. */
  private static final List<String> OWN_OPTIONS = Arrays.asList("-d", "-classpath", "-cp", "-aspectpath", "-sourceroots");

  public String ajcPath = "";
  public String cmdLineParams = "";
  public boolean debugInfo = true;
  public boolean delegateToJavac = false;
  public boolean aptOptionsEnabled = false;
  public String heapSize = "";
  public boolean explicitAspectPath = false;
  public List<AjPathEntries.Entry> aspectPath = new ArrayList<>();

  /** Adds "-g" when debug info is on, then the user's command-line parameters without the options the builders set themselves. */
  public static void addFilteredCompilerOptions(@NotNull List<String> command, @NotNull AjCompilerSettings settings) {
    if (settings.debugInfo) {
      command.add("-g");
    }
    List<String> params = ParametersListUtil.parse(settings.cmdLineParams);
    for (int i = 0; i < params.size(); i++) {
      if (OWN_OPTIONS.contains(params.get(i))) {
        i++;
      }
      else {
        command.add(params.get(i));
      }
    }
  }
}
