// Stand-in for the host: reformatting after PSI changes (none here: the action runs at once).
package com.intellij.psi.impl.source;

import com.intellij.openapi.project.Project;

public class PostprocessReformattingAspect {
  private static final PostprocessReformattingAspect INSTANCE = new PostprocessReformattingAspect();

  public static PostprocessReformattingAspect getInstance(Project project) {
    return INSTANCE;
  }

  public void disablePostprocessFormattingInside(Runnable runnable) {
    runnable.run();
  }
}
