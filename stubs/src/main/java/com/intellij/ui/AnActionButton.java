// Stand-in for the host: a toolbar button of a decorated list or table.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.AnAction;

public abstract class AnActionButton extends AnAction {
}
