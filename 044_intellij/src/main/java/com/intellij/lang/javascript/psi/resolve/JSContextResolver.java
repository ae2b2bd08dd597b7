/*
 * Works out what `this` refers to at a given JavaScript or ActionScript PSI element and packages
 * it as a JSTypeEvaluationResult. resolveContext creates a fresh resolver for each call.
 * _resolveContext walks outward from the element through enclosing function expressions and fills
 * the private fields: qualifier, container, forced type text and static or instance context.
 * getQualifierAsString and getQualifierAsJSType then turn those fields into a JSType, which
 * resolveContext unpacks into the result. getQualifierOfExprAsString and findContextElement are
 * standalone static helpers that use none of this state.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.documentation.JSDocumentationProcessor;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.index.JSNamespaceEvaluationResult;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSPropertyImpl;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class resolves context for this expression.
 * For example:
 * <pre>
 * function x() {
 *  var self = this
 *  self.q = '' // context for this expression is prototype of function x
 * }
 * </pre>
 *
 * In most of cases result type appears from "jsdoc"-ish comment (type) and from parent element container.
 * The default type context is JSContext.INSTANCE.
 */
public class JSContextResolver
{
	/**
	 * Element whose text or name gives the context type when no forced type exists, e.g. `Foo`
	 * once `Foo.prototype.m = function(){}` has been normalised.
	 */
	private JSElement qualifyingExpression;
	/**
	 * Nearest enclosing function, class or object-literal property, replaced repeatedly while
	 * walking outward; its JSDoc tags decide whether the type counts as explicitly declared, and
	 * its qualified name is a fallback type string.
	 */
	private JSNamedElement parentContainer;
	/**
	 * Last-resort type string; the code only sets it to "exports" or "*".
	 */
	private String typeName;
	/**
	 * Type text taken from JSDoc context tags, namespaces or class-extension checks; when
	 * non-null, getQualifierAsString returns it ahead of every other source.
	 */
	private String forcedContextType;
	/**
	 * STATIC means `this` is the qualifier object itself (e.g. `ns.f = function(){}`), INSTANCE
	 * means an instance of it; resolveContext reports it only when the type is not a named type.
	 */
	private JSContext typeContext = JSContext.INSTANCE;
	/**
	 * Cleared only when the function is assigned through `this.x = function(){}`, where the
	 * context comes from an enclosing function rather than a declaration.
	 */
	private boolean isDeclaration = true;

	/**
	 * Instances are created only inside resolveContext, so the mutable fields never carry state
	 * between calls.
	 */
	private JSContextResolver()
	{
	}

	@NotNull
	public static JSTypeEvaluationResult resolveContext(@NotNull PsiElement element)
	{
		final JSContextResolver resolver = new JSContextResolver();
		resolver._resolveContext(element);

		// May be null when no type string was found; name, namedType and typeSource are then null
		// too, and context falls back to the resolver's typeContext.
		final JSType type = resolver.getQualifierAsJSType(element);

		final String s = type != null ? JSTypeUtils.getQualifiedNameMatchingType(type, false) : null;
		final JSQualifiedNameImpl name = s != null ? JSQualifiedNameImpl.fromQualifiedName(s) : null;
		final JSNamedType namedType = type != null ? JSTypeUtils.getNamedType(type) : null;
		final JSContext context = namedType != null ? namedType.getTypeContext().toJSContext() : resolver.typeContext;
		final PsiElement typeSource = type != null ? type.getSource().getSourceElement() : null;

		// Prefers the reference the type was built from, otherwise the qualifier left by
		// _resolveContext, otherwise null.
		final JSReferenceExpression source = typeSource instanceof JSReferenceExpression ? (JSReferenceExpression)typeSource :
				resolver.qualifyingExpression instanceof JSReferenceExpression ? (JSReferenceExpression)resolver.qualifyingExpression :
						null;

		return new JSTypeEvaluationResult(
				name, context,
				type != null && type.getSource().isExplicitlyDeclared(),
				resolver.isDeclaration,
				source,
				type
		);
	}

	private void _resolveContext(PsiElement context)
	{
		// Both JSFunction and JSClass are cast to JSNamedElement here; named function declarations
		// and classes skip the loop below and go straight to post-processing.
		parentContainer = (JSNamedElement) PsiTreeUtil
				.getParentOfType(context, JSFunction.class, JSClass.class);
		if (parentContainer instanceof JSFunctionExpression)
		{
			// Set once the walk leaves a function through `this.x = function(){}`; after that, a
			// lowercase `obj.f = function(){}` no longer makes obj the static context.
			boolean changedFunctionScope = false;
			while (parentContainer instanceof JSFunctionExpression)
			{
				final PsiElement parentContainerParent = parentContainer.getParent();

				// JSDoc on the function, then on its parent; the first type found is kept across
				// loop iterations.
				if (forcedContextType == null)
				{
					forcedContextType = JSDocumentationUtils.findContextType(parentContainer);
				}
				if (forcedContextType == null)
				{
					forcedContextType = JSDocumentationUtils.findContextType(parentContainerParent);
				}

				// Arrow functions have no own `this`, so the walk moves to the enclosing function;
				// the loop continues only if that is again a function expression.
				if (JSPsiImplUtils.isArrowFunction((JSFunctionExpression) parentContainer) != null)
				{
					parentContainer = (JSNamedElement) PsiTreeUtil.getParentOfType(parentContainer,
							JSFunction.class
					);
				}
				else if (parentContainerParent instanceof JSAssignmentExpression)
				{
					JSExpression jsExpression = ((JSAssignmentExpression) parentContainerParent)
							.getLOperand();

					final JSElement functionExpressionName = jsExpression instanceof JSDefinitionExpression ? ((JSDefinitionExpression) jsExpression)
							.getExpression() : null;

					// Starts with the assigned name, e.g. `a.b` in `a.b = function(){}`, and is
					// refined below.
					qualifyingExpression = functionExpressionName;
					if (functionExpressionName instanceof JSReferenceExpression)
					{
						final JSExpression functionExpressionNameQualifier = ((JSReferenceExpression)
								functionExpressionName).getQualifier_2();

						// Inside `this.m = function(){}`, `this` matches the enclosing function's
						// `this`, so the walk restarts from that function with the qualifier
						// cleared.
						if (functionExpressionNameQualifier instanceof JSThisExpression)
						{
							parentContainer = (JSNamedElement) PsiTreeUtil.getParentOfType(
									functionExpressionName, JSFunction.class
							);
							qualifyingExpression = null;
							changedFunctionScope = true;
							isDeclaration = false;
							continue;
						}
						else if (functionExpressionNameQualifier instanceof JSReferenceExpression)
						{
							String functionExpressionNameQualifierText = (
									(JSReferenceExpression) functionExpressionNameQualifier
							).getReferencedName();

							// `Foo.prototype.m = function(){}` gives qualifier `Foo` with INSTANCE
							// context.
							if ("prototype".equals(functionExpressionNameQualifierText))
							{
								qualifyingExpression = ((JSReferenceExpression)
										functionExpressionNameQualifier).getQualifier_2();

								typeContext = JSContext.INSTANCE;
							}
							else if (!changedFunctionScope)
							{
								final String referencedName = ((JSReferenceExpression)
										functionExpressionName).getReferencedName();
								// `ns.helper = function(){}` (lowercase, empty or null name) makes
								// `ns` the static context; an uppercase name such as `ns.Widget`
								// is treated as a constructor and keeps `ns.Widget` as the
								// qualifier.
								if (referencedName == null || referencedName.length() == 0 ||
										!Character.isUpperCase(referencedName.charAt(0)))
								{
									qualifyingExpression = functionExpressionNameQualifier;
									typeContext = JSContext.STATIC;
								}
							}
						}
					}
					break;
				}
				else if (parentContainerParent instanceof JSProperty)
				{
					// An object-literal method: the property becomes the container and the literal
					// is resolved through proceedFromProperty.
					parentContainer = (JSProperty) parentContainerParent;
					proceedFromProperty(parentContainerParent.getParent());
					break;
				}
				else if (parentContainerParent instanceof JSNewExpression)
				{
					// For `new function(){...}`, the object is what the enclosing variable or
					// assignment holds; if an argument list is found first, the qualifier is left
					// unchanged.
					typeContext = JSContext.STATIC;
					JSElement element = (JSElement) PsiTreeUtil.getParentOfType(
							parentContainerParent, JSVariable.class, JSAssignmentExpression.class,
							JSArgumentList.class
					);

					if (element instanceof JSVariable)
					{
						qualifyingExpression = element;
					}
					else if (element instanceof JSAssignmentExpression)
					{
						final JSExpression operand = ((JSAssignmentExpression) element)
								.getLOperand();
						if (operand instanceof JSDefinitionExpression)
						{
							qualifyingExpression = ((JSDefinitionExpression) operand).getExpression();
						}
					}
					break;
				}
				else if (parentContainerParent instanceof JSReferenceExpression)
				{
					// The function is the qualifier of a member access such as `.apply(x)` or
					// `.bind(this)`; if processRefExpr cannot use it, the walk moves to the
					// enclosing function and loops.
					if (processRefExpr((JSReferenceExpression) parentContainerParent))
					{
						break;
					}
					parentContainer = (JSNamedElement) PsiTreeUtil.getParentOfType(
							parentContainerParent, JSFunction.class
					);
				}
				else if (parentContainerParent instanceof JSParenthesizedExpression)
				{
					// Handles `(function(){}).bind(this)` by looking through the parentheses; the
					// loop stops whether or not the call matched.
					final PsiElement parentContainerGrandParent = JSPsiImplUtils
							.getNonParenthesizeParent(parentContainerParent);
					if (parentContainerGrandParent instanceof JSReferenceExpression)
					{
						processRefExpr((JSReferenceExpression) parentContainerGrandParent);
					}
					break;
				}
				else if (parentContainerParent instanceof JSVariable)
				{
					// A variable initialised with the function may be a class extension; its type
					// text then becomes the forced context.
					final JSType type = JSSymbolUtil
							.checkAnonymousCallForClassExtension(
									((JSVariable) parentContainerParent).getName(),
									(JSVariable) parentContainerParent
							);
					if (type != null)
					{
						forcedContextType = type.getTypeText(JSType.TypeTextFormat.SIMPLE);
					}

					break;
				}
				else
				{
					// Any other parent: anonymous function expressions keep climbing, named ones
					// stop the walk.
					if (parentContainer.getName() == null)
					{
						parentContainer = (JSNamedElement) PsiTreeUtil.getParentOfType(
								parentContainerParent, JSFunction.class
						);
					}
					else
					{
						break;
					}
				}
			}
		}
		else if (parentContainer == null)
		{
			// No enclosing function or class: use an enclosing object literal, otherwise the first
			// variable of a var statement; an empty statement adds nothing.
			final JSObjectLiteralExpression expression = (JSObjectLiteralExpression) PsiTreeUtil
					.getParentOfType(context, JSObjectLiteralExpression.class);
			if (expression != null)
			{
				proceedFromProperty(expression);
			}
			else if (context instanceof JSVarStatement)
			{
				final JSVariable[] vars = ((JSVarStatement) context).getVariables();
				if (vars.length != 0)
				{
					proceedFromProperty(vars[0]);
				}
			}
		}

		// Normalisation after the walk: `X.prototype` becomes `X` with INSTANCE context; otherwise
		// local namespace evaluation may supply the type text and a new source and context.
		if (qualifyingExpression instanceof JSReferenceExpression)
		{
			JSReferenceExpression qualifyingExpr = (JSReferenceExpression) qualifyingExpression;
			String functionExpressionNameQualifierText = (qualifyingExpr).getReferencedName();

			if ("prototype".equals(functionExpressionNameQualifierText))
			{
				qualifyingExpression = qualifyingExpr.getQualifier_2();
				typeContext = JSContext.INSTANCE;
			}
			else
			{
				final JSNamespaceEvaluationResult ns = JSSymbolUtil.evaluateNamespaceLocally(qualifyingExpr);

				if( ns != null && ns.getQualifiedName() != null )
				{
					forcedContextType = ns.getQualifiedName().getQualifiedName();
					if( ns.getSource() != null )
					{
						qualifyingExpression = ns.getSource();
						typeContext = ns.getJSContext();
					}
				}
				if (qualifyingExpression instanceof JSReferenceExpression &&
					JSSymbolUtil.isExplicitExportReference((JSReferenceExpression)qualifyingExpression))
				{
					// Export references clear qualifier and container so that "exports" becomes
					// the fallback type, unless a forced type or a class found below takes
					// precedence.
					qualifyingExpression = null;
					parentContainer = null;
					typeName = "exports";
					typeContext = JSContext.STATIC;
				}
			}
		}

		// Without a container the containing file is used; for a JSFile, an XML-context class
		// reference may replace it, except in a Bindows context when a container exists.
		PsiElement parentContainerParent = parentContainer != null ? parentContainer.getParent() : context.getContainingFile();
		if (parentContainerParent instanceof JSFile)
		{
			final PsiElement fileContext = parentContainerParent.getContext();
			if (parentContainer == null || fileContext == null ||
				!JavaScriptSupportLoader.isBindowsFile(fileContext))
			{
				parentContainerParent = JSResolveUtil.getClassReferenceForXmlFromContext(parentContainerParent);
			}
		}
		// A function directly inside a class resolves to the class, so the class's qualified name
		// becomes the fallback.
		if (parentContainerParent instanceof JSClass)
		{
			parentContainer = (JSNamedElement) parentContainerParent;
		}

		if( parentContainer instanceof JSFunction )
		{
			final JSType type = JSSymbolUtil.checkAnonymousCallForClassExtension(
					parentContainer.getName(),
					parentContainer
			);
			if( type != null )
			{
				// Unlike the JSDoc lookups, this overwrites any forced type already found.
				forcedContextType = type.getTypeText(JSType.TypeTextFormat.SIMPLE);
			}
		}

		// ActionScript functions resolve to "*" unless a forced type is found.
		if( parentContainer instanceof JSFunction && DialectDetector.isActionScript(parentContainer) )
		{
			parentContainer = null;
			qualifyingExpression = null;
			typeName = "*";
		}

		// JSDoc fallbacks in the order element, container, qualifier; the first non-null wins.
		if(forcedContextType == null)
		{
			forcedContextType = JSDocumentationUtils.findContextType(context);
		}
		if(forcedContextType == null)
		{
			forcedContextType = JSDocumentationUtils.findContextType(parentContainer);
		}
		if (forcedContextType == null)
		{
			forcedContextType = JSDocumentationUtils.findContextType(qualifyingExpression);
		}
	}

	/**
	 * Returns true when the call supplied the context, telling the loop in _resolveContext to
	 * stop.
	 */
	private boolean processRefExpr(JSReferenceExpression parentContainerGrandParent)
	{
		final PsiElement parentContainerGrandSecondParent = parentContainerGrandParent.getParent();

		String referencedName = null;
		// referencedName is only assigned when the parent is a call, because of short-circuiting,
		// so the "bind" branch is reached only for calls and its cast cannot fail.
		if (parentContainerGrandSecondParent instanceof JSCallExpression &&
				"apply".equals(referencedName = parentContainerGrandParent.getReferencedName())
		)
		{
			final JSArgumentList argumentList =
					((JSCallExpression) parentContainerGrandSecondParent).getArgumentList();
			if (argumentList != null)
			{
				final JSExpression[] args = argumentList.getArguments();
				// `f.apply(obj)` with exactly one reference argument makes `obj` the static
				// context; other argument counts fall through to false.
				if (args.length == 1 && args[0] instanceof JSReferenceExpression)
				{
					qualifyingExpression = args[0];
					typeContext = JSContext.STATIC;
					return true;
				}
			}
		}
		else if ("bind".equals(referencedName))
		{
			final JSArgumentList argumentList =
					((JSCallExpression) parentContainerGrandSecondParent).getArgumentList();
			if (argumentList != null)
			{
				final JSExpression[] args = argumentList.getArguments();
				if (args.length == 1 && args[0] instanceof JSThisExpression)
				{
					// `f.bind(this)` recursively resolves from the `this` argument, overwriting
					// all fields; the caller then breaks and runs its post-processing again on
					// that state.
					_resolveContext(args[0]);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Looks for parent element in the sequences property -> object literal -> assign
	 * @param parentContainerParent element to be used in search
	 */
	private void proceedFromProperty(PsiElement parentContainerParent)
	{
		// Special properties of the literal can name the namespace directly, which skips the
		// qualifier search.
		if (parentContainerParent instanceof JSObjectLiteralExpression)
		{
			JSQualifiedName ns = JSPropertyImpl.findNamespaceFromSpecialProperties(
					(JSObjectLiteralExpression) parentContainerParent);
			if (ns != null)
			{
				forcedContextType = ns.getQualifiedName();
				return;
			}
		}

		// Non-strict, so a JSVariable passed in from a var statement matches itself.
		JSElement element = (JSElement) PsiTreeUtil.getNonStrictParentOfType(
				parentContainerParent,
				JSVariable.class, JSAssignmentExpression.class, JSArgumentList.class
		);

		if (element instanceof JSVariable)
		{
			qualifyingExpression = element;
			typeContext = JSContext.STATIC;
		}
		else if (element instanceof JSAssignmentExpression)
		{
			final JSExpression loperand = ((JSAssignmentExpression) element).getLOperand();
			if (loperand != null)
			{
				// Assumes the left operand is a definition expression; its inner expression, e.g.
				// `a.b` in `a.b = {...}`, becomes the static qualifier.
				qualifyingExpression = ((JSDefinitionExpression) loperand).getExpression();
				typeContext = JSContext.STATIC;
			}
		}
		else if (element instanceof JSArgumentList)
		{
			qualifyingExpression = JSSymbolUtil.findQualifyingExpressionFromArgumentList((JSArgumentList) element);
		}
	}

	/**
	 * Returns null when no type string exists. The type counts as explicitly declared when a
	 * forced type exists or the container carries a constructor, class, member-of, name or this
	 * JSDoc tag.
	 */
	@Nullable
	private JSType getQualifierAsJSType(PsiElement scope)
	{
		final String typeString = getQualifierAsString();
		if (typeString == null)
		{
			return null;
		}
		final JSDocumentationProcessor.MetaDocType[] classMarkers = new JSDocumentationProcessor.MetaDocType[]{
				JSDocumentationProcessor.MetaDocType.CONSTRUCTOR,
				JSDocumentationProcessor.MetaDocType.CLASS,
				JSDocumentationProcessor.MetaDocType.MEMBER_OF,
				JSDocumentationProcessor.MetaDocType.NAME,
				JSDocumentationProcessor.MetaDocType.THIS
		};
		final boolean explicitlyDeclared = forcedContextType != null
				|| JSDocumentationUtils.hasJSDocTag(parentContainer, classMarkers);
		final PsiElement sourceElement = parentContainer != null ? parentContainer : scope;
		final JSTypeSource source = JSTypeSourceFactory.createTypeSource(sourceElement, explicitlyDeclared);

		JSType type = JSTypeUtils.createType(typeString, source);
		// Named types are rebuilt with typeContext so that the static or instance distinction
		// survives.
		if (type instanceof JSNamedType)
		{
			type = JSNamedType.createType(typeString, source, typeContext);
		}

		return type;
	}

	/**
	 * Priority: forced type, quote-stripped literal text (`'a.B'` gives a.B), a reference with
	 * local variables replaced by their namespace, a named element's name, the container's
	 * qualified name, then typeName.
	 */
	@Nullable
	private String getQualifierAsString()
	{
		if( forcedContextType != null )
		{
			return forcedContextType;
		}
		if (qualifyingExpression instanceof JSLiteralExpression)
		{
			return StringUtil.stripQuotesAroundValue(qualifyingExpression.getText());
		}
		if (qualifyingExpression instanceof JSReferenceExpression)
		{
			final JSNamespaceEvaluationResult ns = JSSymbolUtil.replaceLocalVars(
					(JSReferenceExpression) qualifyingExpression
			);
			if( ns != null && ns.getQualifiedName() != null )
			{
				return ns.getQualifiedName().getQualifiedName();
			}

			return qualifyingExpression.getText();
		}
		if (qualifyingExpression instanceof JSNamedElement)
		{
			return qualifyingExpression.getName();
		}
		if( parentContainer instanceof JSQualifiedNamedElement )
		{
			final String name = (( JSQualifiedNamedElement ) parentContainer).getQualifiedName();
			if( name != null )
			{
				return name;
			}
		}
		return typeName;
	}

	/**
	 * Returns a named element's name, which may be null; otherwise `Foo.prototype` gives "Foo",
	 * and other expressions give their text with surrounding quotes stripped.
	 */
	@Nullable
	public static String getQualifierOfExprAsString(@NotNull JSElement expr)
	{
		if (expr instanceof JSNamedElement)
		{
			return expr.getName();
		}
		if (expr instanceof JSReferenceExpression && "prototype".equals(((JSReferenceExpression) expr).getReferencedName()))
		{
			JSExpression qualifier = ((JSReferenceExpression) expr).getQualifier_2();
			if (qualifier != null)
			{
				expr = qualifier;
			}
		}
		return StringUtil.stripQuotesAroundValue(expr.getText());
	}

	/**
	 * Climbs past arrow functions, since they inherit `this`, to the first ordinary function or
	 * class; a function whose parent is a class is replaced by that class, and null means the
	 * expression is outside both.
	 */
	@Nullable
	public static PsiElement findContextElement(@NotNull JSThisExpression thisExpression)
	{
		PsiElement parentContainer = thisExpression;
		do
		{
			parentContainer = PsiTreeUtil.getParentOfType(parentContainer,
					JSFunction.class, JSClass.class
			);
		}
		while( parentContainer instanceof JSFunction && JSPsiImplUtils.isArrowFunction((JSFunction) parentContainer) != null )
		;

		final PsiElement parentContainerParent;
		if (parentContainer != null && (parentContainerParent = parentContainer.getParent()) instanceof JSClass)
		{
			parentContainer = parentContainerParent;
		}
		return parentContainer;
	}
}
