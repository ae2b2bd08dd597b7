// Stand-in for the host: a Haml file of the Haml plug-in.
package org.jetbrains.plugins.haml.psi;

import com.intellij.psi.PsiFile;

public interface HAMLFile extends PsiFile {
}
