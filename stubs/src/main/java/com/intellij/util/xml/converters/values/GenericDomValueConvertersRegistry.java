// Stand-in for the host: picks a converter for a DOM value by conditions that providers register.
package com.intellij.util.xml.converters.values;

import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiType;
import com.intellij.util.xml.Converter;
import com.intellij.util.xml.GenericDomValue;

public class GenericDomValueConvertersRegistry {
  public interface Provider {
    com.intellij.openapi.extensions.ExtensionPointName<Provider> EP_NAME =
      com.intellij.openapi.extensions.ExtensionPointName.create("com.intellij.spring.genericDomValueConvertersProvider");

    Converter getConverter();

    Condition<Pair<PsiType, GenericDomValue>> getCondition();
  }
}
