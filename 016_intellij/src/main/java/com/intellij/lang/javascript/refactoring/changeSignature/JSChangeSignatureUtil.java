/*
 * Rewrites a JavaScript function's parameter list during a change-signature refactoring, and must
 * run under write access. It first renames the parameters that are kept and gathers the imports
 * that new types or initializers need. It then builds new parameter elements by parsing a
 * throwaway function in the target dialect and merges them into the existing list by replacing,
 * appending or deleting. Next it fixes the parentheses of arrow functions and reformats the list.
 * Finally it adds default-value initializers for optional parameters when the code is not
 * TypeScript, and inserts the collected imports.
 */
package com.intellij.lang.javascript.refactoring.changeSignature;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.flex.ImportUtils;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.refactoring.FormatFixer;
import com.intellij.lang.javascript.refactoring.introduceParameter.JSIntroduceParameterHandler;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.containers.HashSet;
import com.intellij.util.containers.MultiMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSChangeSignatureUtil {
  public static void setParameters(JSFunction function,
                                   MultiMap<JSParameter, UsageInfo> paramsUsages,
                                   Collection<PsiFile> filesToOptimizeImports,
                                   JSLanguageDialect lang,
                                   JSParameterInfo... parameters) {

    ApplicationManager.getApplication().assertWriteAccessAllowed();

    JSParameterList oldParamList = function.getParameterList();
    final String currentPackage = JSResolveUtil.getPackageNameFromPlace(function);

    Collection<String> imports = new HashSet<String>();
    for (JSParameterInfo p : parameters) {
      // An old index of -1 marks a brand-new parameter. A kept parameter is renamed in its old
      // element first so that its recorded usages follow the new name.
      if (p.getOldIndex() != -1) {
        JSChangeSignatureProcessor.LOG.assertTrue(oldParamList.getParameters().length > p.getOldIndex());
        rename(oldParamList.getParameters()[p.getOldIndex()], p.getName(), paramsUsages);
      }

      String type = p.getTypeText();
      // Only qualified, non-ellipsis type names are imported, and only from another package; for
      // example, "a.b.Foo" used in package "c" adds the import "a.b.Foo".
      if (type != null && !JSRefactoringUtil.isEllipsisType(type) && type.contains(".")) {
        if (JSPsiImplUtils.differentPackageName(StringUtil.getPackageName(type), currentPackage)) {
          imports.add(type);
        }
      }
      if (StringUtil.isNotEmpty(p.getInitializer())) {
        JSChangeSignatureProcessor.computeRequiredImportStatements(p.getInitializer(), function, imports);
      }
    }

    DialectOptionHolder holder = lang != null ? lang.getOptionHolder() : null;
    final boolean isArrowFunction = JSPsiImplUtils.isArrowFunction(function) != null;
    List<JSParameter> newParameters;
    if (parameters.length > 0) {
      // Instead of building elements by hand, the new list is parsed from text such as "function
      // dummy(a, b);" in the given dialect.
      StringBuilder builder = new StringBuilder("function dummy");
      JSChangeSignatureDialog.buildParameterListText(Arrays.asList(parameters), builder, !isArrowFunction, holder);
      builder.append(";");
      final JSFunction dummy = (JSFunction)JSChangeUtil.createJSTreeFromText(function.getProject(), builder.toString(), lang).getPsi();
      newParameters = Arrays.asList(dummy.getParameterList().getParameters());
    }
    else {
      newParameters = Collections.emptyList();
    }

    // Positions the old list already has are replaced in place. Extra ones are inserted before the
    // list's last child, with a comma first from the second position on. An arrow function first
    // gets parentheses, because x => ... cannot take a second parameter.
    for (int i = 0; i < newParameters.size(); i++) {
      if (i < oldParamList.getParameters().length) {
        oldParamList.getParameters()[i].replace(newParameters.get(i));
      }
      else {
        if (i > 0) {
          if (isArrowFunction) oldParamList = addParenthesisIfNeeded(oldParamList);
          addComma(oldParamList);
        }
        oldParamList.addBefore(newParameters.get(i), oldParamList.getLastChild());
      }
    }
    // Surplus parameters are removed one at a time at index newSize. Each deleted range reaches
    // back to the preceding comma but stops at "(". With "(a, b, c)" and a new size of 1, ", b"
    // goes first and then ", c", which leaves "(a)".
    while (oldParamList.getParameters().length > newParameters.size()) {
      final JSParameter parameter = oldParamList.getParameters()[newParameters.size()];
      PsiElement removeFrom = parameter;

      while (true) {
        if (removeFrom.getNode().getElementType() == JSTokenTypes.COMMA) break;
        PsiElement prev = removeFrom.getPrevSibling();
        if (prev == null || prev.getNode().getElementType() == JSTokenTypes.LPAR) break;
        removeFrom = prev;
      }

      oldParamList.deleteChildRange(removeFrom, parameter);
    }

    // An arrow function with exactly one parameter and no default drops its parentheses, so (x) =>
    // becomes x =>. A function with one defaulted parameter, or with none, keeps or gains them.
    if (isArrowFunction) {
      if (oldParamList.getParameters().length == 1) {
        if (oldParamList.getParameters()[0].getInitializer() == null) {
          oldParamList = removeParenthesis(oldParamList);
        }
        else {
          oldParamList = addParenthesisIfNeeded(oldParamList);
        }
      }
      else if (oldParamList.getParameters().length == 0) oldParamList = addParenthesisIfNeeded(oldParamList);
    }

    // The reformat range starts at the previous sibling so the whitespace before the list is
    // included.
    PsiElement prev = oldParamList.getPrevSibling();
    int startOffset = prev != null ? prev.getTextRange().getStartOffset() : oldParamList.getTextRange().getStartOffset();
    int endOffset = oldParamList.getTextRange().getEndOffset();

    CodeStyleManager.getInstance(function.getProject()).reformatText(function.getContainingFile(), startOffset, endOffset);
    JSLanguageDialect dialect = DialectDetector.getLanguageDialect(function);
    // newParameters.get(i) lines up with parameters[i] because the list was parsed from them in
    // the same order.
    for (int i = parameters.length - 1; i >= 0; i--) {
      if (parameters[i].isOptional()) {
        if (holder == null || !holder.isTypeScript) {
          JSIntroduceParameterHandler.addOptionalParameterInitializer(function, dialect, newParameters.get(i).getName(),
                                                                      parameters[i].getDefaultValue(), null);
        }
      }
    }

    if (!imports.isEmpty()) {
      final PsiFile file = function.getContainingFile();
      final FormatFixer formatFixer = ImportUtils.insertImportStatements(function, imports);
      if (formatFixer != null) formatFixer.fixFormat();
      // The file is handed back to the caller to have its imports optimized.
      filesToOptimizeImports.add(file);
    }
  }

  /**
   * Does nothing if the name is unchanged. Otherwise usages that are reference expressions are
   * re-bound to the parameter, and any other reference is renamed through its text.
   */
  private static void rename(@NotNull JSParameter parameter,
                             @NotNull String newName,
                             @NotNull MultiMap<JSParameter, UsageInfo> paramsUsages) {
    ApplicationManager.getApplication().assertWriteAccessAllowed();

    if (newName.equals(parameter.getName())) return;

    parameter.setName(newName);
    Collection<UsageInfo> usages = paramsUsages.get(parameter);
    for (UsageInfo usage : usages) {
      if (usage.getElement() instanceof JSReferenceExpression) {
        ((JSReferenceExpression)usage.getElement()).bindToElement(parameter);
      }
      else if (usage.getReference() != null) {
        usage.getReference().handleElementRename(newName);
      }
    }
  }

  /**
   * A list that already ends in ")" is returned unchanged. Otherwise "x" is reparsed as "function
   * dummy(x){}" and its list replaces the old one. Callers must use the returned element, since
   * the old one is gone after the replace.
   */
  private static JSParameterList addParenthesisIfNeeded(@NotNull JSParameterList paramList) {
    ApplicationManager.getApplication().assertWriteAccessAllowed();

    PsiElement lastChild = paramList.getLastChild();
    if (lastChild != null && lastChild.getNode().getElementType() == JSTokenTypes.RPAR) return paramList;
    String text = "function dummy(" + paramList.getText() + "){}";
    PsiElement root = JSChangeUtil.createJSTreeFromText(paramList.getProject(), text).getPsi();
    return (JSParameterList)paramList.replace(((JSFunction)root).getParameterList());
  }

  /**
   * One outer pair of parentheses is stripped and the text is reparsed as an ES6 arrow function,
   * so "(a)" becomes "let dummy = a => x", whose parameter list replaces the original.
   */
  public static JSParameterList removeParenthesis(@NotNull JSParameterList paramList) {
    ApplicationManager.getApplication().assertWriteAccessAllowed();

    String text = paramList.getText();
    text = StringUtil.trimStart(text, "(");
    text = StringUtil.trimEnd(text, ")");
    text = "let dummy = " + text + " => x";
    PsiElement root = JSChangeUtil.createJSTreeFromText(paramList.getProject(),
                                                        text, JavaScriptSupportLoader.ECMA_SCRIPT_6).getPsi();
    JSExpression initializer = ((JSVarStatement)root).getVariables()[0].getInitializer();
    return (JSParameterList)paramList.replace(((JSFunction)initializer).getParameterList());
  }

  /**
   * The comma goes in before the last child, which is the closing parenthesis in a parenthesized
   * list, so it follows the existing parameters. This method asserts the dispatch thread, not
   * write access.
   */
  public static void addComma(@NotNull PsiElement element) {
    ApplicationManager.getApplication().assertIsDispatchThread();
    element.addBefore(JSChangeUtil.createCommaPsiElement(element.getProject()), element.getLastChild());
  }
}
