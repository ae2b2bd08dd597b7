/*
 * Specializes the named-type extraction to emit an interface declaration. It accepts only
 * object-type declarations. The base class drives the refactoring and calls back into this class.
 * isAcceptableType narrows which type elements qualify. buildTypeDeclarationFromText turns the
 * chosen name, generics and type body into an interface parsed in the context of the original
 * code.
 */
package com.intellij.lang.typescript.refactoring;

import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.refactoring.JSIntroduceTargetChooser;
import com.intellij.lang.javascript.refactoring.extractSuper.JSCustomExtractInterfaceHandler;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

public class TypeScriptExtractInterfaceFromTypeHandler extends TypeScriptExtractNamedTypeHandler implements JSCustomExtractInterfaceHandler {
  public TypeScriptExtractInterfaceFromTypeHandler(@NotNull JSIntroduceTargetChooser<JSTypeDeclaration> typeChooser,
                                                   @NotNull ReplaceAllChooser chooser) {
    super(typeChooser, chooser);
  }

  public TypeScriptExtractInterfaceFromTypeHandler() {
    super();
  }

  @NotNull
  @Override
  protected JSClass buildTypeDeclarationFromText(@NotNull String name,
                                                 @NotNull String generics,
                                                 @NotNull String value,
                                                 @NotNull PsiElement context) {
    // For name "Foo", generics "<T>", value "{a: T;}" and a ";" code style, this produces
    // "interface Foo<T>{a: T;};".
    final String text = "interface " + name + generics + value + JSCodeStyleSettings.getSemicolon(context.getContainingFile());
    // The text is parsed as a statement in the context's scope. It fails the assertion if it does
    // not yield a JSClass.
    return ObjectUtils.assertNotNull(JSChangeUtil.createStatementPsiFromTextWithContext(text, context, JSClass.class));
  }

  @Override
  protected boolean isAcceptableType(@NotNull JSTypeDeclaration typeDeclaration) {
    // Beyond the base rules, only object type literals qualify, since they are what an interface
    // body can take.
    return super.isAcceptableType(typeDeclaration) && typeDeclaration instanceof TypeScriptObjectType;
  }
}
