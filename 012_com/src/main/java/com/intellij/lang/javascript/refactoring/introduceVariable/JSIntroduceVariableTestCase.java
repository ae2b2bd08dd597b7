/*
 * Base class for introduce-variable refactoring tests. Each test loads an input file named after
 * the test, runs a JSIntroduceVariableHandler whose settings are scripted instead of asked for,
 * and compares the editor text with the matching "_after" file. The doTest overloads all lead to
 * the handler-based doTest, filling in defaults along the way: name "created", replace all
 * occurrences, a VAR declaration, and no custom chooser. getHandler fixes the settings in advance.
 * complexTest instead lets a callback choose them from the names suggested for the selected
 * expression. When several expressions could be extracted, toExpressionChooser decides which one
 * the handler uses.
 */
package com.intellij.lang.javascript.refactoring.introduceVariable;

import com.intellij.lang.javascript.TypeScriptNoServiceTestCase;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.refactoring.JSIntroduceTargetChooser;
import com.intellij.lang.javascript.refactoring.introduce.BasicIntroducedEntityInfoProvider;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.Trinity;
import com.intellij.psi.PsiElement;
import com.intellij.testFramework.PlatformTestUtil;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSIntroduceVariableTestCase extends TypeScriptNoServiceTestCase {
  protected void defaultTestWithExtension(String ext) {
    doTest("created", true, ext);
  }
  protected void doTest(final String varName, final boolean replaceAll, String ext) {
    doTest(varName, replaceAll, Settings.IntroducedVarType.VAR, ext);
  }

  protected void doTest(final String varName, final boolean replaceAll, Settings.IntroducedVarType varType, String ext) {
    doTest(varName, replaceAll, varType, ext, null);
  }

  protected void doTest(final String varName,
                        final boolean replaceAll,
                        Settings.IntroducedVarType varType,
                        String ext,
                        @Nullable Function<? super JSExpression[], ? extends JSExpression> introduceChooser) {
    doTest(getHandler(varName, replaceAll, varType, introduceChooser), ext);
  }

  /**
   * In-place rename is turned off so the handler applies the given name directly. The finally
   * block restores the editor's earlier setting even when the result check fails, so later tests
   * are not affected.
   */
  protected void doTest(JSIntroduceVariableHandler handler, String ext) {
    myFixture.configureByFile(getTestName(false) + ext);
    Editor editor = myFixture.getEditor();
    EditorSettings settings = editor.getSettings();
    final boolean isInplaceEnabled = settings.isVariableInplaceRenameEnabled();
    try {
      settings.setVariableInplaceRenameEnabled(false);
      handler.invoke(getProject(), editor, myFixture.getFile(), null);
      // Pending IDE events are dispatched so that any work the handler queued is finished before
      // the result is compared.
      waitIntroduceHandler();
      myFixture.checkResultByFile(getTestName(false) + "_after" + ext);
    }
    finally {
      settings.setVariableInplaceRenameEnabled(isInplaceEnabled);
    }
  }

  public static void waitIntroduceHandler() {
    PlatformTestUtil.dispatchAllEventsInIdeEventQueue();
  }

  /**
   * The returned handler ignores the expression, occurrences and scope it is given and always
   * reports the captured name, replace-all flag and declaration kind, with a null variable type.
   */
  @NotNull
  private static JSIntroduceVariableHandler getHandler(final String varName,
                                                       final boolean replaceAll,
                                                       final Settings.IntroducedVarType varType,
                                                       @Nullable Function<? super JSExpression[], ? extends JSExpression> introduceChooser) {
    return new JSIntroduceVariableHandler(toExpressionChooser(introduceChooser)) {
      @Override
      protected Settings getSettings(Project project,
                                     Editor editor,
                                     final Pair<JSExpression, TextRange> expressionDescriptor,
                                     JSExpression[] occurrences,
                                     PsiElement scope) {
        return new Settings() {
          public IntroducedVarType getIntroducedVarType() {
            return varType;
          }

          public boolean isReplaceAllOccurrences() {
            return replaceAll;
          }

          public String getVariableName() {
            return varName;
          }

          public String getVariableType() {
            return null;
          }
        };
      }

    };
  }


  /**
   * Wraps a plain function as the handler's target chooser and passes its pick straight to the
   * callback. With no function, the last element of the candidate list is taken; for three
   * candidates, the third is used.
   */
  private static JSIntroduceTargetChooser<JSExpression> toExpressionChooser(@Nullable Function<? super JSExpression[], ? extends JSExpression> chooser) {
    return (editor, elements, callback, presenter) -> {
      JSExpression selected = chooser != null ? chooser.fun(elements.toArray(JSExpression.EMPTY_ARRAY)) : ContainerUtil.getLastItem(elements);
      callback.accept(selected);
    };
  }

  /**
   * Uses the suggested name at index variant, leaves replace-all off, and takes the type the
   * provider evaluates. The assertion fails the test when the index is out of range, for example
   * variant 2 when only two names are suggested.
   */
  protected void simpleTest(final int variant, String ext) {
    complexTest(info -> {
      String[] strings = info.first;
      assertTrue(variant < strings.length);
      return new Trinity<Boolean, String, String>(false, strings[variant], info.second.evaluateType());
    }, ext);
  }

  /**
   * The callback's Trinity is read as (replace all occurrences, variable name, variable type). The
   * declaration kind is always VAR.
   */
  protected void complexTest(final Function<? super Pair<String[], BasicIntroducedEntityInfoProvider>,? extends Trinity<Boolean, String, String>> nameChooser, String ext) {
    doTest(new JSIntroduceVariableHandler() {
      @Override
      protected Settings getSettings(Project project,
                                     Editor editor,
                                     final Pair<JSExpression, TextRange> expressionDescriptor,
                                     JSExpression[] occurrences,
                                     PsiElement scope) {
        // The provider is built from the selected expression, its occurrences and its scope. Its
        // suggested names are handed to the callback together with the provider itself, so the
        // callback can also evaluate a type.
        BasicIntroducedEntityInfoProvider provider = new BasicIntroducedEntityInfoProvider(expressionDescriptor.first, occurrences, scope);
        final String[] strings = provider.suggestCandidateNames();
        final Trinity<Boolean, String, String> result = nameChooser.fun(new Pair<String[], BasicIntroducedEntityInfoProvider>(strings, provider));
        return new Settings() {
          public IntroducedVarType getIntroducedVarType() {
            return Settings.IntroducedVarType.VAR;
          }

          public boolean isReplaceAllOccurrences() {
            return result.first;
          }

          public String getVariableName() {
            return result.second;
          }

          public String getVariableType() {
            return result.third;
          }
        };
      }

    }
    ,ext);
  }

  /**
   * Compares the expressions' source texts in order, so both the count and the order must match
   * the expected values.
   */
  protected static void assertExpressions(final JSExpression[] expressions, String... expected) {
    assertOrderedEquals(ContainerUtil.map(expressions, expression -> expression.getText()), expected);
  }
}
