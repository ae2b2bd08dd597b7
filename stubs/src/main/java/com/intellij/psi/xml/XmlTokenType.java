// Stand-in for the host: the XML lexer's token types.
package com.intellij.psi.xml;

import com.intellij.psi.tree.IElementType;

public interface XmlTokenType {
  /**
   * Language is null here; IntelliJ gives these token types the XML language.
   */
  IElementType XML_ATTRIBUTE_VALUE_START_DELIMITER = new IElementType("XML_ATTRIBUTE_VALUE_START_DELIMITER", null);
  IElementType XML_ATTRIBUTE_VALUE_END_DELIMITER = new IElementType("XML_ATTRIBUTE_VALUE_END_DELIMITER", null);
  IElementType XML_START_TAG_START = new IElementType("XML_START_TAG_START", null);
  IElementType XML_END_TAG_START = new IElementType("XML_END_TAG_START", null);
  IElementType XML_EMPTY_ELEMENT_END = new IElementType("XML_EMPTY_ELEMENT_END", null);
  IElementType XML_NAME = new IElementType("XML_NAME", null);
  IElementType XML_TAG_NAME = new IElementType("XML_TAG_NAME", null);
  IElementType XML_EQ = new IElementType("XML_EQ", null);
  IElementType XML_TAG_END = new IElementType("XML_TAG_END", null);
  IElementType XML_ATTRIBUTE_VALUE_TOKEN = new IElementType("XML_ATTRIBUTE_VALUE_TOKEN", null);
  IElementType XML_DATA_CHARACTERS = new IElementType("XML_DATA_CHARACTERS", null);
  IElementType XML_ENTITY_REF_TOKEN = new IElementType("XML_ENTITY_REF_TOKEN", null);
  IElementType TAG_WHITE_SPACE = new IElementType("TAG_WHITE_SPACE", null);
  IElementType XML_CHAR_ENTITY_REF = new IElementType("XML_CHAR_ENTITY_REF", null);
  IElementType XML_REAL_WHITE_SPACE = new IElementType("XML_REAL_WHITE_SPACE", null);
}
