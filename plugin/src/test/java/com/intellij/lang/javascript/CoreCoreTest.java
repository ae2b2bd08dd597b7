package com.intellij.lang.javascript;

import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.javascript.dialects.ECMA6ParserDefinition;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Dialect parser definitions as the descriptor joins them: each dialect's files get the tree root of their own dialect. */
class CoreCoreTest {
  @Test
  void ecmaScript6FilesGetTheirOwnTreeRootAndItsSubDialectsInheritIt() {
    ParserDefinition es6 = LanguageParserDefinitions.INSTANCE.forLanguage(JavaScriptSupportLoader.ECMA_SCRIPT_6);
    assertInstanceOf(ECMA6ParserDefinition.class, es6);
    assertSame(JSFileElementTypes.ECMA6_FILE, es6.getFileNodeType());
    assertSame(JavaScriptSupportLoader.ECMA_SCRIPT_6, es6.getFileNodeType().getLanguage());
    // Flow registers no definition of its own: as a kind of ECMAScript 6 it is parsed by that one
    assertInstanceOf(ECMA6ParserDefinition.class, LanguageParserDefinitions.INSTANCE.forLanguage(JavaScriptSupportLoader.FLOW_JS));
    // plain JavaScript keeps its own definition and root
    ParserDefinition plain = LanguageParserDefinitions.INSTANCE.forLanguage(JavascriptLanguage.INSTANCE);
    assertFalse(plain instanceof ECMA6ParserDefinition);
    assertSame(JSFileElementTypes.FILE, plain.getFileNodeType());
  }
}
