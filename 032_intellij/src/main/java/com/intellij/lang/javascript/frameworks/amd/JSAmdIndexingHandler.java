/*
 * Pulls AMD facts out of JavaScript during indexing: the baseUrl and paths properties of an object
 * passed to a call named config, the first string literal argument of define calls, and the name a
 * define module function returns. processAnyProperty and the literal provider turn these into
 * implicit elements tagged with the user strings "abu", "arp" or "amd". indexImplicitElement then
 * files "abu" elements into JSAmdBaseUrlIndex and "arp" elements into JSAmdRequirePathIndex. The
 * paths map is flattened into one type string by serializeMap and read back by deserializeMap, so
 * both must agree on the '*' and '|' delimiters.
 */
package com.intellij.lang.javascript.frameworks.amd;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.literal.JSLiteralImplicitElementProvider;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.impl.JSElementIndexingDataImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashMap;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSAmdIndexingHandler extends FrameworkIndexingHandler
{
	static final int VERSION = 2;
	private static final String[] INTERESTED_PROPERTIES = new String[]{"baseUrl", "paths"};
	private static final String DEFINE = "define";
	private static final String[] INTERESTED_METHOD_NAMES = new String[]{DEFINE};

	/**
	 * Registers the three user strings this handler attaches to implicit elements, in the class
	 * initializer so it happens before any element is built.
	 */
	static
	{
		JSImplicitElement.ourUserStringsRegistry.registerUserString("amd");
		JSImplicitElement.ourUserStringsRegistry.registerUserString("abu");
		JSImplicitElement.ourUserStringsRegistry.registerUserString("arp");
	}

	@NotNull
	@Override
	public String[] interestedProperties()
	{
		return INTERESTED_PROPERTIES;
	}

	@Override
	@Nullable
	public JSElementIndexingData processAnyProperty(@NotNull final JSProperty property,
													@Nullable JSElementIndexingData outData)
	{
		// The property's grandparent must be an argument list, as it is for a property of an
		// object literal passed directly to a call; any other position returns outData unchanged.
		final PsiElement argList = property.getParent().getParent();
		if(!(argList instanceof JSArgumentList))
		{
			return outData;
		}
		final PsiElement callExpr = argList.getParent();
		if(!(callExpr instanceof JSCallExpression))
		{
			return outData;
		}
		final JSExpression methodExpression = ((JSCallExpression) callExpr).getMethodExpression();
		if(!(methodExpression instanceof JSReferenceExpression))
		{
			return outData;
		}
		// Only the referenced name is compared and the qualifier is ignored, so both config(...)
		// and require.config(...) qualify.
		if(!"config".equals(((JSReferenceExpression) methodExpression).getReferencedName()))
		{
			return outData;
		}
		final String name = property.getName();
		final JSExpression value = property.getValue();
		if("baseUrl".equals(name) && (value instanceof JSLiteralExpression) && ((JSLiteralExpression) value).isQuotedLiteral())
		{
			// Strips the quotes from the literal's source text, so 'js/lib' becomes js/lib.
			final String url = StringUtil.unquoteString(value.getText());
			// only a baseUrl without a ':' is indexed
			if(!url.contains(":"))
			{
				// outData is created only when something is added, so properties that yield
				// nothing hand back the caller's value, which may be null.
				if(outData == null)
				{
					outData = new JSElementIndexingDataImpl();
				}
				// The element name is the fixed key jsRequireBaseUrl under which the index stores
				// it; the URL itself travels in the type string.
				outData.addImplicitElement(new JSImplicitElementImpl.Builder("jsRequireBaseUrl", value).
						setTypeString(url).
						setUserString("abu").
						toImplicitElement());
				return outData;
			}
		}
		else if("paths".equals(name) && (value instanceof JSObjectLiteralExpression))
		{
			final Map<String, String> paths = new THashMap<String, String>();
			for(JSProperty path : ((JSObjectLiteralExpression) value).getProperties())
			{
				final JSExpression pathValue = path.getValue();
				// An entry whose value is not a quoted literal, such as an array, is dropped; a
				// repeated key keeps the last value put.
				if((pathValue instanceof JSLiteralExpression) && ((JSLiteralExpression) pathValue).isQuotedLiteral())
				{
					paths.put(path.getName(), StringUtil.unquoteString(pathValue.getText()));
				}
			}
			if(outData == null)
			{
				outData = new JSElementIndexingDataImpl();
			}
			// An element is added even when no entry qualified, in which case its type string is
			// empty.
			outData.addImplicitElement(new JSImplicitElementImpl.Builder("jsRequirePathAliases", value).
					setTypeString(serializeMap(paths)).
					setUserString("arp").
					toImplicitElement());
			return outData;
		}
		// Reached for a baseUrl containing ':', a baseUrl that is not a quoted literal, a paths
		// value that is not an object literal, or any other property name.
		return outData;
	}

	@Override
	public boolean indexImplicitElement(@NotNull final JSImplicitElement element,
										@Nullable final IndexSink sink)
	{
		// With no sink nothing is recorded and false is returned without asking the superclass.
		if(sink != null)
		{
			final String string = element.getUserString();
			if("abu".equals(string))
			{
				// The key is the element name, so every baseUrl shares one key and a lookup by
				// jsRequireBaseUrl finds all of them.
				sink.occurrence(JSAmdBaseUrlIndex.KEY, element.getName());
			}
			else if("arp".equals(string))
			{
				sink.occurrence(JSAmdRequirePathIndex.KEY, element.getName());
			}
			// After the AMD-specific occurrence, the inherited indexing still runs and its answer
			// is returned.
			return super.indexImplicitElement(element, sink);
		}
		return false;
	}

	/**
	 * Joins entries as key*value separated by '|'. For example, {jquery=lib/jquery, a=b} gives
	 * "jquery*lib/jquery|a*b", in the map's iteration order.
	 */
	private static String serializeMap(final Map<String, String> map)
	{
		final StringBuilder builder = new StringBuilder();
		String separator = "";
		for(Map.Entry<String, String> entry : map.entrySet())
		{
			final String key = entry.getKey();
			final String value = entry.getValue();
			// An entry that contains either delimiter is skipped, because it could not be split
			// back correctly.
			if(StringUtil.containsAnyChar(key, "*|") || StringUtil.containsAnyChar(value, "*|"))
			{
				continue;
			}
			builder.append(separator).append(key).append("*").append(value);
			separator = "|";
		}
		return builder.toString();
	}

	/**
	 * Reverses serializeMap by splitting on '|' and then at the first '*' of each piece. For
	 * example, "a*b|c*d" gives {a=b, c=d}.
	 */
	public static Map<String, String> deserializeMap(String s)
	{
		final THashMap<String, String> map = new THashMap<String, String>();
		for(final String entry : StringUtil.split(s, "|"))
		{
			final int separatorIndex = entry.indexOf('*');
			// This holds for strings made by serializeMap, which writes exactly one '*' per entry.
			assert separatorIndex >= 0;
			map.put(entry.substring(0, separatorIndex), entry.substring(separatorIndex + 1));
		}
		return map;
	}

	@Override
	public void processCallExpression(final JSCallExpression callExpression, @NotNull final JSElementIndexingData outData)
	{
		if(JSAmdPsiUtil.isDefineCall(callExpression))
		{
			// Every define call records "def"; the empty string stands for no usable returned
			// name.
			String localAlias = "";
			final JSExpression moduleInitializer = JSAmdPsiUtil.getModuleInitializer(callExpression);
			if(moduleInitializer instanceof JSFunctionExpression)
			{
				final Collection<JSReferenceExpression> returnedExpressions = JSStubBasedPsiTreeUtil.findReturnedExpressions((JSFunctionExpression) moduleInitializer,
						JSReferenceExpression.class);
				// Only the first returned reference is used, and only if it is unqualified. For
				// example, return Foo; gives "Foo", while return this.x; leaves the alias empty.
				final JSReferenceExpression returnedReference = ContainerUtil.getFirstItem(returnedExpressions);
				if(returnedReference != null && returnedReference.getQualifier() == null)
				{
					final String referenceName = returnedReference.getReferenceName();
					if(referenceName != null)
					{
						localAlias = referenceName;
					}
				}
			}
			outData.putUserString("def", localAlias);
		}
	}

	@Override
	public boolean shouldCreateStubForCallExpression(final ASTNode node)
	{
		// Only define calls get stubs, which is what lets processCallExpression attach its "def"
		// data to them.
		return JSAmdPsiUtil.isDefineCall(node);
	}

	@Override
	@NotNull
	public String[] interestedMethodNames()
	{
		return INTERESTED_METHOD_NAMES;
	}

	@Override
	public JSLiteralImplicitElementProvider createLiteralImplicitElementProvider(@NotNull final String calledMethodName)
	{
		if(DEFINE.equals(calledMethodName))
		{
			return new JSLiteralImplicitElementProvider()
			{
				@Override
				public void fillIndexingData(@NotNull final JSLiteralExpression argument,
											 @NotNull final JSCallExpression callExpression,
											 @NotNull final JSElementIndexingData outIndexingData)
				{
					// Acts only when the literal is the first argument of a define call; a string
					// in any other position produces no element.
					if(!JSAmdPsiUtil.isDefineCall(callExpression))
					{
						return;
					}
					final JSExpression[] arguments = callExpression.getArguments();
					if(arguments[0] != argument)
					{
						return;
					}
					// The module name comes from JSAmdPsiUtil.unifyModuleName, not the raw literal
					// text, and it becomes a static, explicitly declared namespace element tagged
					// "amd".
					final String name = JSAmdPsiUtil.unifyModuleName(argument);
					final JSImplicitElementImpl.Builder builder = new JSImplicitElementImpl.Builder(name, argument).
							setContext(JSContext.STATIC).
							setNamespaceExplicitlyDeclared(true).
							setType(JSImplicitElement.Type.Namespace).
							setUserString("amd");
					outIndexingData.addImplicitElement(builder.toImplicitElement());
				}
			};
		}
		// Method names other than define get the inherited behaviour.
		return super.createLiteralImplicitElementProvider(calledMethodName);
	}

	@Override
	public int getVersion()
	{
		return VERSION;
	}
}
