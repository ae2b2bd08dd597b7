// Stand-in for the host: base of popup steps.
package com.intellij.openapi.ui.popup.util;

import com.intellij.openapi.ui.popup.PopupStep;

public abstract class BaseStep<T> implements PopupStep<T> {
  public boolean canBeHidden(T value) {
    return true;
  }
}
