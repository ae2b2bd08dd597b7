package com.intellij.lang.javascript.psi.e4x.impl;

import com.intellij.psi.impl.source.xml.XmlAttributeValueImpl;

/**
 * The value of an attribute of an XML literal (a JSX tag) inside JavaScript: a quoted text, or an
 * embedded expression in braces.
 */
public class JSXmlAttributeValueImpl extends XmlAttributeValueImpl {
}
