package com.intellij.lang.javascript.buildTools.gulp.actions;

import com.intellij.lang.javascript.buildTools.base.actions.JsbtRemoveBuildfileAction;
import com.intellij.lang.javascript.buildTools.gulp.GulpService;
import com.intellij.lang.javascript.buildTools.gulp.GulpTaskTreeView;

import org.jetbrains.annotations.NotNull;

/**
 * Removes the gulpfile selected in a gulp task tree from the project's gulpfiles (the file itself stays).
 */
public class RemoveGulpfileAction extends JsbtRemoveBuildfileAction {
  public RemoveGulpfileAction(@NotNull GulpTaskTreeView treeView) {
    super(GulpService.getInstance(), treeView);
  }
}
