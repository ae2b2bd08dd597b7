/*
 * Generates TypeScript documentation text: JSDoc stubs for parameters and return types, and the
 * info docs built from them. It gates most type output on the JSDOC_INCLUDE_TYPES code style
 * setting, falling back to the JavaScript provider otherwise. Hover and quick-navigate text comes
 * from the TypeScriptQuickNavigateBuilder handed to the superclass, and external documentation
 * lookup is turned off.
 */
package com.intellij.lang.typescript.documentation;

import com.intellij.lang.javascript.actions.JSShowTypeInfoAction;
import com.intellij.lang.javascript.documentation.JavaScriptDocumentationProvider;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.typescript.formatter.TypeScriptCodeStyleSettings;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptDocumentationProvider extends JavaScriptDocumentationProvider {

  public TypeScriptDocumentationProvider() {
    super(new TypeScriptQuickNavigateBuilder());
  }

  @Override
  protected void appendParameterDoc(@NotNull StringBuilder doc, @NotNull JSParameter jsParameter) {
    TypeScriptCodeStyleSettings settings = TypeScriptCodeStyleSettings.getTypeScriptSettings(jsParameter);
    // Type inference needs indexes, so during dumb mode the typed form is skipped and the
    // superclass's parameter doc is used.
    boolean dumb = DumbService.isDumb(jsParameter.getProject());
    if (!dumb) {
      JSType typ = JSShowTypeInfoAction.getTypeForDocumentation(jsParameter);
      // A missing or `any` type, or the setting turned off, falls through to the superclass;
      // otherwise the line reads, for example, "* @param {string} name".
      if (typ != null && !(typ instanceof JSAnyType) && settings.JSDOC_INCLUDE_TYPES) {
        doc.append("* ").append("@param ").append("{").append(getTypeTextForGenerateDoc(typ)).append("} ")
          .append(jsParameter.getName());
        return;
      }
    }
    super.appendParameterDoc(doc, jsParameter);
  }

  @Nullable
  @Override
  protected JSType getFunctionReturnTypeForInfoDoc(@NotNull JSFunction jsFunction) {
    // With the setting off no return type is offered, so info docs show none.
    if (!TypeScriptCodeStyleSettings.getTypeScriptSettings(jsFunction).JSDOC_INCLUDE_TYPES) {
      return null;
    }
    // Only an explicit return annotation on a TypeScript function is used directly; an inferred
    // type is left to the superclass.
    if (jsFunction instanceof TypeScriptFunction && jsFunction.getReturnTypeElement() != null) {
      return jsFunction.getReturnType();
    }
    return super.getFunctionReturnTypeForInfoDoc(jsFunction);
  }

  @NotNull
  @Override
  protected String getTypeTextForGenerateDoc(@NotNull JSType rawType) {
    // Composite types are optimized at every nesting level before being rendered, so the generated
    // text uses the reduced form.
    rawType = JSTypeUtils.applyCompositeMapping(rawType, JSCompositeTypeImpl::optimizeTypeIfComposite);
    return super.getTypeTextForGenerateDoc(rawType);
  }

  @Override
  @Nullable
  protected String doGenerateDoc(@Nullable JSExpression stubElement) {
    // A missing element or the setting turned off yields no generated doc at all.
    if (stubElement == null) {
      return null;
    }
    TypeScriptCodeStyleSettings settings = TypeScriptCodeStyleSettings.getTypeScriptSettings(stubElement);
    if (!settings.JSDOC_INCLUDE_TYPES) {
      return null;
    }
    return super.doGenerateDoc(stubElement);
  }

  @Override
  public String fetchExternalDocumentation(Project project, PsiElement element, List<String> docUrls) {
    // Always null, so no external documentation URLs are fetched for TypeScript elements.
    return null;
  }
}
