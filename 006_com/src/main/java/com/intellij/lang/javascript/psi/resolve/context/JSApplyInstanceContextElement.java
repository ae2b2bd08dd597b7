package com.intellij.lang.javascript.psi.resolve.context;

import com.intellij.lang.javascript.psi.JSCallItem;
import com.intellij.lang.javascript.psi.JSNewExpression;
import org.jetbrains.annotations.Nullable;

/**
 * An instance taken of the evaluated type: a `new` call, or an instance with no call (`x.prototype`).
 */
public class JSApplyInstanceContextElement implements JSApplyContextElement {
  /** An instance with no call behind it. */
  public static final JSApplyInstanceContextElement INSTANCE = new JSApplyInstanceContextElement(null);

  private final @Nullable JSCallItem myCallItem;

  public JSApplyInstanceContextElement(@Nullable JSCallItem callItem) {
    myCallItem = callItem;
  }

  public @Nullable JSCallItem getCallItem() {
    return myCallItem;
  }

  /** The `new` expression that takes the instance, if the call item is one. */
  public @Nullable JSNewExpression getNewExpression() {
    return myCallItem instanceof JSNewExpression ? (JSNewExpression)myCallItem : null;
  }
}
