// Stand-in for the host: the PSI views (Haml and Ruby) of a Haml file.
package org.jetbrains.plugins.haml.psi;

import com.intellij.psi.FileViewProvider;

public class HAMLFileViewProvider implements FileViewProvider {
}
