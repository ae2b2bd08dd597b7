/*
 * Decides whether a TypeScript declaration may be referenced from a given place, returning null
 * when access is allowed or a message key when it is not. checkImpl runs a chain of early exits:
 * no place, no attribute list or public access, implicit modules, variables or functions whose
 * parent (possibly through a var statement) is a class, declarations whose top-level container is
 * not a module, modules inside an implicit module, and places inside the declaring module. Only a
 * non-public declaration in an explicit module, referenced from outside that module, yields the
 * message. isAvailable limits the checker to result sinks that report TypeScript.
 */
package com.intellij.lang.javascript.psi.resolve.accessibility;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImplicitModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.AccessibilityProcessingHandler;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptModuleAccessibilityChecker extends JSAccessibilityChecker
{
	public static final TypeScriptModuleAccessibilityChecker INSTANCE = new TypeScriptModuleAccessibilityChecker();

	/**
	 * Declaration kinds returned by getSuitableClasses; checkImpl casts its element to
	 * JSAttributeListOwner, so every kind listed here must implement it.
	 */
	private Collection<Class<? extends JSElement>> myClasses = ContainerUtil.newArrayList(JSVariable.class, JSFunction.class, TypeScriptClass
			.class, TypeScriptInterface.class, TypeScriptEnum.class, TypeScriptTypeAlias.class, TypeScriptModule.class);

	@NotNull
	@Override
	protected Collection<Class<? extends JSElement>> getSuitableClasses()
	{
		return myClasses;
	}

	@Nullable
	@Override
	protected String checkImpl(@Nullable PsiElement place, @NotNull PsiElement element)
	{
		// With no referencing place there is nothing to compare the module against, so access is
		// allowed.
		if(place == null)
		{
			return null;
		}

		JSAttributeList attributeList = ((JSAttributeListOwner) element).getAttributeList();
		// A missing attribute list or explicit public access means the element is visible from
		// anywhere.
		if(attributeList == null || attributeList.getAccessType() == JSAttributeList.AccessType.PUBLIC)
		{
			return null;
		}

		if(element instanceof TypeScriptImplicitModule)
		{
			return null;
		}

		// Variables and functions declared in a class body, directly or through a var statement,
		// are class members and are not judged by module scope here.
		if(element instanceof JSVariable || element instanceof JSFunction)
		{
			PsiElement elementParent = element.getParent();
			if(elementParent instanceof JSVarStatement)
			{
				elementParent = elementParent.getParent();
			}

			if(elementParent instanceof JSClass)
			{
				return null;
			}
		}

		// Only declarations whose top-level container is a module are restricted; a non-public
		// declaration whose container is anything else returns null.
		PsiElement parent = TypeScriptPsiUtil.getTopLevelContainer(element);
		if(!(parent instanceof TypeScriptModule))
		{
			return null;
		}
		TypeScriptModule module = (TypeScriptModule) parent;
		// A module nested in an implicit module is treated as public.
		if(element instanceof TypeScriptModule && module instanceof TypeScriptImplicitModule)
		{
			return null; //public
		}

		// Passing false makes the module count as its own ancestor, so a place that is the module
		// itself is also allowed.
		if(PsiTreeUtil.isAncestor(module, place, false))
		{
			return null;
		}

		// Returns a message key rather than display text.
		return "javascript.element.is.not.accessible.message";
	}

	@Override
	public boolean isAvailable(AccessibilityProcessingHandler handler, SinkResolveProcessor resolveProcessor)
	{
		return resolveProcessor.getResultSink().isTypeScript();
	}
}
