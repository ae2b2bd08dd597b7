/*
 * Turns a selected TypeScript object type literal into a named interface declaration, as one
 * variant of the extract-named-type refactoring. The parent handler supplies the name, generics
 * and body text. buildTypeDeclarationFromText assembles them into interface source and parses it
 * in the context of the original code. isAcceptableType narrows the parent's check so only object
 * types are offered.
 */
package com.intellij.lang.typescript.refactoring;

import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.refactoring.JSIntroduceTargetChooser;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

public class TypeScriptExtractInterfaceFromTypeHandler extends TypeScriptExtractNamedTypeHandler
{
	public TypeScriptExtractInterfaceFromTypeHandler(@NotNull JSIntroduceTargetChooser<JSTypeDeclaration> typeChooser, @NotNull ReplaceAllChooser chooser)
	{
		super(typeChooser, chooser);
	}

	public TypeScriptExtractInterfaceFromTypeHandler()
	{
	}

	@Override
	@NotNull
	protected JSClass buildTypeDeclarationFromText(@NotNull String typeName, @NotNull String genericsText, @NotNull String typeText, @NotNull PsiElement context)
	{
		// For typeName "Foo", genericsText "<T>" and typeText "{ a: T }" this builds "interface
		// Foo<T>{ a: T }" followed by whatever semicolon the containing file's code style settings
		// produce.
		String text = "interface " + typeName + genericsText + typeText + JSCodeStyleSettings.getSemicolon(context.getContainingFile());
		// Parsing with the context lets the new declaration resolve names as it would in place;
		// assertNotNull fails loudly if the text does not parse to a JSClass.
		JSClass jsc = ObjectUtils.assertNotNull(JSChangeUtil.createStatementPsiFromTextWithContext(text, context, JSClass.class));
		return jsc;
	}

	@Override
	protected boolean isAcceptableType(@NotNull JSTypeDeclaration declaration)
	{
		// Both checks must pass, so a type the parent accepts is still rejected unless it is an
		// object type.
		return super.isAcceptableType(declaration) && declaration instanceof TypeScriptObjectType;
	}
}
