/*
 * Quick fix that adds an ES6 import for a module and then rewrites the reference to use the
 * imported name. getImportData turns the fix descriptor's exported name, imported name, import
 * type and tail into an ImportData. Both executeImpl (through ES6AddImportExecutor) and the cached
 * preview text are built from that ImportData. createRequire parses the preview text into a
 * statement, and insertCreatedElement places it with ES6CreateImportUtil. The module path is
 * always wrapped in myQuotes.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.ide.IdeBundle;
import com.intellij.lang.ecmascript6.actions.ES6AddImportExecutor;
import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil.CreateImportExportInfo;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil.ImportExportType;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImportES6ModuleFix extends ImportCommonJSModuleFix {

  /**
   * Computed once on first use and then cached, so getText and createRequire share one string;
   * with myQuotes "'" and path "./a" the text ends in from './a'.
   */
  private final NotNullLazyValue<String> myInsertedText = new NotNullLazyValue<String>() {
    @Override
    @NotNull
    protected String compute() {
      ImportData data = getImportData();
      String importedElementText = data.getRawText();

      return data.getDeclarationPrefixWithKeyword() +
        " " +
        importedElementText +
        " from " +
        myQuotes +
        getPath() +
        myQuotes;
    }
  };

  public ImportES6ModuleFix(@NotNull PsiElement node,
                            @NotNull JSModuleFixDescriptor descriptor,
                            @Nullable JSPlaceTail tail,
                            String quoteString,
                            boolean needHint) {
    super(node, descriptor, tail, quoteString, needHint);
  }

  @Override
  protected void executeImpl(@NotNull PsiElement element,
                             @Nullable Editor editor,
                             @NotNull PsiElement scope) {
    ImportData importData = getImportData();

    // The import is added or reused before references are rewritten, so the name is already
    // declared when the reference is replaced.
    new ES6AddImportExecutor(editor, element).createImportOrUseExisting(importData, null, myQuotes + getPath() + myQuotes);
    replaceReferences(element, editor);
  }

  @NotNull
  private PsiElement correctReplaceTarget(@NotNull PsiElement reference) {
    if (reference instanceof JSReferenceExpression) {
      JSReferenceExpression replaceTarget = (JSReferenceExpression)reference;
      final PsiElement target = myTail == null ? null : myTail.getTailToReplaceReference();

      if (target == null) {
        while (replaceTarget.getQualifier() instanceof JSReferenceExpression) {
          replaceTarget = (JSReferenceExpression)replaceTarget.getQualifier();
        }
      }
      return replaceTarget;
    }
    return reference;
  }

  @Override
  protected void replaceReferences(PsiElement element, Editor editor) {
    final PsiElement replaceTarget = correctReplaceTarget(element);

    if (replaceTarget instanceof JSReferenceExpression) {
      String name = myFixDescriptor.getImportedName();

      // Without an imported name the reference is left untouched.
      if (name != null) {
        replaceWithNewReference(replaceTarget, editor, name);
      }
    }
  }

  @Override
  protected PsiElement createRequire(@NotNull PsiElement context) {
    // The semicolon follows the code style settings of the context, so the statement matches the
    // file's style.
    String newText = getInsertedText() + JSCodeStyleSettings.getSemicolon(context);
    return JSPsiElementFactory.createJSSourceElement(newText, context);
  }

  private String getInsertedText() {
    return myInsertedText.getValue();
  }

  @Nls
  @NotNull
  @Override
  public String getFamilyName() {
    return JavaScriptBundle.message("js.inspection.es6.modules.dependencies.family.name");
  }

  @NotNull
  private ImportData getImportData() {
    String importedName = myFixDescriptor.getImportedName();
    ImportExportType type = myFixDescriptor.getImportType();
    String exportedName = myFixDescriptor.getExportedName();
    if (exportedName != null) {
      ImportExportType typeToUse = type != null ? type : ImportExportType.SPECIFIER;
      if (exportedName.equals(importedName)) {
        return new ImportData(importedName, typeToUse);
      }
      return new ImportData(exportedName, importedName, typeToUse);
    }
    else if (type != null) {
      return new ImportData(importedName, type);
    }
    else if (myTail != null) {
      // Only the first tail string is used, and the imported name stands in when it is null.
      String tail = myTail.getStrings()[0];
      return new ImportData(tail != null ? tail : importedName, ImportExportType.SPECIFIER);
    }
    return new ImportData(importedName, ImportExportType.IMPORT_BINDING_ALL);
  }

  /**
   * Inner class so it can read the fix's type context; it requests a type-only import whenever
   * isTypeContext is true.
   */
  private class ImportData extends CreateImportExportInfo {
    @Override
    public boolean shouldCreateImportTypeOnly() {
      return isTypeContext();
    }

    ImportData(@Nullable String exportedName, @Nullable String importedName, @NotNull ImportExportType importType) {
      super(exportedName, importedName, importType, true, isFlowTypeContext());
    }

    ImportData(@NotNull String importedName, @NotNull ImportExportType importType) {
      super(null, importedName, importType, true, isFlowTypeContext());
    }
  }

  private boolean isFlowTypeContext() {
    // True only for a type context whose start element exists and is detected as Flow.
    if (!myFixDescriptor.isTypeContext()) return false;
    PsiElement element = getStartElement();
    if (element == null) return false;
    return DialectDetector.isFlow(element);
  }

  @Override
  protected void insertCreatedElement(@NotNull PsiElement scope, @Nullable Editor editor, @NotNull PsiElement created) {
    ES6CreateImportUtil.findPlaceAndInsertES6Import(scope, created, getPath(), editor);
  }

  @Nls
  @NotNull
  @Override
  public String getText() {
    // The inverted quote wraps the whole import so it differs from the quotes around the path
    // inside it.
    String wholeImportWrapQuote = ES6ImportPsiUtil.invertQuote(myQuotes);
    return IdeBundle.message("quickfix.text.insert.0", wholeImportWrapQuote + getInsertedText() + wholeImportWrapQuote);
  }
}
