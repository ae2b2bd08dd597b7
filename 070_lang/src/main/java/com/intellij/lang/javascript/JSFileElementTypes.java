package com.intellij.lang.javascript;

import com.intellij.lang.javascript.types.JSFileElementType;

public interface JSFileElementTypes
{
	/**
	 * File node type for JavascriptLanguage.INSTANCE.
	 */
	JSFileElementType FILE = JSFileElementType.create(JavascriptLanguage.INSTANCE);
}
