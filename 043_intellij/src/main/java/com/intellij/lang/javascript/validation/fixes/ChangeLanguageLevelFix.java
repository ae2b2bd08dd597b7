/*
 * Quick fix that switches the project's JavaScript language level to a proposed level, plus a
 * helper that picks which level to propose for a feature. applyFix stores the level through the
 * project's root configuration, and the name shows the level's string form.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInspection.IntentionAndQuickFixAction;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.lang.javascript.settings.JSRootConfiguration;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChangeLanguageLevelFix extends IntentionAndQuickFixAction {
  private JSLanguageLevel myProposedLevel;

  public ChangeLanguageLevelFix(final JSLanguageLevel proposedLevel) {
    myProposedLevel = proposedLevel;
  }

  @NotNull
  public String getName() {
    return "Change JavaScript Version to " + myProposedLevel;
  }

  @NotNull
  public String getFamilyName() {
    return "Change JavaScript Language Level";
  }

  public void applyFix(final Project project, final PsiFile file, @Nullable Editor editor) {
    JSRootConfiguration.getInstance(project).storeLanguageLevelWithProgress(myProposedLevel);
  }

  /** looks for min supported language level for the specified feature */
  @NotNull
  public static JSLanguageLevel defineMinimalLanguageLevel(JSLanguageFeature feature, JSLanguageLevel orgLanguageLevel){
    // ES5 is the answer unless the loop or the check below replaces it.
    JSLanguageLevel result = JSLanguageLevel.ES5;
    // The newer JavaScript 1.x level (JS_1_8_5, which holds the 1.6 to 1.8 levels) is chosen when its dialect supports the feature.
    for (JSLanguageLevel level: new JSLanguageLevel[]{JSLanguageLevel.JS_1_8_5}) {
      if (level.getDialect().getOptionHolder().hasFeature(feature)) {
        result = level;
        break;
      }
    }
    // An ES5 current level always yields JS_1_8_5, even when that dialect lacks the feature; with
    // any other current level an unsupported feature yields ES5.
    if (JSLanguageLevel.ES5.equals(orgLanguageLevel)) {
      result = JSLanguageLevel.JS_1_8_5;
    }
    return result;
  }
}
