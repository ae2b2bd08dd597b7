/*
 * Quick fix that inserts stub members into a class for every property and method it still has to
 * implement. invoke works only on a class with an opening brace; it asks TypeScriptUtil for the
 * unimplemented members, each mapped to the class or interface that declares it, and splits them
 * into properties and functions. Properties are inserted first, then functions, each as text
 * parsed into a class member. Every insertion goes after the element added just before it, so the
 * stubs follow the brace in the order they were collected.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.refactoring.extractMethod.signatureGenerator.JSFunctionSignatureInfo;
import com.intellij.lang.javascript.refactoring.extractMethod.signatureGenerator.TypeScriptFunctionSignatureGenerator;
import com.intellij.lang.typescript.psi.TypeScriptChangeUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptImplementMethodsFix extends LocalQuickFixAndIntentionActionOnPsiElement
{
	/**
	 * One generator is held statically and reused for every function stub this fix builds.
	 */
	private static final TypeScriptFunctionSignatureGenerator TS_SIGNATURE_GENERATOR = new TypeScriptFunctionSignatureGenerator();

	public TypeScriptImplementMethodsFix(JSClass psiElement)
	{
		super(psiElement);
	}


	@NotNull
	@Override
	public String getText()
	{
		String message = JSBundle.message("javascript.implement.all.interfaces");
		return message;
	}

	@NotNull
	public String getFamilyName()
	{
		// The family name is the same bundle text as the action text.
		String text = getText();
		return text;
	}

	/**
	 * The editor is never read here, so a null editor from an inspection does not change the
	 * result.
	 */
	public void invoke(@NotNull Project project, @NotNull PsiFile file, @Nullable("is null when called from inspection") Editor editor, @NotNull PsiElement startElement,
			@NotNull PsiElement endElement)
	{
		// Any other start element makes the fix do nothing.
		if(!(startElement instanceof JSClass))
		{
			return;
		}
		JSClass jsClass = (JSClass) startElement;
		// Stubs are placed right after the class body's opening brace; a class without a brace
		// gets no stubs at all.
		ASTNode anchorNode = jsClass.getNode().findChildByType(JSTokenTypes.LBRACE);
		if(anchorNode == null)
		{
			return;
		}
		List<JSNamedElement> properties = new ArrayList<>();
		List<JSFunction> functions = new ArrayList<>();
		// Each value is the class or interface that declares the member; it is later passed to
		// type processing for that member.
		Map<JSNamedElement, JSClass> membersToImplement = TypeScriptUtil.getUnimplementedMembers(jsClass, false);
		// Members that are neither a method nor a property are dropped here and never inserted.
		collectPropertiesAndFunctionsForImplementation(membersToImplement, properties, functions);
		// The anchor moves forward with each insertion, so properties a and b and then method f
		// come out as "{ a; b; f() {...}".
		PsiElement anchor = anchorNode.getPsi();
		for(JSNamedElement property : properties)
		{
			anchor = addPropertyToClass(project, jsClass, anchor, property, membersToImplement.get(property));
		}
		for(JSFunction function : functions)
		{
			anchor = addFunctionToClass(project, jsClass, anchor, function, membersToImplement.get(function));
		}
	}


	/**
	 * The method check runs first, so a member that passes both checks lands in functions; the
	 * order follows the map's key iteration.
	 */
	private static void collectPropertiesAndFunctionsForImplementation(Map<JSNamedElement, JSClass> membersToImplement, List<JSNamedElement> properties, List<JSFunction> functions)
	{
		for(JSNamedElement member : membersToImplement.keySet())
		{
			if(TypeScriptUtil.isTypeScriptMethod(member))
			{
				functions.add((JSFunction) member);
			}
			else if(TypeScriptUtil.isTypeScriptProperty(member))
			{
				properties.add(member);
			}
		}
	}

	/**
	 * Returns the inserted member as the new anchor, or the old anchor unchanged when the property
	 * has no name.
	 */
	private static PsiElement addPropertyToClass(Project project, JSClass jsClass, PsiElement anchor, JSNamedElement property, JSClass interfaceForImplement)
	{
		String name = JSPsiImplUtils.getNameOrComputedPropertyName(property);
		if(name == null)
		{
			return anchor;
		}
		// For a name "count" with type text "number" the text becomes "count: number;"; without a
		// type it is just "count;".
		StringBuilder builder = new StringBuilder(name);
		JSType type = null;
		if(property instanceof TypeScriptPropertySignature)
		{
			type = ((TypeScriptPropertySignature) property).getType();
		}
		else if(property instanceof JSVariable)
		{
			type = ((JSVariable) property).getType();
		}
		if(type != null)
		{
			// The type is rendered relative to this class and the declaring interface; empty text
			// leaves the property untyped.
			String text = BaseCreateMethodsFix.getProcessedType(type, jsClass, interfaceForImplement);
			if(!StringUtil.isEmpty(text))
			{
				builder.append(": ").append(text);
			}
		}
		builder.append(";");
		PsiElement element = TypeScriptChangeUtil.createClassMemberFromText(project, builder.toString());
		// addAfter returns the element actually placed in the class, which becomes the next
		// anchor.
		anchor = jsClass.addAfter(element, anchor);
		return anchor;
	}

	private static PsiElement addFunctionToClass(Project project, JSClass jsClass, PsiElement anchor, JSFunction function, JSClass interfaceForImplement)
	{
		String name = JSPsiImplUtils.getNameOrComputedPropertyName(function);
		if(name == null)
		{
			return anchor;
		}
		JSFunctionSignatureInfo info = new JSFunctionSignatureInfo(name);
		info.setScope(JSFunctionSignatureInfo.Scope.CLASS);
		// The stub keeps the access type of the member it implements.
		info.setAccessType(function.getAccessType());
		JSParameterItem[] parameters = function.getParameters();
		for(JSParameterItem parameter : parameters)
		{
			String parameterName = parameter.getName();
			// Parameters without a name are skipped, so the stub can have fewer parameters than
			// the original.
			if(parameterName != null)
			{
				if(parameter.isOptional())
				{
					// An optional parameter x is emitted as "x?".
					parameterName += "?";
				}
				info.addParameterAndType(parameterName, BaseCreateMethodsFix.getProcessedType(parameter.getType(), jsClass, interfaceForImplement));
			}
		}
		if(function instanceof TypeScriptFunction)
		{
			TypeScriptFunction typeScriptFunction = (TypeScriptFunction) function;
			TypeScriptTypeParameterList list = typeScriptFunction.getTypeParameterList();
			// Type parameters are copied only when the function declares a list, and an empty
			// generics string is ignored.
			if(list != null)
			{
				String generics = TypeScriptUtil.buildParameterTypeListStringWithApplyingGenerics(typeScriptFunction, jsClass);
				if(!StringUtil.isEmpty(generics))
				{
					info.setTypeParameterList(generics);
				}
			}
		}
		JSType returnType = function.getReturnType();
		info.setReturnType(BaseCreateMethodsFix.getProcessedType(returnType, jsClass, interfaceForImplement));
		// The signature text is produced with the current anchor as its context, and the body is
		// appended to it.
		StringBuilder result = TS_SIGNATURE_GENERATOR.getSignature(info, anchor);
		appendFunctionBody(returnType, result);
		PsiElement element = TypeScriptChangeUtil.createClassMemberFromText(project, result.toString());
		anchor = jsClass.addAfter(element, anchor);
		return anchor;
	}

	/**
	 * A null or void return type gives "{\n}"; any other type gives "{\nreturn undefined; \n}".
	 */
	private static void appendFunctionBody(JSType returnType, StringBuilder builder)
	{
		builder.append("{");
		if(returnType != null && !(returnType instanceof JSVoidType))
		{
			builder.append("\nreturn undefined; ");
		}
		builder.append("\n}");
	}
}
