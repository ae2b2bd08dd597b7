/*
 * Keeps the naming attribute and its XML value, and forwards file, text, validity and navigation
 * to that value, so this element lives only as long as the attribute text.
 */
package com.intellij.spring.integration.model;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.spring.model.SpringBeanPointer;
import com.intellij.util.xml.GenericAttributeValue;

import org.jetbrains.annotations.NotNull;

/**
 * The definition of an implicit input channel: the {@code input-channel="name"} attribute value
 * that names it, which navigation leads to.
 */
public class ImplicitInputChannel implements PsiElement {
  private final GenericAttributeValue<SpringBeanPointer> myAttribute;
  private final XmlAttributeValue myValue;

  public ImplicitInputChannel(@NotNull GenericAttributeValue<SpringBeanPointer> attribute, @NotNull XmlAttributeValue value) {
    myAttribute = attribute;
    myValue = value;
  }

  @NotNull
  public GenericAttributeValue<SpringBeanPointer> getAttribute() {
    return myAttribute;
  }

  @NotNull
  @Override
  public PsiElement getNavigationElement() {
    return myValue;
  }

  @Override
  public PsiFile getContainingFile() {
    return myValue.getContainingFile();
  }

  @Override
  public String getText() {
    // Returns the attribute value without its quotes, which is the channel name, not the raw XML
    // text.
    return myValue.getValue();
  }

  @Override
  public boolean isValid() {
    // Valid exactly as long as the attribute value is, so an edit that removes the value also
    // invalidates this channel.
    return myValue.isValid();
  }
}
