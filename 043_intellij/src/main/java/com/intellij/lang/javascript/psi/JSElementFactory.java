/*
 * Builds expression code fragments, in-memory JavaScript files that hold one expression's text and
 * are attached to a context element. The fragment's name takes the dialect's file extension, or
 * the default JavaScript extension when no dialect is given. Top-level completion is fixed per
 * fragment by an anonymous subclass that switches on the requested mode. The resolve scope and
 * context are set on the fragment right after it is constructed, before it is returned.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.completion.JavaScriptCompletionData;
import com.intellij.lang.javascript.parsing.JavaScriptParserBase;
import com.intellij.lang.javascript.psi.impl.JSExpressionCodeFragmentImpl;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ArrayUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSElementFactory {
  /**
   * Chooses which top-level completion variants a fragment offers: the normal ones, none, or only
   * the literal values.
   */
  public enum TopLevelCompletion {
    YES, NO, LITERAL_VALUES
  }

  private JSElementFactory() {
  }

  @NotNull
  public static JSExpressionCodeFragment createExpressionCodeFragment(@NotNull Project project,
                                                                      final CharSequence text,
                                                                      final PsiElement context,
                                                                      final boolean isPhysical) {
    // Defaults: no dialect, no forced resolve scope, full top-level completion and no forced
    // parser context.
    return createExpressionCodeFragment(project, text, context, isPhysical, null, null, TopLevelCompletion.YES, null);
  }

  @NotNull
  public static JSExpressionCodeFragment createExpressionCodeFragment(@NotNull Project project,
                                                                      final CharSequence text,
                                                                      final PsiElement context,
                                                                      final boolean isPhysical,
                                                                      @Nullable final JSLanguageDialect dialect,
                                                                      @Nullable final GlobalSearchScope resolveScope,
                                                                      final TopLevelCompletion topLevelCompletion,
                                                                      @Nullable JavaScriptParserBase.ForceContext forceContext) {

    // The name's extension follows the dialect when one is given, else the JavaScript default.
    final String name = "fragment." + (dialect != null ? dialect.getFileExtension() : JavaScriptSupportLoader.JAVASCRIPT.getDefaultExtension());

    final JSExpressionCodeFragmentImpl expressionCodeFragment = new JSExpressionCodeFragmentImpl(project, name, text, isPhysical, forceContext) {
      @Override
      public Object[] getTopLevelVariants(PsiElement context) {
        switch (topLevelCompletion) {
          case YES:
            return super.getTopLevelVariants(context);
          case NO:
            return ArrayUtil.EMPTY_STRING_ARRAY;
          case LITERAL_VALUES:
            return JavaScriptCompletionData.TYPE_LITERAL_VALUES;
          default:
            // Only reachable for an enum constant with no case above; with assertions disabled
            // null is returned.
            assert false : "unknown completion type: " + topLevelCompletion;
            return null;
        }
      }
    };
    // Receives null when no scope was given, as from the shorter overload.
    expressionCodeFragment.forceResolveScope(resolveScope);
    expressionCodeFragment.setContext(context);
    return expressionCodeFragment;
  }

}
