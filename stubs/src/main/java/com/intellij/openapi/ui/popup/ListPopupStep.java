// Stand-in for the host: a popup step that shows a list.
package com.intellij.openapi.ui.popup;

import java.util.List;

public interface ListPopupStep<T> extends PopupStep<T> {
  List<T> getValues();

  default boolean isSelectable(T value) {
    return true;
  }

  default ListSeparator getSeparatorAbove(T value) {
    return null;
  }

  default int getDefaultOptionIndex() {
    return 0;
  }
}
