/*
 * Extends the ES6 statement parser with Flow declarations. Type aliases, interfaces and `declare
 * module` blocks are built with TypeScript parser helpers. `import type`, `import typeof` and
 * `export type` forms skip their keyword and reuse the normal import and export parsing.
 * parseDeclareModule sets two builder flags for the whole module body, methodsEmptinessKey to "a"
 * and FORCED_TYPE_KEY to true, and its finally block restores their earlier values.
 * parseClassMember reads the first flag to choose between bodiless signature parsing and the
 * inherited member parser.
 */
package com.intellij.lang.javascript.flow.psi;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.WhitespacesBinders;
import com.intellij.lang.ecmascript6.parsing.ES6StatementParser;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.ecmascript6.parsing.TypeScriptPsiTypeParser;
import com.intellij.lang.javascript.ecmascript6.parsing.TypeScriptStatementParser;
import com.intellij.lang.javascript.parsing.FunctionParser;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public class FlowJSStatementParser extends ES6StatementParser<FlowJSParser>
{
	public FlowJSStatementParser(FlowJSParser parser)
	{
		super(parser);
	}

	@Override
	protected void parseInterfaceNoMarker(@NotNull PsiBuilder.Marker clazz) {
		TypeScriptStatementParser.parseInterface(clazz, myJavaScriptParser, builder);
	}

	@Override
	protected void doParseStatement(boolean enterLabeledExpressionOrDecl)
	{
		IElementType firstToken = builder.getTokenType();

		// `type` starts an alias only when an identifier follows, so `type = 1` or `type(x)` still
		// reach the superclass as ordinary statements.
		if(firstToken == JSTokenTypes.TYPE_KEYWORD && isIdentifierToken(builder.lookAhead(1)))
		{
			PsiBuilder.Marker marker = startAttributeListOwner();
			TypeScriptStatementParser.parseTypeAlias(marker, builder, myJavaScriptParser);
			return;
		}

		// Only `declare module` takes this path; other `declare` forms go to the superclass, where
		// hasAttributeModifiers reports `declare` as a modifier.
		if(firstToken == JSTokenTypes.DECLARE_KEYWORD && builder.lookAhead(1) == JSTokenTypes.MODULE_KEYWORD)
		{
			parseDeclareModule();
			return;
		}

		super.doParseStatement(enterLabeledExpressionOrDecl);
	}

	@Override
	protected boolean parseDialectSpecificSourceElements(PsiBuilder.Marker marker)
	{
		// Returns false without consuming anything when the token is not `type`, which leaves the
		// open marker to the caller.
		if(builder.getTokenType() == JSTokenTypes.TYPE_KEYWORD)
		{
			TypeScriptStatementParser.parseTypeAlias(marker, builder, myJavaScriptParser);
			return true;
		}
		return false;
	}

	@Override
	protected boolean hasAttributeModifiers()
	{
		return builder.getTokenType() == JSTokenTypes.DECLARE_KEYWORD || super.hasAttributeModifiers();
	}

	private void parseDeclareModule()
	{
		// This outer marker spans the whole module; each early return drops it, so no
		// TYPESCRIPT_MODULE node is built for a malformed header or body.
		PsiBuilder.Marker module = builder.mark();

		PsiBuilder.Marker attrList = builder.mark();
		LOG.assertTrue(builder.getTokenType() == JSTokenTypes.DECLARE_KEYWORD);
		builder.advanceLexer();
		attrList.done(JSStubElementTypes.ATTRIBUTE_LIST);

		LOG.assertTrue(builder.getTokenType() == JSTokenTypes.MODULE_KEYWORD);
		builder.advanceLexer();

		// The name is either a string literal, as in `declare module "m"`, built as a literal
		// element, or an identifier, built as a reference.
		if(JSTokenTypes.STRING_LITERALS.contains(builder.getTokenType()))
		{
			myJavaScriptParser.buildTokenElement(JSStubElementTypes.LITERAL_EXPRESSION);
		}
		else if(isIdentifierToken(builder.getTokenType()))
		{
			myJavaScriptParser.buildTokenElement(JSElementTypes.REFERENCE_EXPRESSION);
		}
		else
		{
			builder.error(JSBundle.message("javascript.parser.message.expected.name"));
			module.drop();
			return;
		}

		if(builder.getTokenType() != JSTokenTypes.LBRACE)
		{
			builder.error(JSBundle.message("javascript.parser.message.expected.lbrace"));
			module.drop();
			return;
		}

		builder.advanceLexer();

		// These values are saved so the finally block can put back whatever the enclosing context
		// had set, even when the body returns early at end of input.
		String methodsMustBeEmpty = builder.getUserData(FunctionParser.methodsEmptinessKey);
		Boolean forcedType = builder.getUserData(FlowJSPsiTypeParser.FORCED_TYPE_KEY);

		try
		{
			// Inside the body, class members take the signature path in parseClassMember, and the
			// type parser sees FORCED_TYPE_KEY set.
			builder.putUserData(FunctionParser.methodsEmptinessKey, "a");
			builder.putUserData(FlowJSPsiTypeParser.FORCED_TYPE_KEY, Boolean.TRUE);

			while(builder.getTokenType() != JSTokenTypes.RBRACE)
			{
				// At end of input the token is never RBRACE, so this check is what ends the loop
				// on an unterminated body.
				if(builder.eof())
				{
					builder.error(JSBundle.message("javascript.parser.message.missing.rbrace"));
					module.drop();
					return;
				}

				// A statement that does not start with `declare` is reported but is still handed
				// to doParseStatement.
				if(builder.getTokenType() != JSTokenTypes.DECLARE_KEYWORD)
				{
					builder.error(JSBundle.message("javascript.parser.message.expected.declare"));
				}
				doParseStatement(true);
			}

			builder.advanceLexer();
		}
		finally
		{
			builder.putUserData(FunctionParser.methodsEmptinessKey, methodsMustBeEmpty);
			builder.putUserData(FlowJSPsiTypeParser.FORCED_TYPE_KEY, forcedType);
		}

		module.done(JSStubElementTypes.TYPESCRIPT_MODULE);
		// A doc comment before `declare` is bound into the module node, while trailing whitespace
		// uses the default binding.
		module.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);
	}

	@Override
	protected void parseClassMember()
	{
		// The signature-only path runs when the flag holds "a", as set by parseDeclareModule and
		// FlowJSFunctionParser.parseAttributesList; otherwise the inherited class member parser
		// runs.
		if(builder.getUserData(FunctionParser.methodsEmptinessKey) == "a")
		{
			// interface Foo { m(): void }
			PsiBuilder.Marker classMember = builder.mark();
			IElementType firstToken = builder.getTokenType();

			IElementType memberStart = firstToken;
			boolean lexerAdvanced = false;
			// `static` becomes its own attribute list only when a bracket, property name, `(` or
			// `<` follows it; otherwise memberStart stays STATIC_KEYWORD and the branches below
			// decide on it.
			if(firstToken == JSTokenTypes.STATIC_KEYWORD)
			{
				// static [: number]
				// static () ...
				// static foo
				IElementType secondToken = builder.lookAhead(1);
				if(secondToken == JSTokenTypes.LBRACKET ||
						JSKeywordSets.PROPERTY_NAMES.contains(secondToken) ||
						secondToken == JSTokenTypes.LPAR ||
						secondToken == JSTokenTypes.LT
						)
				{
					PsiBuilder.Marker attrList = builder.mark();
					builder.advanceLexer();
					lexerAdvanced = true;
					attrList.done(JSStubElementTypes.ATTRIBUTE_LIST);
					memberStart = secondToken;
				}
			}

			if(memberStart == JSTokenTypes.LBRACKET)
			{
				// index signature: [ident, number]: number;
				TypeScriptPsiTypeParser.parseIndexSignatureNoMarker(classMember, builder, myJavaScriptParser);
				// classMember is handed to the index signature parser, and the method returns
				// without the shared advance and semicolon check below.
				return;
			}
			else if(JSKeywordSets.PROPERTY_NAMES.contains(memberStart))
			{
				// The name token is consumed before the helper parses the rest as a property or
				// method signature.
				builder.advanceLexer();
				lexerAdvanced = true;

				TypeScriptPsiTypeParser.parseInterfaceSimplePropertyOrFunction(classMember, builder, (TypeScriptPsiTypeParser) myJavaScriptParser.getTypeParser());
			}
			else if(memberStart == JSTokenTypes.LPAR || memberStart == JSTokenTypes.LT)
			{
				// A call signature counts as having consumed input if the parser position moved
				// while reading its parameter list or return type.
				int startOffset = builder.getCurrentOffset();
				myJavaScriptParser.getFunctionParser().parseParameterList(false);
				myJavaScriptParser.getTypeParser().tryParseType();
				// With `|=`, a `static` prefix that was already consumed keeps lexerAdvanced true
				// even if the parameter list and type read nothing.
				lexerAdvanced |= builder.getCurrentOffset() != startOffset;
				classMember.done(JSStubElementTypes.CALL_SIGNATURE);
			}
			else
			{
				// The member marker is dropped; the fallback advance below then skips the
				// unexpected token so the enclosing member loop can move on.
				classMember.drop();
				builder.error(JSBundle.message("javascript.parser.message.expected.declaration"));
			}

			// Ensures that every call consumes at least one token, whichever branch ran.
			if(!lexerAdvanced)
			{
				builder.advanceLexer();
			}

			forceCheckForSemicolon();
		}
		else
		{
			super.parseClassMember();
		}
	}

	@Override
	protected boolean parseES6ImportClause()
	{
		IElementType firstToken = builder.getTokenType();
		// For example, `import type {A} from "m"` skips `type`, while in `import type from "m"`
		// the keyword is kept because it is itself the imported name.
		if(firstToken == JSTokenTypes.TYPE_KEYWORD || firstToken == JSTokenTypes.TYPEOF_KEYWORD)
		{
			IElementType secondToken = builder.lookAhead(1);
			boolean skipKeyword;
			if(secondToken == JSTokenTypes.FROM_KEYWORD)
			{
				// `from` followed by a module string means the keyword itself is the imported name
				skipKeyword = !JSTokenTypes.STRING_LITERALS.contains(builder.lookAhead(2));
			}
			else
			{
				skipKeyword = secondToken == JSTokenTypes.MULT || secondToken == JSTokenTypes.LBRACE || isIdentifierToken(secondToken);
			}

			if(skipKeyword)
			{
				builder.advanceLexer();
			}
		}

		return super.parseES6ImportClause();
	}

	@Override
	protected boolean tryParseES6ExportStatement()
	{
		LOG.assertTrue(builder.getTokenType() == JSTokenTypes.EXPORT_KEYWORD);
		IElementType secondToken = builder.lookAhead(1);
		// `export type {A}` and `export type *` drop the `type` keyword and reuse the normal
		// export body; `export type A = ...` falls through to the superclass.
		if(secondToken == JSTokenTypes.TYPE_KEYWORD)
		{
			IElementType thirdToken = builder.lookAhead(2);
			if(thirdToken == JSTokenTypes.MULT || thirdToken == JSTokenTypes.LBRACE)
			{
				PsiBuilder.Marker exportDeclaration = builder.mark();
				builder.advanceLexer(); // export
				builder.advanceLexer(); // type
				parseES6ExportDeclarationBody(exportDeclaration);
				return true;
			}
		}

		return super.tryParseES6ExportStatement();
	}
}
