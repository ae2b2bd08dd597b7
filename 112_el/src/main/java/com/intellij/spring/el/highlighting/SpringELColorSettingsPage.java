/*
 * Supplies the color settings page for Spring EL: the configurable highlight keys, a sample text
 * for the preview, and the inline tags that mark extra-highlighted spans in that sample. The
 * preview colors ordinary tokens with a new SpringELHighlighter. Tagged spans take the key mapped
 * to their tag name, so each tag used in the demo text needs an entry in the tag map.
 */
package com.intellij.spring.el.highlighting;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.options.colors.AttributesDescriptor;
import com.intellij.openapi.options.colors.ColorDescriptor;
import com.intellij.openapi.options.colors.ColorSettingsPage;
import com.intellij.spring.el.SpringELFileType;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpringELColorSettingsPage implements ColorSettingsPage {
  /**
   * The array order sets the order of entries on the page, and a double slash in a name groups the
   * entry under the text before it, as with Braces and Operators.
   */
  private static final AttributesDescriptor[] ATTRIBUTES_DESCRIPTORS = {
      new AttributesDescriptor("Background", SpringELHighlighter.SPEL_BACKGROUND),
      new AttributesDescriptor("Expression bounds", SpringELHighlighter.SPEL_BOUNDS),
      new AttributesDescriptor("Keyword", SpringELHighlighter.SPEL_KEYWORD),
      new AttributesDescriptor("Identifier", SpringELHighlighter.SPEL_IDENTIFIER),
      new AttributesDescriptor("String text", SpringELHighlighter.SPEL_STRING),
      new AttributesDescriptor("Number", SpringELHighlighter.SPEL_NUMBER),

      new AttributesDescriptor("Braces and Operators//Brackets", SpringELHighlighter.SPEL_BRACKETS),
      new AttributesDescriptor("Braces and Operators//Braces", SpringELHighlighter.SPEL_BRACES),
      new AttributesDescriptor("Braces and Operators//Colon", SpringELHighlighter.SPEL_COLON),
      new AttributesDescriptor("Braces and Operators//Comma", SpringELHighlighter.SPEL_COMMA),
      new AttributesDescriptor("Braces and Operators//Dot", SpringELHighlighter.SPEL_DOT),
      new AttributesDescriptor("Braces and Operators//Operation sign", SpringELHighlighter.SPEL_OPERATIONS),
      new AttributesDescriptor("Braces and Operators//Parentheses", SpringELHighlighter.SPEL_PARENTHESES),

      new AttributesDescriptor("Bean prefix", SpringELHighlighter.SPEL_BEAN_PREFIX),
      new AttributesDescriptor("Property key", SpringELHighlighter.SPEL_PROPERTY_KEY),
      new AttributesDescriptor("Qualified type", SpringELHighlighter.SPEL_QUALIFIED_TYPE),
      new AttributesDescriptor("Method call", SpringELHighlighter.SPEL_METHOD_CALL),
      new AttributesDescriptor("Static field", SpringELHighlighter.SPEL_STATIC_FIELD)
  };

  @Nullable
  public Icon getIcon() {
    return SpringELFileType.INSTANCE.getIcon();
  }

  @NotNull
  public SyntaxHighlighter getHighlighter() {
    return new SpringELHighlighter();
  }

  @NotNull
  public String getDemoText() {
    // Tags such as qualifiedType wrap spans that the lexer alone does not classify; they are
    // removed from the shown text and their spans take the mapped key.
    return "#result = 1 + 2\n" +
           "#{6.0221415E+23D instanceof T(<qualifiedType>Double</qualifiedType>)}\n" +
           "intArray[idx]-- le 0xFF\n" +
           "<bracesWorkaround>{</bracesWorkaround>1, 2, 3<bracesWorkaround>}</bracesWorkaround>\n" +
           "(true and false) || variable not null ? 1.0f : 0.0f\n" +
           "Members.?[Nationality == 'Serbian']\n" +
           "'5.00' matches '\\^-?\\\\d+(\\\\.\\\\d{2})?$'\n" +
           "new <qualifiedType>java.lang.String</qualifiedType>('stringLiteral')\n" +
           "${<propertyKey>myPropertyKey</propertyKey>}\n" +
           "@myBean.<methodCall>instanceMethod</methodCall>(1, 2)\n" +
           "T(<qualifiedType>String</qualifiedType>).<staticField>CASE_INSENSITIVE_ORDER</staticField>";
  }

  @Nullable
  public Map<String, TextAttributesKey> getAdditionalHighlightingTagToDescriptorMap() {
    // A new map is built on each call. Every key in it also appears in ATTRIBUTES_DESCRIPTORS, so
    // tagged spans follow the user's choices for those entries.
    final Map<String, TextAttributesKey> additionalMap = new HashMap<String, TextAttributesKey>();
    additionalMap.put("qualifiedType", SpringELHighlighter.SPEL_QUALIFIED_TYPE);
    additionalMap.put("propertyKey", SpringELHighlighter.SPEL_PROPERTY_KEY);
    additionalMap.put("methodCall", SpringELHighlighter.SPEL_METHOD_CALL);
    additionalMap.put("staticField", SpringELHighlighter.SPEL_STATIC_FIELD);
    // This maps to the same key as the Braces entry, so the wrapped braces in the demo follow that
    // setting.
    additionalMap.put("bracesWorkaround", SpringELHighlighter.SPEL_BRACES);
    return additionalMap;
  }

  @NotNull
  public AttributesDescriptor[] getAttributeDescriptors() {
    return ATTRIBUTES_DESCRIPTORS;
  }

  @NotNull
  public ColorDescriptor[] getColorDescriptors() {
    // The page offers no plain color options, only the text attribute entries above.
    return ColorDescriptor.EMPTY_ARRAY;
  }

  @NotNull
  public String getDisplayName() {
    return "Spring EL";
  }
}
