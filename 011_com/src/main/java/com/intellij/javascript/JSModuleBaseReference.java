package com.intellij.javascript;

import com.intellij.psi.PsiReference;

/**
 * A reference to a module. Its weight orders the references that resolve the same text: the
 * heavier kind of module reference is preferred.
 */
public interface JSModuleBaseReference extends PsiReference {
  enum ModuleTypes {
    DEFAULT(0),
    PACKAGE_JSON_MAPPING(1),
    PATH_MAPPING(2);

    private final int myWeight;

    ModuleTypes(int weight) {
      myWeight = weight;
    }

    public int weight() {
      return myWeight;
    }
  }

  default int getWeight() {
    return ModuleTypes.DEFAULT.weight();
  }
}
