// Stand-in for the host: the HTML namespace description built over a doctype's description.
package com.intellij.psi.impl.source.html.dtd;

import com.intellij.xml.XmlNSDescriptor;

public class HtmlNSDescriptorImpl implements XmlNSDescriptor {
  private final XmlNSDescriptor myDelegate;

  public HtmlNSDescriptorImpl(XmlNSDescriptor delegate) {
    myDelegate = delegate;
  }
}
