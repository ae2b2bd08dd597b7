// Stand-in for the host: an HTML element descriptor that wraps another descriptor.
package com.intellij.psi.impl.source.html.dtd;

import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.XmlAttributeDescriptor;
import com.intellij.xml.XmlElementDescriptor;

/**
 * Keeps its delegate and flags unused; attribute lookup always gives null in this stub, while the
 * platform asks the delegate.
 */
public class HtmlElementDescriptorImpl implements XmlElementDescriptor {
  private final XmlElementDescriptor myDelegate;
  private final boolean myRelaxed;
  private final boolean myCaseSensitive;

  public HtmlElementDescriptorImpl(XmlElementDescriptor delegate, boolean relaxed, boolean caseSensitive) {
    myDelegate = delegate;
    myRelaxed = relaxed;
    myCaseSensitive = caseSensitive;
  }

  public XmlAttributeDescriptor getAttributeDescriptor(String attributeName, XmlTag context) {
    return null;
  }
}
