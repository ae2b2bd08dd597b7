/*
 * Wraps an HTML element descriptor so that attribute lookups never come back null: names the
 * delegate does not know get a descriptor that accepts any attribute, which keeps Slim tags from
 * flagging unknown attributes through this lookup.
 */
package org.jetbrains.plugins.slim.psi.impl;

import com.intellij.psi.impl.source.html.dtd.HtmlElementDescriptorImpl;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.XmlAttributeDescriptor;
import com.intellij.xml.XmlElementDescriptor;
import com.intellij.xml.impl.schema.AnyXmlAttributeDescriptor;

public class SlimElementDescriptor extends HtmlElementDescriptorImpl {
    /**
     * The delegate and both flags go straight to HtmlElementDescriptorImpl; SlimTagImpl creates it
     * with relaxed true and caseSensitive false.
     */
    public SlimElementDescriptor(XmlElementDescriptor _delegate, boolean relaxed, boolean caseSensitive) {
        super(_delegate, relaxed, caseSensitive);
    }

    @Override
    public XmlAttributeDescriptor getAttributeDescriptor(String attributeName, XmlTag context) {
        // unknown attributes fall back to a descriptor that accepts any attribute
        XmlAttributeDescriptor attributeDescriptor = super.getAttributeDescriptor(attributeName, context);
        if (attributeDescriptor == null) {
            attributeDescriptor = new AnyXmlAttributeDescriptor(attributeName);
        }
        return attributeDescriptor;
    }
}
