// Stand-in for the host: an editor of a file (text or other).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.util.UserDataHolder;

public interface FileEditor extends UserDataHolder {
}
