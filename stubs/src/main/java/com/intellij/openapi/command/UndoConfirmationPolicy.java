// Stand-in for the host: whether undoing a command asks the user first.
package com.intellij.openapi.command;

public enum UndoConfirmationPolicy {
  REQUEST_CONFIRMATION
}
