// Stand-in for the host: completion of property keys.
package com.intellij.lang.properties.references;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.properties.IProperty;

/**
 * Offers a property as a completion item under its unescaped key, or an empty string when the key
 * is null.
 */
public class PropertiesCompletionContributor {
  public static LookupElement createVariant(IProperty property) {
    String key = property.getUnescapedKey();
    return LookupElementBuilder.create(property, key == null ? "" : key);
  }
}
