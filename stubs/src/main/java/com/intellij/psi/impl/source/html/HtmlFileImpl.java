// Stand-in for the host: the PSI file of an HTML document.
package com.intellij.psi.impl.source.html;

import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.xml.XmlFile;

public abstract class HtmlFileImpl extends PsiFileImpl implements XmlFile {
}
