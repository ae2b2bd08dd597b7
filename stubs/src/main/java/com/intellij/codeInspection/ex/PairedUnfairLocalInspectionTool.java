// Stand-in for the host: a local inspection that runs in batch mode under another inspection's short name.
package com.intellij.codeInspection.ex;

import org.jetbrains.annotations.NotNull;

public interface PairedUnfairLocalInspectionTool {
  @NotNull String getInspectionForBatchShortName();
}
