/*
 * Serves as the base for types referred to by name, recording whether the name means the static or
 * the instance side, and holds the factory that builds them from text. createType returns NO_TYPE
 * for empty text and ANY for "*", or for "any" in TypeScript. A Vector$ name from ActionScript or
 * from no source becomes a Vector generic. Special names come from JSSpecialNamedTypeImpl, and any
 * other name becomes a JSTypeImpl.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSNamedType extends JSTypeBaseImpl {
  public enum StaticOrInstance {
    STATIC,
    INSTANCE,
    UNKNOWN
  }

  private final StaticOrInstance myStaticOrInstance;

  protected JSNamedType(final JSTypeSource source, final StaticOrInstance staticOrInstance) {
    super(source);
    myStaticOrInstance = staticOrInstance;
  }

  public StaticOrInstance isStaticOrInstance() {
    return myStaticOrInstance;
  }

  @NotNull
  public static JSType createType(@Nullable String typeText, @Nullable JSTypeSource source, @NotNull StaticOrInstance staticOrInstance) {
    if (StringUtil.isEmpty(typeText)) return JSType.NO_TYPE;
    if ("*".equals(typeText) || (source != null && source.getLanguage() == JSTypeSource.SourceLanguage.TS && "any".equals(typeText))) {
      return JSType.ANY;
    }

    // For a scoped source in a language other than ActionScript or TypeScript, the text is first
    // mapped through JSTypeEvaluateManager.getInstanceNameByType. The source is then rebuilt on
    // the scope's original file when that file differs, keeping the element, language and
    // explicit-declaration flag.
    if (source != null && source.getScope() != null) {
      if (source.getLanguage() != JSTypeSource.SourceLanguage.AS && source.getLanguage() != JSTypeSource.SourceLanguage.TS) {
        typeText = JSTypeEvaluateManager.getInstanceNameByType(typeText);
      }
      final PsiFile originalFile = source.getScope().getOriginalFile();

      if (originalFile != source.getScope()) {
        source = new JSTypeSource(originalFile, source.getSourceElement(), source.getLanguage(), source.isExplicitlyDeclared());
      }
    }

    if (source == null || source.getLanguage() == JSTypeSource.SourceLanguage.AS) {
      JSType addedArgument = null;

      // For example, "Vector$int" becomes Vector<int>, and "Vector$double" becomes Vector<Number>.
      // The argument is always created on the instance side, while the Vector base keeps the
      // requested staticOrInstance.
      if ("Vector$object".equals(typeText)) {
        addedArgument = createType("Object", source, StaticOrInstance.INSTANCE);
      }
      if ("Vector$int".equals(typeText)) {
        addedArgument = createType("int", source, StaticOrInstance.INSTANCE);
      }
      if ("Vector$uint".equals(typeText)) {
        addedArgument = createType("uint", source, StaticOrInstance.INSTANCE);
      }
      if ("Vector$double".equals(typeText)) {
        addedArgument = createType("Number", source, StaticOrInstance.INSTANCE);
      }

      if (addedArgument != null) {
        JSGenericTypeImpl type = new JSGenericTypeImpl(source, createType("Vector", source, staticOrInstance));
        type.addGenericArgument(addedArgument);
        return type;
      }
    }

    // This is reached only when the text is not a recognised Vector$ name for ActionScript or a
    // missing source. It returns whatever special type JSSpecialNamedTypeImpl finds for the text.
    JSSpecialNamedTypeImpl jsSpecialNamedType = JSSpecialNamedTypeImpl.getSpecialNamedType(typeText, source, staticOrInstance);
    if (jsSpecialNamedType != null) {
      return jsSpecialNamedType;
    }

    // Any remaining name becomes an ordinary JSTypeImpl, using the possibly rewritten text and
    // source.
    return new JSTypeImpl(typeText, source, staticOrInstance);
  }
}
