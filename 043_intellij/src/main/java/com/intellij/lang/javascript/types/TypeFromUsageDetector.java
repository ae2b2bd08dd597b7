/*
 * Derives a type text for a variable or function from its code. A variable takes its initializer's
 * evaluated type, and a function takes a type built from the values its own return statements
 * produce. When all returned types resolve to classes, calcCommonType narrows them to a shared
 * ancestor found by processNontrivialAncestors. The result is a type name, "void", "*" for unknown
 * or mixed, or null.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSRecursiveElementVisitor;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.Processor;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class TypeFromUsageDetector
{
	/**
	 * Returns null for anything that is not a variable with an initializer or a function with a
	 * non-empty body.
	 */
	@Nullable
	public static String detectTypeFromUsage(PsiElement parent, final PsiFile containingFile)
	{
		if(parent instanceof JSVariable)
		{
			JSVariable var = (JSVariable) parent;
			JSExpression initializer = var.getInitializer();
			if(initializer != null)
			{
				final JSType type = JSResolveUtil.getExpressionJSType(initializer, containingFile);
				final JSTypeSource source = type.getSource();
				// A type that cannot be evaluated gives "*"; otherwise the text is shortened
				// against the type source's scope, or against the initializer when the type has no
				// source.
				return type == JSType.NO_TYPE ? "*" : JSResolveUtil.getShortenedType(type.getTypeText(),
						source != null ? source.getScope() : initializer);
			}
		}
		else if(parent instanceof JSFunction)
		{
			final JSFunction function = (JSFunction) parent;
			JSSourceElement[] body = function.getBody();
			if(body.length > 0)
			{
				// usedTypes holds distinct presentable type texts, and each Ref flag stays null
				// until its case occurs.
				final Set<String> usedTypes = new THashSet<String>();
				final List<JSClass> classesList = new ArrayList<JSClass>();
				final Ref<Boolean> hasUnresolvedTypes = new Ref<Boolean>();
				final Ref<Boolean> hasValuelessReturns = new Ref<Boolean>();

				// Only the first body element is visited, and nested functions are skipped below,
				// so returns inside inner functions do not count.
				body[0].acceptChildren(new JSRecursiveElementVisitor()
				{
					@Override
					public void visitJSReturnStatement(JSReturnStatement node)
					{
						super.visitJSReturnStatement(node);
						final JSExpression expression = node.getExpression();
						if(expression != null)
						{
							final JSType jsType = JSTypeEvaluator.forceEvaluateType(function, expression, containingFile);
							// A repeated type text is not resolved again, so usedTypes.size()
							// counts distinct returned types.
							if(!usedTypes.add(jsType.getTypeText(JSType.TypeTextFormat.PRESENTABLE)))
							{
								return;
							}

							final PsiElement psiElement = jsType != JSType.NO_TYPE ? JSResolveUtil.findType(jsType.getTypeText(), function, true) : null;
							if(psiElement instanceof JSClass)
							{
								classesList.add((JSClass) psiElement);
							}
							else
							{
								// NO_TYPE and types that resolve to no class both count as
								// unresolved.
								hasUnresolvedTypes.set(true);
							}
						}
						else
						{
							hasValuelessReturns.set(true);
						}
					}

					@Override
					public void visitJSFunctionExpression(JSFunctionExpression node)
					{
						// do not visit nested functions
					}

					@Override
					public void visitJSFunctionDeclaration(JSFunction node)
					{
						// do not visit nested functions
					}
				});

				final String type;
				// With no classes and nothing unresolved, every return lacked a value or there
				// were no returns.
				if(classesList.size() == 0 && hasUnresolvedTypes.get() == null)
				{
					type = "void";
				}
				else
				{
					if(classesList.size() != 0 && hasUnresolvedTypes.get() == null && hasValuelessReturns.get() == null)
					{
						type = calcCommonType(classesList);
					}
					else
					{
						// An unresolved type is kept only when it is the sole distinct returned
						// type, even alongside valueless returns; any other mix, including classes
						// with valueless returns, gives "*".
						if(hasUnresolvedTypes.get() != null && usedTypes.size() == 1)
						{
							type = usedTypes.iterator().next();
						}
						else
						{
							type = "*";
						}
					}
				}

				return type;
			}
		}

		return null;
	}

	public static String calcCommonType(List<JSClass> aClasses)
	{
		if(aClasses.size() == 0)
		{
			return "*";
		}

		// The answer starts as the first class's name and is narrowed as each later class is
		// checked.
		final Ref<String> typeRef = new Ref<String>(aClasses.get(0).getQualifiedName());

		// Holds the first class and its ancestors up to Object; it is narrowed to each shared type
		// and its ancestors as that type is found.
		final Set<String> descendantClasses = new THashSet<String>();

		final Processor<JSClass> collector = new Processor<JSClass>()
		{
			@Override
			public boolean process(JSClass jsClass)
			{
				descendantClasses.add(jsClass.getQualifiedName());
				return true;
			}
		};
		// collector adds to a set, so a class that the walk reports more than once does no harm.
		processNontrivialAncestors(aClasses.get(0), collector, new THashSet<JSClass>());

		for(JSClass clazz : aClasses.subList(1, aClasses.size()))
		{
			if(typeRef.get().equals(clazz.getQualifiedName()))
			{
				continue;
			}

			final Set<JSClass> visitedClasses = new THashSet<JSClass>();

			// The later class and its ancestors are walked until one is in the set. For [B, C]
			// with both extending A, the set is {B, A}; C misses and A hits, so the answer becomes
			// A and the set shrinks to A's ancestry.
			final boolean res = processNontrivialAncestors(clazz, new Processor<JSClass>()
			{
				@Override
				public boolean process(JSClass jsClass)
				{
					final String qName = jsClass.getQualifiedName();
					if(descendantClasses.contains(qName))
					{
						typeRef.set(qName);
						descendantClasses.clear();
						processNontrivialAncestors(jsClass, collector, new THashSet<JSClass>());
						return false;
					}

					return true;
				}
			}, visitedClasses);

			// A walk that ends without a hit means there is no shared ancestor below Object, so
			// the answer becomes "*" and the remaining classes are skipped.
			if(res)
			{
				typeRef.set("*");
				break;
			}
		}

		return typeRef.get();
	}

	/**
	 * Hands the class, then its superclasses and interfaces depth first, to the processor, and
	 * returns false as soon as the processor does.
	 */
	private static boolean processNontrivialAncestors(JSClass aClass, Processor<JSClass> processor, Set<JSClass> visited)
	{
		// A class already seen is skipped and the walk goes on.
		if(!visited.add(aClass))
		{
			return true;
		}

		if(!processor.process(aClass))
		{
			return false;
		}

		for(JSClass superClazz : aClass.getSupers())
		{
			// Reaching Object ends this list's loop, so Object is never reported as an ancestor;
			// two classes that only extend Object therefore give "*".
			if("Object".equals(superClazz.getQualifiedName()))
			{
				break;
			}

			if(!processor.process(superClazz))
			{
				return false;
			}

			if(!processNontrivialAncestors(superClazz, processor, visited))
			{
				return false;
			}
		}

		for(JSClass superClazz : aClass.getImplementedInterfaces())
		{
			if("Object".equals(superClazz.getQualifiedName()))
			{
				break;
			}

			if(!processor.process(superClazz))
			{
				return false;
			}

			if(!processNontrivialAncestors(superClazz, processor, visited))
			{
				return false;
			}
		}

		return true;
	}
}
