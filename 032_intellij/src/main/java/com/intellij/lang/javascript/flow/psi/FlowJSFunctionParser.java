/*
 * Adapts the ES6 function parser to Flow syntax. A `?` after a parameter name is consumed as an
 * optional mark. Arrow parameter types are parsed, but the method always reports false. A leading
 * `declare`, optionally followed by `async function`, is wrapped in its own attribute list.
 */
package com.intellij.lang.javascript.flow.psi;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.ecmascript6.parsing.ES6FunctionParser;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;

public class FlowJSFunctionParser extends ES6FunctionParser<FlowJSParser>
{
	public FlowJSFunctionParser(FlowJSParser jsParser)
	{
		super(jsParser);
	}

	@Override
	protected void parseParameterOptionalMark()
	{
		if(builder.getTokenType() == JSTokenTypes.QUEST)
		{
			builder.advanceLexer();
		}
	}

	@Override
	protected boolean tryParseArrowFunctionParameterType()
	{
		super.tryParseArrowFunctionParameterType();

		// the result of the type parse is ignored
		return false;
	}

	@Override
	public boolean parseAttributesList()
	{
		if(builder.getTokenType() == JSTokenTypes.DECLARE_KEYWORD)
		{
			PsiBuilder.Marker attrList = builder.mark();
			builder.advanceLexer();

			// `async` is consumed only when `function` directly follows it, and
			// HAD_ASYNC_MODIFIER_KEY records that it was seen.
			if(builder.getTokenType() == JSTokenTypes.ASYNC_KEYWORD && builder.lookAhead(1) == JSTokenTypes.FUNCTION_KEYWORD)
			{
				builder.advanceLexer();
				builder.putUserData(HAD_ASYNC_MODIFIER_KEY, Boolean.TRUE);
			}

			attrList.done(JSStubElementTypes.ATTRIBUTE_LIST);
			// Sets the same "a" value that FlowJSStatementParser.parseClassMember tests before it
			// takes its signature-only member path.
			builder.putUserData(methodsEmptinessKey, "a");
			return true;
		}
		else
		{
			return super.parseAttributesList();
		}
	}

	@Override
	public boolean isFunctionDeclarationStart()
	{
		// `declare async` also starts a function declaration
		return builder.getTokenType() == JSTokenTypes.DECLARE_KEYWORD && builder.lookAhead(1) == JSTokenTypes.ASYNC_KEYWORD ||
				super.isFunctionDeclarationStart();
	}
}
