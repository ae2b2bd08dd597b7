package com.intellij.lang.javascript;

import com.intellij.lang.javascript.types.JSFileElementType;

public interface JSFileElementTypes
{
	/**
	 * File node type for JavascriptLanguage.INSTANCE.
	 */
	JSFileElementType FILE = JSFileElementType.create(JavascriptLanguage.INSTANCE);

	/**
	 * File node type for the ECMAScript 6 dialect.
	 */
	JSFileElementType ECMA6_FILE = JSFileElementType.create(JavaScriptSupportLoader.ECMA_SCRIPT_6);

	/**
	 * File node type for the JSX Harmony dialect.
	 */
	JSFileElementType JSX_FILE = JSFileElementType.create(JavaScriptSupportLoader.JSX_HARMONY);

	/**
	 * File node type for the GWT JavaScript dialect.
	 */
	JSFileElementType GWT_FILE = JSFileElementType.create(JavaScriptSupportLoader.GWT_DIALECT);

	/**
	 * File node type for the ECMAScript Level 4 (ActionScript) dialect.
	 */
	JSFileElementType ECMA4_FILE = JSFileElementType.create(JavaScriptSupportLoader.ECMA_SCRIPT_L4);

	/**
	 * File node type for the Flow dialect.
	 */
	JSFileElementType FLOW_FILE = JSFileElementType.create(JavaScriptSupportLoader.FLOW_JS);

	/**
	 * File node type for JavaScript 1.8: the loader makes JAVASCRIPT_1_8 the ECMAScript 6 dialect,
	 * so its files share that dialect's root.
	 */
	JSFileElementType JS18_FILE = ECMA6_FILE;
}
