// Stand-in for the host: the options of the Project view.
package com.intellij.ide.projectView;

public interface ViewSettings {
}
