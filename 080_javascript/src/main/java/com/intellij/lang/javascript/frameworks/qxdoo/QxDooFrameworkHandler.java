/*
 * Tells the indexer it handles the properties key, and passes that key's object-literal value to
 * the visitor to add accessors from it.
 */
package com.intellij.lang.javascript.frameworks.qxdoo;

import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSSymbolVisitor;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QxDooFrameworkHandler extends FrameworkIndexingHandler {
  @Override
  public boolean processProperty(String name, @Nullable JSElement value, JSSymbolVisitor visitor) {
    if (value instanceof JSObjectLiteralExpression) {
      visitor.addAccessorsFromObjectLiteral((JSObjectLiteralExpression)value);
      // false reports that the value was handled here; any other value, null included, returns
      // true.
      return false;
    } else return true;
  }

  @Override
  @NotNull
  public String[] interestedProperties() {
    return new String[] {"properties"};
  }
}
