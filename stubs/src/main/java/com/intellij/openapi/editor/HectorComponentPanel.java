// Stand-in for the host: a panel of the editor's inspection-level popup.
package com.intellij.openapi.editor;

import com.intellij.openapi.options.UnnamedConfigurable;

public abstract class HectorComponentPanel implements UnnamedConfigurable {
}
