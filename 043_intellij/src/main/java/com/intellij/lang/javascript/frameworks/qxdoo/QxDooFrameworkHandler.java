/*
 * Takes part in JavaScript indexing for properties named "properties": when such a property's
 * value is an object literal, the visitor derives accessors from that literal's entries.
 */
package com.intellij.lang.javascript.frameworks.qxdoo;

import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSSymbolVisitor;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;

public class QxDooFrameworkHandler extends FrameworkIndexingHandler {
  @Override
  public String[] interestedProperties() {
    return new String[]{"properties"};
  }

  @Override
  public boolean processProperty(String objectName, JSElement value, JSSymbolVisitor visitor) {
    // Returns false once an object literal has been handled and true for any other value; how the
    // caller uses this flag is up to the caller.
    if (value instanceof JSObjectLiteralExpression) {
      visitor.addAccessorsFromObjectLiteral((JSObjectLiteralExpression) value);
      return false;
    }
    return true;
  }
}
