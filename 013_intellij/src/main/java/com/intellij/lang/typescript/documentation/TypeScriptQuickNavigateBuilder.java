/*
 * Builds the quick-navigate text for TypeScript elements by overriding hooks that the JavaScript
 * base builder calls while assembling a declaration line. It maps composite types before rendering
 * and names generic interface parents with their generics. It drops the var prefix for fields and
 * parameters, hides initializers of TypeScript consts and skips extends/implements for type
 * aliases. It then writes a visibility or export keyword followed by the static and readonly
 * modifiers. Variable and field types come from the same documentation type lookup that the
 * provider uses for parameter tags.
 */
package com.intellij.lang.typescript.documentation;

import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.actions.JSShowTypeInfoAction;
import com.intellij.lang.javascript.documentation.JavaScriptQuickNavigateBuilder;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterfaceClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.ui.JSFormatUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptQuickNavigateBuilder extends JavaScriptQuickNavigateBuilder {
  @Override
  @Nullable
  protected String getTypeTextForQuickNavigate(@Nullable JSType rawType, @NotNull JSTypeSubstitutor substitutor) {
    // Uses the same composite mapping as the documentation provider's generated-doc text, so hover
    // text and generated docs render types from the same form.
    rawType = JSTypeUtils.applyCompositeMapping(rawType, t -> JSCompositeTypeImpl.optimizeTypeIfComposite(t));
    return super.getTypeTextForQuickNavigate(rawType, substitutor);
  }

  @Override
  protected String getParentInfo(@Nullable PsiElement parent, @NotNull PsiNamedElement element, @NotNull JSTypeSubstitutor substitutor) {
    // Parameters that TypeScriptPsiUtil reports as field parameters take the class containing the
    // member as their parent, replacing the parent passed in.
    if (element instanceof JSParameter && TypeScriptPsiUtil.isFieldParameter((JSParameter)element)) {
      parent = JSUtils.getMemberContainingClass(element);
    }

    if (parent instanceof TypeScriptInterfaceClass) {
      // For an interface class with generics, the parent becomes its qualified name plus the
      // generics text. For example, a qualified name Box with generics "<T>" gives "Box<T>", and a
      // missing qualified name becomes "default".
      String generics = getGenerics((TypeScriptTypeParameterListOwner)parent, substitutor);
      if (generics != null) {
        final String className = StringUtil.notNullize(((JSClass)parent).getQualifiedName(), "default");
        return className + generics;
      }
    }
    // Reached when there are no generics or the parent is not an interface class; the base class
    // formats these cases.
    return super.getParentInfo(parent, element, substitutor);
  }

  @Override
  @NotNull
  protected String getVarPrefix(@NotNull JSVariable variable) {
    // Fields and parameters get no keyword prefix; all other variables keep the base-class prefix.
    if (variable instanceof TypeScriptField || variable instanceof JSParameter) return "";
    return super.getVarPrefix(variable);
  }

  @Override
  protected void appendVariableInitializer(@NotNull JSVariable variable, @NotNull StringBuilder result) {
    // Const TypeScript variables never show an initializer. Other variables show one only when
    // literal or reference initializer text exists, and the base class then formats it.
    if (variable instanceof TypeScriptVariable && variable.isConst()) return;
    final String text = variable.getLiteralOrReferenceInitializerText();

    if (text != null) {
      super.appendVariableInitializer(variable, result);
    }
  }

  @Override
  protected void appendClassExtendsAndImplements(@NotNull JSClass jsClass, @NotNull String packageNameOrEmptyString, @NotNull StringBuilder result) {
    // Type aliases get no extends or implements clause at all.
    if (jsClass instanceof TypeScriptTypeAlias) {
      return;
    }
    super.appendClassExtendsAndImplements(jsClass, packageNameOrEmptyString, result);
  }

  @Override
  protected JSType getVariableOrFieldType(@NotNull JSTypeDeclarationOwner variable) {
    return JSShowTypeInfoAction.getTypeForDocumentation(variable);
  }

  @Override
  protected void appendAttrList(JSAttributeListOwner owner, StringBuilder result) {
    JSAttributeList attributeList = owner.getAttributeList();
    if (attributeList != null) {
      JSAttributeList.AccessType type = attributeList.getAccessType();
      // An explicit namespace value is written as-is.
      String ns = JSResolveUtil.getNamespaceValue(attributeList);

      // With no namespace, class members get their formatted visibility. Elements outside a class
      // that are qualified named elements get "export" or "export default", but only when their
      // export scope is a TypeScript module or an external module.
      if (ns == null) {
        final PsiElement jsClass = JSUtils.getMemberContainingClass(owner);
        if (jsClass != null) {
          ns = JSFormatUtil.formatVisibility(type, owner);
        }
        else if (owner instanceof JSQualifiedNamedElement) {
          JSElement exportScope = ES6PsiUtil.getExportScope(owner);
          if (exportScope instanceof TypeScriptModule || ES6PsiUtil.isExternalModule(exportScope)) {
            // isExported is tested before isExportedWithDefault, so an element for which both are
            // true is shown with plain "export".
            if (((JSQualifiedNamedElement)owner).isExported()) ns = "export";
            else if (((JSQualifiedNamedElement)owner).isExportedWithDefault()) ns = "export default";
          }
        }
      }

      // The keyword is written with a trailing space, for example "export "; with no keyword,
      // nothing is written here.
      if (ns != null) {
        result.append(ns).append(" ");
      }

      // Static is checked before readonly, so when both apply they always appear in that order
      // after the keyword. None of this runs if the owner has no attribute list.
      appendModifier(result, attributeList, JSAttributeList.ModifierType.STATIC);
      appendModifier(result, attributeList, JSAttributeList.ModifierType.READONLY);
    }
  }
}
