package com.intellij.lang.javascript.ecmascript6.types

import java.util.Comparator

// Orders by the path of the source element's file, missing elements and files last.
private val FunctionTypeWithKindComparator: Comparator<JSTypeSignatureChooser.FunctionTypeWithKind> =
  Comparator.comparing({it.jsFunction.sourceElement},
                       Comparator.nullsLast(
                         Comparator
                           .comparing({it.containingFile?.virtualFile}, Comparator.nullsLast(
                             Comparator.comparing({it.path})
                           ))))
