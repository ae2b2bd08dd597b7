package com.intellij.lang.javascript.frameworks.react.tsx;

import com.intellij.lang.javascript.frameworks.react.ReactXmlExtension;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.containers.ContainerUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Component tags of JSX as the TypeScript declarations of the React library describe them. */
public final class TypeScriptReactComponentUtil {
  /** Base classes of class components ("React.Component" matches by its last part). */
  public static final Set<String> REACT_COMPONENT_NAMES = Set.of("Component", "PureComponent");

  /** Function component types (stateless function components). */
  public static final Set<String> REACT_SFC_TYPE_NAMES = Set.of("SFC", "FC", "StatelessComponent", "FunctionComponent");

  /** Component types with one kind of component behind them, a function or a class (not a union of both). */
  public static final Set<String> REACT_SINGLE_VARIANT_COMPONENT_NAMES =
    Set.of("SFC", "FC", "StatelessComponent", "FunctionComponent", "ComponentClass");

  private TypeScriptReactComponentUtil() {
  }

  /**
   * The props type of the component the tag names: the type of a function component's first parameter, or of a class
   * component's own {@code props} field; null when none is known.
   */
  public static @Nullable JSType getGenericPropType(@NotNull XmlTag tag) {
    PsiReference reference = tag.getReference();
    PsiElement resolve = reference == null ? null : reference.resolve();
    for (PsiElement element : ReactXmlExtension.getElementsByImport(resolve, true)) {
      if (element instanceof JSFunction function) {
        JSParameterItem[] parameters = function.getParameters();
        if (parameters.length > 0) return parameters[0].getType();
      }
      else if (element instanceof JSClass jsClass) {
        JSVariable props = jsClass.findFieldByName("props");
        if (props != null) return props.getJSType();
      }
    }
    return null;
  }

  /** The declaration a component tag names (a qualified tag through its qualifier), or null when none is found. */
  public static @Nullable PsiElement resolveComponent(@NotNull XmlTag tag) {
    ResolveResult[] results = ReactXmlExtension.hasQualifiedName(tag)
                              ? ReactXmlExtension.resolveQualifiedComponent(tag)
                              : ReactXmlExtension.resolveTopLevelTagOrComponent(tag);
    for (ResolveResult result : results) {
      PsiElement element = result.getElement();
      if (element != null) return element;
    }
    return null;
  }

  /**
   * The type arguments of a generic component inferred for this tag. Nothing is inferred from the attributes, so
   * this is null and the props type stays as declared.
   */
  public static @Nullable JSTypeSubstitutor getGenericSubstitutorForTag(@Nullable PsiElement component, @NotNull XmlTag tag) {
    return null;
  }

  /**
   * A record of the tag's attributes, each typed by its value expression ({@code a={1}}); a plain string value or a
   * value-less attribute gives a property with no type. Used to pick the overload a component tag calls.
   */
  public static @NotNull JSRecordTypeImpl createRecordTypeFromTag(@NotNull XmlTag tag, @NotNull PsiElement component) {
    List<JSRecordType.TypeMember> members = new ArrayList<>();
    for (XmlAttribute attribute : tag.getAttributes()) {
      JSExpression value = PsiTreeUtil.findChildOfType(attribute.getValueElement(), JSExpression.class);
      members.add(new JSRecordTypeImpl.PropertySignatureImpl(attribute.getName(), JSResolveUtil.getExpressionJSType(value), false, false, attribute));
    }
    return new JSRecordTypeImpl(JSTypeSourceFactory.createTypeSource(tag, true), members);
  }
}
