// Stand-in for the host: a profile's entry for a local inspection.
package com.intellij.codeInspection.ex;

import com.intellij.codeInspection.LocalInspectionTool;
import org.jetbrains.annotations.NotNull;

public class LocalInspectionToolWrapper extends InspectionToolWrapper {
  private final LocalInspectionTool myTool;

  public LocalInspectionToolWrapper(@NotNull LocalInspectionTool tool) {
    myTool = tool;
  }

  @Override
  public @NotNull LocalInspectionTool getTool() {
    return myTool;
  }
}
