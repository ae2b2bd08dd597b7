// Stand-in for the host: a toolbar action shown as a button with icon and text.
package com.intellij.database.run.actions;

import com.intellij.openapi.actionSystem.AnAction;

public abstract class AlignedIconWithTextAction extends AnAction {
}
