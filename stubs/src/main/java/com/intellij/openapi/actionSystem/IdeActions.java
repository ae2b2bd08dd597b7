// Stand-in for the host: ids of the IDE's own actions.
package com.intellij.openapi.actionSystem;

public interface IdeActions {
  String ACTION_COPY = "$Copy";
  String ACTION_EDIT_SOURCE = "EditSource";
}
