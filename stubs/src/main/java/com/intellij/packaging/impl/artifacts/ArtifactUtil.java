// Stand-in for the host: walks the layout of artifacts (no layouts here: nothing is visited).
package com.intellij.packaging.impl.artifacts;

import com.intellij.packaging.artifacts.Artifact;
import com.intellij.packaging.elements.PackagingElement;
import com.intellij.packaging.elements.PackagingElementResolvingContext;
import com.intellij.packaging.elements.PackagingElementType;
import com.intellij.util.Processor;

public class ArtifactUtil {
  public static <E extends PackagingElement<?>> boolean processPackagingElements(Artifact artifact, PackagingElementType<E> type,
                                                                                Processor<? super E> processor,
                                                                                PackagingElementResolvingContext resolvingContext,
                                                                                boolean processSubstitutions) {
    // The processor is never called here; the platform's walk calls it per matching element.
    return true;
  }
}
