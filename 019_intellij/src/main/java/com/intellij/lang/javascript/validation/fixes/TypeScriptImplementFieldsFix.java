/*
 * Quick fix for a TypeScript class that produces one field declaration per property signature,
 * each written as a name, an optional type and the file's semicolon. The fix is offered only while
 * the class is valid and runs inside a write action, with its display text also serving as family
 * name.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.MultiMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptImplementFieldsFix extends BaseCreateMethodsFix<TypeScriptPropertySignature> implements IntentionAction {
  public TypeScriptImplementFieldsFix(final JSClass jsClass) {
    super(jsClass);
  }

  @Override
  @NotNull
  public String getText() {
    return JSBundle.message("javascript.fix.implement.fields");
  }

  @NotNull
  public String getFamilyName() {
    return getText();
  }

  public boolean isAvailable(@NotNull final Project project, final Editor editor, final PsiFile file) {
    return myJsClass.isValid();
  }

  public boolean startInWriteAction() {
    return true;
  }

  @Override
  public String buildFunctionText(TypeScriptPropertySignature fun, @Nullable MultiMap<String,String> types) {
    // Computed property names are accepted as well. An empty name yields an empty string, so no
    // text is produced for that signature.
    String name = JSPsiImplUtils.getNameOrComputedPropertyName(fun, false);

    if (StringUtil.isEmpty(name)) return "";
    StringBuilder builder = new StringBuilder(name);
    JSTypeDeclaration typeDeclaration = fun.getTypeDeclaration();
    // The ":type" part is added only when the signature declares a type and its processed text is
    // non-empty. For instance, count: number gives "count:number;" when the processed type is
    // "number" and semicolons are on.
    if (typeDeclaration != null) {
      String processedType = getProcessedType(fun.getJSType(), myJsClass, fun);
      if (!StringUtil.isEmpty(processedType)) {
        builder.append(":");
        builder.append(processedType);
      }
    }
    // The semicolon follows the file's code style, so this may append nothing.
    final String semicolon = JSCodeStyleSettings.getSemicolon(fun.getContainingFile());
    builder.append(semicolon);

    return builder.toString();
  }
}
