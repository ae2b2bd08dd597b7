package com.intellij.lang.typescript.structureView;

import com.intellij.lang.javascript.structureView.JSStructureItemPresentation;
import com.intellij.lang.javascript.structureView.JSStructureViewElementBase;
import org.jetbrains.annotations.NotNull;

/** Presentation of a TypeScript structure view node: its name (with the signature of a function) and its element's icon. */
class TypeScriptStructureItemPresentation extends JSStructureItemPresentation {
  TypeScriptStructureItemPresentation(@NotNull JSStructureViewElementBase element) {
    super(element);
  }
}
