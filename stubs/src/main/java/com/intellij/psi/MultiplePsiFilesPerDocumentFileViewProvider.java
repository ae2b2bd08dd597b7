// Stand-in for the host: the view of a file whose document holds several PSI files (several languages).
package com.intellij.psi;

public abstract class MultiplePsiFilesPerDocumentFileViewProvider implements FileViewProvider {
}
