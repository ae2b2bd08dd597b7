/*
 * Reports Node-style require calls that can become ES6 imports and attaches a quick fix that
 * performs the conversion. Each call must be ES6-compatible and take one quoted string argument.
 * The path's extension, read by checkArgument after cutRelativePathStartAndForwardSlash strips
 * leading relative segments, must also pass. In batch runs myScopeOption decides whether nested
 * calls count or only those checkElementIsOnTopLevel accepts.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.json.JsonFileType;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.intentions.ES6CoolRefactoring;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ConvertRequireIntoImportInspection extends JSInspection
  implements ES6CoolRefactoring {

  public static final String ES6_CONVERT_REQUIRE_INTO_IMPORT = "ES6ConvertRequireIntoImport";

  /**
   * Bound by name to the checkbox built in createOptionsPanel; when true, batch runs also report
   * require calls that are not at top level.
   */
  public boolean myScopeOption;

  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder,
                                            LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSCallExpression(JSCallExpression call) {
        if (!ES6CoolRefactoring.isEs6Compatible(call)) return;
        if (!call.isRequireCall()) return;

        JSExpression[] arguments = call.getArguments();
        // Editor (on-the-fly) highlighting ignores the top-level restriction below; it applies
        // only to batch runs.
        final boolean isBatch = !holder.isOnTheFly();

        // Calls with a computed path or extra arguments are skipped because there is no literal
        // module path to convert.
        if (arguments.length == 1 && arguments[0] instanceof JSLiteralExpression
            && ((JSLiteralExpression)arguments[0]).isQuotedLiteral()) {

          if (!checkArgument(StringUtil.unquoteString(arguments[0].getText()))) return;
          if (isBatch && !myScopeOption && !checkElementIsOnTopLevel(call)) return;

          holder.registerProblem(call,
                                 JavaScriptBundle.message("js.convert.require.into.es6.import.inspection.text"),
                                 new ES6ConvertRequireIntoImportQuickFix(call));
        }
      }
    };
  }

  private static boolean checkArgument(@NotNull String requireArgument) {

    // For example './lib/util.json' is cut to 'lib/util.json' and yields 'json'; a path with no
    // dot yields an empty extension.
    final String extension = FileUtilRt.getExtension(cutRelativePathStartAndForwardSlash(requireArgument));

    // An empty extension or 'node' is accepted; any other extension must map to a
    // JavaScript-family language file type or to JSON, so './style.css' is rejected.
    if (!extension.isEmpty() && !"node".equals(extension)) {
      final FileType fileType = FileTypeManager.getInstance().getFileTypeByExtension(extension);
      if (fileType instanceof LanguageFileType &&
          ((LanguageFileType)fileType).getLanguage().isKindOf(JavascriptLanguage.INSTANCE) ||
          JsonFileType.INSTANCE.equals(fileType)) {
        return true;
      }
      else {
        return false;
      }
    }

    return true;
  }

  @NotNull
  public static String cutRelativePathStartAndForwardSlash(@NotNull String argument) {
    // Leading '.', '..' and empty segments are dropped until the first real segment, and every
    // later segment is kept: '../a/./b.js' gives 'a/./b.js' and '/x.js' gives 'x.js'.
    final String[] parts = argument.replace('\\', '/').split("/");
    final StringBuilder sb = new StringBuilder();

    boolean started = false;
    for (String part : parts) {
      if (!".".equals(part) && !"..".equals(part) && !part.isEmpty()) {
        if (!started) {
          started = true;
        }
      }
      else {
        if (!started) continue;
      }
      if (sb.length() > 0) sb.append("/");
      sb.append(part);
    }

    return sb.toString();
  }

  static boolean checkElementIsOnTopLevel(@NotNull JSElement element) {
    // getParentOfType skips the element itself, so this is the nearest enclosing source element. A
    // call directly under a file or embedded script content counts as top level; one inside a
    // function or block does not.
    JSSourceElement immediateSourceElement = PsiTreeUtil.getParentOfType(element, JSSourceElement.class);
    if (immediateSourceElement == null) return false;

    if (immediateSourceElement.getParent() instanceof PsiFile) {
      if (element.getContainingFile().equals(immediateSourceElement.getParent())) {
        return true;
      }
    }
    else if (immediateSourceElement.getParent() instanceof JSEmbeddedContent) {
      return true;
    }

    return false;
  }

  @Override
  @Nullable
  public JComponent createOptionsPanel() {
    // The last argument is the field name the checkbox is tied to, so it must match myScopeOption
    // exactly.
    return createSingleCheckboxOptionsPanelWithHint(JavaScriptBundle.message("js.convert.require.into.es6.import.inspection.withConditional.option"),
                                                    JavaScriptBundle.message("js.convert.require.into.es6.import.inspection.withConditional.option.description"),
                                                    "myScopeOption");
  }
}
