/*
 * Declares the token types of Slim markup, each an IElementType tied to the Slim language and
 * named after its field. That name is what IElementType.toString gives in token and tree dumps.
 * The constants are built once when the interface loads, and lexer and parser match tokens against
 * these instances by identity, so a second instance with the same name would not match.
 */
package org.jetbrains.plugins.slim.psi;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.plugins.slim.SlimLanguage;

/**
 * Token types of Slim markup, as the Slim lexer hands them to the parser.
 */
public interface SlimTokenTypes {
  /**
   * EOL, INDENT and WHITESPACE are separate types, so line ends and leading indentation can be
   * told apart from other blanks in the token stream.
   */
  IElementType EOL = new IElementType("EOL", SlimLanguage.INSTANCE);
  IElementType INDENT = new IElementType("INDENT", SlimLanguage.INSTANCE);
  IElementType WHITESPACE = new IElementType("WHITESPACE", SlimLanguage.INSTANCE);
  IElementType DOCTYPE_KWD = new IElementType("DOCTYPE_KWD", SlimLanguage.INSTANCE);
  IElementType DOCTYPE = new IElementType("DOCTYPE", SlimLanguage.INSTANCE);
  IElementType FILTER = new IElementType("FILTER", SlimLanguage.INSTANCE);
  IElementType ATTR_NAME = new IElementType("ATTR_NAME", SlimLanguage.INSTANCE);
  IElementType ATTRIBUTE_SHORTCUT = new IElementType("ATTRIBUTE_SHORTCUT", SlimLanguage.INSTANCE);
  IElementType EQUALS = new IElementType("EQUALS", SlimLanguage.INSTANCE);
  IElementType COLON = new IElementType("COLON", SlimLanguage.INSTANCE);
  IElementType CLASS_START = new IElementType("CLASS_START", SlimLanguage.INSTANCE);
  IElementType CLASS = new IElementType("CLASS", SlimLanguage.INSTANCE);
  IElementType ID_START = new IElementType("ID_START", SlimLanguage.INSTANCE);
  IElementType ID = new IElementType("ID", SlimLanguage.INSTANCE);
  IElementType OPEN_BRACE = new IElementType("OPEN_BRACE", SlimLanguage.INSTANCE);
  IElementType CLOSE_BRACE = new IElementType("CLOSE_BRACE", SlimLanguage.INSTANCE);
  IElementType STRING_LITERAL = new IElementType("STRING_LITERAL", SlimLanguage.INSTANCE);
  /**
   * Escaped and unescaped interpolation each have their own start and end type, so a parser can
   * keep the two kinds apart.
   */
  IElementType INTERPOLATION_START = new IElementType("INTERPOLATION_START", SlimLanguage.INSTANCE);
  IElementType INTERPOLATION_END = new IElementType("INTERPOLATION_END", SlimLanguage.INSTANCE);
  IElementType UNESCAPED_INTERPOLATION_START = new IElementType("UNESCAPED_INTERPOLATION_START", SlimLanguage.INSTANCE);
  IElementType UNESCAPED_INTERPOLATION_END = new IElementType("UNESCAPED_INTERPOLATION_END", SlimLanguage.INSTANCE);
}
