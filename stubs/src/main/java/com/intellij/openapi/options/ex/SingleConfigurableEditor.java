// Stand-in for the host: a dialog that edits one settings page.
package com.intellij.openapi.options.ex;

import com.intellij.openapi.ui.DialogWrapper;

public abstract class SingleConfigurableEditor extends DialogWrapper {
}
