// Stand-in for the host: the completion item of old (an object with its lookup string, priority, tail and insert handler).
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.TailType;
import com.intellij.codeInsight.completion.InsertHandler;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LookupItem<T> extends LookupElement {
  private final T myObject;
  private final String myLookupString;
  private double myPriority;
  private boolean myBold;
  private TailType myTailType;
  private InsertHandler<? extends LookupElement> myInsertHandler;

  public LookupItem(T object, @NotNull String lookupString) {
    myObject = object;
    myLookupString = lookupString;
  }

  @Override
  public @NotNull String getLookupString() {
    return myLookupString;
  }

  @Override
  public @NotNull Object getObject() {
    return myObject;
  }

  public LookupItem<T> setPriority(double priority) {
    myPriority = priority;
    return this;
  }

  public LookupItem<T> setBold() {
    myBold = true;
    return this;
  }

  public LookupItem<T> setTailType(@Nullable TailType type) {
    myTailType = type;
    return this;
  }

  public LookupItem<T> setInsertHandler(@Nullable InsertHandler<? extends LookupElement> handler) {
    myInsertHandler = handler;
    return this;
  }

  /** The tail that the typed completion character stands for: none for Enter and Tab, a comma for ','. */
  public static @Nullable TailType getDefaultTailType(char completionChar) {
    switch (completionChar) {
      case ',':
        return CommaTailType.INSTANCE;
      case '.':
        return TailType.DOT;
      default:
        return null;
    }
  }
}
