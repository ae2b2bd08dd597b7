package com.intellij.lang.javascript.psi.e4x.impl;

import com.intellij.lang.javascript.psi.JSIndexingDataHolder;
import com.intellij.psi.impl.source.xml.XmlAttributeImpl;

/**
 * An attribute of an XML literal (a JSX tag) inside JavaScript; its indexing data is computed from
 * the attribute itself.
 */
public class JSXmlAttributeImpl extends XmlAttributeImpl implements JSIndexingDataHolder {
}
