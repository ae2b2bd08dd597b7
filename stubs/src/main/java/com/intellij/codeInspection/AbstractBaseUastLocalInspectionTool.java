// Stand-in for the host: an inspection of classes of the unified syntax tree.
package com.intellij.codeInspection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.uast.UClass;

public abstract class AbstractBaseUastLocalInspectionTool extends LocalInspectionTool {
  public ProblemDescriptor[] checkClass(@NotNull UClass aClass, @NotNull InspectionManager manager, boolean isOnTheFly) {
    return null;
  }
}
