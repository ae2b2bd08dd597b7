/*
 * Adds CommonJS require statements as an import executor. The constructor narrows the place to its
 * enclosing embedded content or JS file, so every edit happens at that scope. For specifier
 * imports with merge-imports enabled, createImportOrUpdateExistingInner first tries to append the
 * name to an existing destructured require of the same module. Otherwise it builds the statement
 * text with getRequireCallText and parses it in a scratch file. It then inserts the first parsed
 * element after the last import or require, or at the spot findPlaceForImport suggests.
 */
package com.intellij.lang.javascript.modules.imports;

import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.modules.LastImportRequireInScope;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSDestructuringElement;
import com.intellij.lang.javascript.psi.JSDestructuringObject;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.impl.ES6ChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSAddRequireExecutor extends JSAddImportExecutorBase {

  @NotNull
  private static PsiElement getPlaceFile(@NotNull PsiElement place) {
    // Falls back to the element itself when neither enclosing type exists.
    PsiElement scope = PsiTreeUtil.getParentOfType(place, JSEmbeddedContent.class, JSFile.class);
    return scope != null ? scope : place;
  }

  public JSAddRequireExecutor(@NotNull PsiElement place) {
    super(getPlaceFile(place));
  }

  /**
   * make require suggestions be the last ones
   */
  @Override
  public int priority() {
    return -1;
  }

  @Override
  protected void createImportOrUpdateExistingInner(@NotNull JSImportDescriptor identifier) {
    JSImportExportType type = identifier.getImportType();
    if (type.isSpecifier() && JSCodeStyleSettings.isMergeImports(myPlace) && addToExistingRequire(identifier)) return;
    if (type.isComposite()) return; // in commonJS composite import means add *

    String text = getRequireCallText(myPlace, identifier);

    // The text is always parsed as plain JavaScript; the statement is the scratch file's first
    // child, and a null child stops the insertion.
    PsiFile dummyFile = PsiFileFactory.getInstance(myPlace.getProject()).createFileFromText("dummy.js", JavaScriptFileType.INSTANCE, text);
    PsiElement requireStatementToAdd = dummyFile.getFirstChild();
    if (requireStatementToAdd == null){
      return;
    }
    // An existing import or require found in the scope becomes the anchor, paired with true;
    // otherwise findPlaceForImport supplies both values.
    PsiElement anchor = new LastImportRequireInScope(false).findAndSelect(myPlace);
    @Nullable Pair<Boolean, PsiElement> offsetAndAnchor = anchor != null ? Pair.create(true, anchor) : ES6ImportPsiUtil.findPlaceForImport(myPlace);
    ES6CreateImportUtil.insertPsiElementToScope(requireStatementToAdd, myPlace, offsetAndAnchor, null);
    // When the anchor is a comment, a newline is added directly after it.
    if (anchor instanceof PsiComment) {
      myPlace.addAfter(JSChangeUtil.createNewLine(anchor), anchor);
    }
  }

  /**
   * Scans only direct children of the scope, so requires nested in functions or blocks are never
   * merged into. It looks for declarations shaped like const { a } = require('m') whose module
   * path equals the descriptor's module name. On the first match it adds the effective name as
   * another property inside a named write command and returns true; with no match it returns
   * false.
   */
  private boolean addToExistingRequire(JSImportDescriptor identifier) {
    for (PsiElement elt : myPlace.getChildren()) {
      if (elt instanceof JSVarStatement) {
        for (JSInitializerOwner decl : ((JSVarStatement)elt).getDeclarations()) {
          if (!(decl instanceof JSDestructuringElement)) continue;
          JSDestructuringContainer destructuringContainer = ((JSDestructuringElement)decl).getTarget();
          JSExpression initializer = decl.getInitializer();
          if (destructuringContainer instanceof JSDestructuringObject && initializer instanceof JSCallExpression) {
            String moduleName = CommonJSUtil.getModulePathIfRequireCall((JSCallExpression)initializer);
            if (moduleName != null && moduleName.equals(identifier.getModuleName())) {
              WriteCommandAction.writeCommandAction(myPlace.getProject(), myPlace.getContainingFile())
                .withName(JavaScriptBundle.message("add.variable.to.require"))
                .run(() -> ES6ChangeUtil.addDestructuringProperty((JSDestructuringObject)destructuringContainer, identifier.getEffectiveName()));
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  @Override
  public @NotNull String getImportStatementText(@NotNull JSImportDescriptor descriptor) {
    return getRequireCallText(myPlace,descriptor);
  }

  /**
   * Example, assuming settings give no brace spaces, double quotes and a semicolon: with const
   * available, a specifier with imported name b, exported name a and module m gives const {a : b}
   * = require("m").a; and without const it gives var b = require("m").a; a file reference gives
   * const b = require("m"); with no alias when the exported name is null or equals b. A null place
   * always uses double quotes and no semicolon.
   */
  public static @NotNull String getRequireCallText(@Nullable PsiElement place, @NotNull JSImportDescriptor identifier) {
    String ourName = identifier.getImportedName();
    boolean es6 = DialectDetector.hasFeature(place, JSLanguageFeature.CONST_DEFINITIONS);
    JSImportExportType type = identifier.getImportType();
    boolean isFileReference = !type.isSpecifier();
    boolean destructure = es6 && !isFileReference;
    String requireStatement = (es6 ? "const" : "var") +
                              " " +
                              (destructure ?
                               "{" +
                               (JSCodeStyleSettings.getSettings(place).SPACES_WITHIN_OBJECT_LITERAL_BRACES ? " " : "") +
                               (identifier.getExportedName() != null && !identifier.getExportedName().equals(ourName) ? identifier.getExportedName() + " : " : "") +
                               ourName +
                               (JSCodeStyleSettings.getSettings(place).SPACES_WITHIN_OBJECT_LITERAL_BRACES ? " " : "") +
                               "}" : ourName) +
                              " = require(" + (place == null ? "\"" : JSCodeStyleSettings.getQuote(place)) + identifier.getModuleName() + (place == null ? "\"" : JSCodeStyleSettings.getQuote(place)) + ")" +
                              (isFileReference ? "" : ("." + identifier.getExportedName())) +
                              (place == null ? "" : JSCodeStyleSettings.getSemicolon(place));
    return requireStatement;
  }
}
