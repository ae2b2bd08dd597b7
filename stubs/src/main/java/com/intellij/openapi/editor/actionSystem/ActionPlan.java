// Stand-in for the host: planned changes of a typing action.
package com.intellij.openapi.editor.actionSystem;

public interface ActionPlan {
}
