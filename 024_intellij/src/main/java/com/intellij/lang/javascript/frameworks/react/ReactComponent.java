package com.intellij.lang.javascript.frameworks.react;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/**
 * The component a JSX tag names: the elements its reference reaches, the props namespace searched for its
 * declarations (e.g. "Button.props"), and whether the resolve was weak (inferred) or reached a real component.
 */
public final class ReactComponent {
  private final @NotNull Collection<JSElement> myElements;
  private final @NotNull String myNamespace;

  public ReactComponent(@NotNull XmlTag context,
                        @NotNull Collection<JSElement> elements,
                        @NotNull String namespace,
                        boolean isWeakResolve,
                        boolean isResolvedComponent) {
    myElements = elements;
    myNamespace = namespace;
  }

  public @NotNull Collection<JSElement> getElements() {
    return myElements;
  }

  public @NotNull String getNamespace() {
    return myNamespace;
  }
}
