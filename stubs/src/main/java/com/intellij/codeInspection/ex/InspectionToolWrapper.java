// Stand-in for the host: a profile's entry for an inspection.
package com.intellij.codeInspection.ex;

import com.intellij.codeInspection.LocalInspectionTool;
import org.jetbrains.annotations.NotNull;

public abstract class InspectionToolWrapper {
  public abstract @NotNull LocalInspectionTool getTool();
}
