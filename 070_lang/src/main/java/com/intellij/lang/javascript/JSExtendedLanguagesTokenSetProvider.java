/*
 * Builds static token sets that span the JavaScript dialects. They cover module nodes, import and
 * export declarations, assignment and operator tokens widened with every equal-sign type,
 * argument-list nodes, and the tokens a word scan steps over. Each set is computed once, during
 * class initialization, and is held in a final field.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.javascript.flow.FlowJSElementTypes;
import com.intellij.lang.typescript.TypeScriptStubElementTypes;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

public class JSExtendedLanguagesTokenSetProvider
{
	public static final TokenSet MODULES = TokenSet.create(JSStubElementTypes.TYPESCRIPT_MODULE, TypeScriptStubElementTypes.IMPLICIT_MODULE, FlowJSElementTypes.MODULE);

	public static final TokenSet ES6_MODULE_IMPORTS_AND_EXPORTS = TokenSet.create(ES6StubElementTypes.EXPORT_DECLARATION, ES6StubElementTypes.IMPORT_DECLARATION,
			ES6StubElementTypes.EXPORT_DEFAULT_ASSIGNMENT, FlowJSElementTypes.DECLARE_EXPORT_DECLARATION);

	/**
	 * Equal-sign types are added to both the assignment set and the operator set, so a
	 * JSEqualElementType counts as both.
	 */
	public static final TokenSet ASSIGNMENT_OPERATIONS = TokenSet.orSet(JSTokenTypes.ASSIGNMENT_OPERATIONS, getEqualSignTokenSet());
	public static final TokenSet OPERATIONS = TokenSet.orSet(JSTokenTypes.OPERATIONS, getEqualSignTokenSet());
	public static final TokenSet ARGUMENT_LISTS = getArgumentListTokenSet();

	/**
	 * Holds whitespace, punctuation, ANY_IDENTIFIER and every operator token except the is, as and
	 * in keywords, which andNot removes.
	 */
	public static final TokenSet SKIP_WORDS_SCAN_SET = TokenSet.orSet(
			TokenSet.create(JSTokenTypes.WHITE_SPACE, JSTokenTypes.DOT, JSTokenTypes.SEMICOLON, JSTokenTypes.LBRACE, JSTokenTypes.RBRACE,
					JSTokenTypes.LPAR, JSTokenTypes.RPAR, JSTokenTypes.COLON, JSTokenTypes.COLON_COLON,
					JSTokenTypes.ANY_IDENTIFIER, JSTokenTypes.LBRACKET, JSTokenTypes.RBRACKET, JSTokenTypes.DOT_DOT,
					JSTokenTypes.DOT_DOT_DOT),
			TokenSet.andNot(JSTokenTypes.OPERATIONS,
					TokenSet.create(JSTokenTypes.IS_KEYWORD, JSTokenTypes.AS_KEYWORD, JSTokenTypes.IN_KEYWORD))

	);

	private static TokenSet getEqualSignTokenSet()
	{
		// Collects only the element types that exist at call time. A JSEqualElementType created
		// after this class initializes is missing from both sets built from this result.
		return TokenSet.forAllMatching(type -> type instanceof JSEqualElementType);
	}

	private static TokenSet getArgumentListTokenSet()
	{
		return TokenSet.create(JSElementTypes.ARGUMENT_LIST, JSElementTypes.E4X_FILTER_QUERY_ARGUMENT_LIST);
	}
}
