package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.psi.PsiElement;
import java.util.Collection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Resolves type names through the import handler of the dialect at the place. */
public final class JSImportHandlingUtil {
  private JSImportHandlingUtil() {
  }

  /** The qualified name the type name stands for at the place through its imports; the name itself when it resolves to none. */
  public static @NotNull String resolveTypeName(@NotNull String name, @NotNull PsiElement context) {
    for (PsiElement element : JSDialectSpecificHandlersFactory.forElement(context).getImportHandler().resolveObjectOrTypeName(name, context)) {
      if (element instanceof com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement) {
        String qName = ((com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement)element).getQualifiedName();
        if (qName != null) return qName;
      }
    }
    return name;
  }

  /** The declarations the type's name (without its type arguments: {@code Box} of {@code Box<number>}) resolves to at the source element. */
  public static @NotNull Collection<? extends PsiElement> resolveElementsByType(@NotNull JSType type, @NotNull PsiElement source) {
    String name = JSTypeUtils.getQualifiedNameMatchingType(type, false);
    return name == null ? java.util.Collections.emptyList()
                        : JSDialectSpecificHandlersFactory.forElement(source).getImportHandler().resolveObjectOrTypeName(name, source);
  }

  /** The reference expression at the offset (or just before it) that resolves to nothing, or null. */
  public static @Nullable JSReferenceExpression findUnresolvedReferenceExpression(@NotNull com.intellij.openapi.editor.Editor editor,
                                                                                 @NotNull com.intellij.psi.PsiFile file, int offset) {
    PsiElement element = file.findElementAt(offset);
    JSReferenceExpression reference = com.intellij.psi.util.PsiTreeUtil.getParentOfType(element, JSReferenceExpression.class, false);
    if ((reference == null || reference.resolve() != null) && offset > 0) {
      element = file.findElementAt(offset - 1);
      reference = com.intellij.psi.util.PsiTreeUtil.getParentOfType(element, JSReferenceExpression.class, false);
    }
    return reference != null && reference.resolve() == null ? reference : null;
  }

  public static @Nullable JSImportedElementResolveResult resolveTypeNameUsingImports(@NotNull JSReferenceExpression expr) {
    return JSDialectSpecificHandlersFactory.forElement(expr).getImportHandler().resolveTypeNameUsingImports(expr);
  }
}
