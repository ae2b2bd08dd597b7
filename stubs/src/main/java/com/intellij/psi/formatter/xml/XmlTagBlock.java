// Stand-in for the host: the formatting block of an XML tag.
package com.intellij.psi.formatter.xml;

import com.intellij.formatting.ASTBlock;

public abstract class XmlTagBlock implements ASTBlock {
}
