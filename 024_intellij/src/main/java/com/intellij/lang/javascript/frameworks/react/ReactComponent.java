package com.intellij.lang.javascript.frameworks.react;

import com.intellij.lang.javascript.frameworks.jsx.JSXComponent;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

/**
 * The component a JSX tag names: the elements its reference reaches, the props namespace searched for its
 * declarations (e.g. "Button.props"), and whether the resolve was weak (inferred) or reached a real component.
 */
public final class ReactComponent implements JSXComponent {
  private final @NotNull XmlTag myContext;
  private final @NotNull Collection<JSElement> myElements;
  private final @NotNull String myNamespace;

  public ReactComponent(@NotNull XmlTag context,
                        @NotNull Collection<JSElement> elements,
                        @NotNull String namespace,
                        boolean isWeakResolve,
                        boolean isResolvedComponent) {
    myContext = context;
    myElements = elements;
    myNamespace = namespace;
  }

  public @NotNull Collection<JSElement> getElements() {
    return myElements;
  }

  public @NotNull String getNamespace() {
    return myNamespace;
  }

  /** The record form of the props type worked out from the component's elements at its tag, or null when there is none. */
  @Override
  public @Nullable JSRecordType getProps() {
    JSType type = JSXPropTypesUtil.getGenericPropType(myContext, this);
    return type != null ? type.asRecordType() : null;
  }
}
