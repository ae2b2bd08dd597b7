/*
 * Resolves the members reachable through a qualifier's type, feeding record-type members,
 * object-literal properties or class declarations into this processor so that matches reach the
 * result sink. process() is the entry point for each candidate type; it delegates class types to
 * addTypeFromClass(), which walks the class declarations back through execute(). The public
 * resolved field is shared state that these methods, plus prefixResolved(),
 * elementIsNotAccessible() and setUnknownElement(), update to record how conclusive the lookup
 * was. The dialect flags, read once from the file's language, decide which of those updates
 * happen.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.XmlBackedJSClass;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSPackageWrapper;
import com.intellij.lang.javascript.psi.impl.JSOffsetBasedImplicitElement;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveState;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlToken;

import org.jetbrains.annotations.NotNull;

public class QualifiedItemProcessor<T extends ResultSink> extends SinkResolveProcessor<T> implements BaseJSSymbolProcessor.TypeProcessor {
  /**
   * True when the containing file's language is a kind of ECMA_SCRIPT_L4; most upgrades of
   * resolved to Resolved are gated on this flag.
   */
  private final boolean myEcma;
  private final boolean myTypeScript;

  public QualifiedItemProcessor(T sink, final PsiFile containingFile) {
    super(sink);
    myEcma = containingFile.getLanguage().isKindOf(JavaScriptSupportLoader.ECMA_SCRIPT_L4);
    myTypeScript = containingFile.getLanguage().isKindOf(JavaScriptSupportLoader.TYPESCRIPT);
    // Hierarchy processing is switched on for every instance, so class lookups also visit
    // inherited declarations.
    setToProcessHierarchy(true);
  }

  @Override
  public void process(@NotNull final JSType type, @NotNull final BaseJSSymbolProcessor.EvaluateContext evaluateContext, final PsiElement source) {
    if (type instanceof JSRecordTypeImpl) {
      final PsiElement sourceElement = type.getSource().getSourceElement();
      if (sourceElement instanceof TypeScriptObjectType && sourceElement.isValid()) {
        setProcessStatics(true);
        sourceElement.processDeclarations(this, ResolveState.initial(), null, place);
      } else if (sourceElement instanceof JSObjectLiteralExpression && sourceElement.isValid()) {
        for (JSProperty property : ((JSObjectLiteralExpression)sourceElement).getProperties()) {
          execute(property, ResolveState.initial());
        }
      } else  {
        for (JSRecordTypeImpl.TypeMember typeMember : ((JSRecordTypeImpl)type).getTypeMembers()) {
          if (typeMember instanceof JSRecordTypeImpl.PropertySignature) {
            final JSRecordTypeImpl.PropertySignature propertySignature = (JSRecordTypeImpl.PropertySignature)typeMember;
            final String name = getName();

            if (name == null || name.equals(propertySignature.name)) {
              // The element is marked MinorImportance and carries the signature's type in SIMPLE
              // text form when one is known.
              final JSImplicitElementImpl.Builder builder = new JSImplicitElementImpl.Builder(propertySignature.name, sourceElement).setProperties(JSImplicitElement.Property.MinorImportance);

              if (propertySignature.type != null) {
                builder.setTypeString(propertySignature.type.getTypeText(JSType.TypeTextFormat.SIMPLE));
              }
              final JSImplicitElementImpl element = new JSImplicitElementImpl(builder);
              ResultSink sink = getResultSink();
              // Resolve sinks get the element only as a possible candidate, while other sinks
              // receive it as a plain result.
              if (sink instanceof ResolveResultSink) {
                addPossibleCandidateResult(element, null);
              } else {
                addResult(element);
              }
            }
          }
        }
      }
    }
    // The serialized type text works as a visited key, so a type already seen in this evaluation
    // is not walked again.
    if (evaluateContext.ensureProcessed(type.getTypeText(JSType.TypeTextFormat.SERIALIZED))) return;
    if (!JSTypeUtils.processExpandedType(this, type, evaluateContext, source)) return;

    // Any-typed values or types with no matching qualified name carry no class to look up.
    final String typeString = JSTypeUtils.getQualifiedNameMatchingType(type, true);
    if (type instanceof JSAnyType || typeString == null) {
      return;
    }

    PsiElement typeSource = evaluateContext.getSource();
    setProcessStatics(false);
    final PsiElement placeParent = place.getParent();
    // Inside a reference list the lookup runs in type context with member processing off, set and
    // later restored by addTypeFromClass().
    final boolean setTypeContext = placeParent instanceof JSReferenceList;

    // Only ECMA L4 files or XML-backed class sources go on to class lookup; a JSClass or XmlFile
    // source is used directly, anything else is looked up by the type's namespace name.
    if (myEcma || source instanceof XmlBackedJSClass) {
      PsiElement clazz = source != null && (source instanceof JSClass || source instanceof XmlFile)? source : JSClassResolver.findClassFromNamespace(typeString, place);

      if (clazz instanceof JSQualifiedNamedElement) {
        if (needProcessTypeMembers(source, clazz)) {
          addTypeFromClass(type, evaluateContext, typeString, typeSource, setTypeContext, (JSQualifiedNamedElement)clazz);
        }
      }
      // An object type leaves the outcome Unknown, while a missing or non-qualified-named class
      // marks it Undefined.
      if (type instanceof JSObjectType) {
        resolved = TypeResolveState.Unknown;
      } else {
        if (clazz == null || !(clazz instanceof JSQualifiedNamedElement)) {
          resolved = TypeResolveState.Undefined;
        }
      }
    }
  }

  /**
   * Unknown is the start value, Resolved means the lookup was conclusive, Undefined means no class
   * matched the type, and PrefixUnknown is set for XML and XMLList types or when the unknown
   * element is the qualifier itself.
   */
  public enum TypeResolveState {
    Unknown,
    Resolved,
    Undefined,
    PrefixUnknown
  }
  public TypeResolveState resolved = TypeResolveState.Unknown;

  public void addTypeFromClass(final JSType type,
                               final BaseJSSymbolProcessor.EvaluateContext evaluateContext,
                               final String typeString,
                               final PsiElement typeSource,
                               final boolean setTypeContext,
                               final JSQualifiedNamedElement jsClass) {
    // A class named RemoteObject reached through a tag-type implicit element resolves to the
    // method subtags of that tag in its namespace, executed until one stops processing; the class
    // declarations are then skipped.
    if ("RemoteObject".equals(jsClass.getName()) &&
        typeSource instanceof JSOffsetBasedImplicitElement &&
        ((JSOffsetBasedImplicitElement) typeSource).getType() == JSImplicitElement.Type.Tag) {
      final XmlTag tag = PsiTreeUtil.getParentOfType(((JSOffsetBasedImplicitElement)typeSource).getElementAtOffset(), XmlTag.class);
      for(XmlTag method:tag.findSubTags("method", tag.getNamespace())) {
        if (!this.execute(method, ResolveState.initial())) break;
      }
      resolved = TypeResolveState.Resolved;
      return;
    }
    // Static access applies when the type source is the class itself and the qualifier is neither
    // a call nor parenthesized: in Foo.bar with Foo naming the class, statics is true, but
    // foo().bar or (Foo).bar keep instance access; a named type in STATIC context also forces it.
    boolean statics = false;
    final JSReferenceExpression evaluateQualifier;
    if (JSPsiImplUtils.isTheSameClass(typeSource, jsClass) &&
        (evaluateQualifier = evaluateContext.getQualifier()) != null) {
      final JSExpression placeQualifier = evaluateQualifier.getQualifier();
      if (!(placeQualifier instanceof JSCallExpression) &&
          !(evaluateQualifier.getParent() instanceof JSCallExpression) &&
          !(evaluateQualifier.getParent() instanceof JSParenthesizedExpression) &&
          !(placeQualifier instanceof JSParenthesizedExpression)
      ) {
        statics = true;
      }
    }
    if (type instanceof JSNamedType && ((JSNamedType)type).isStaticOrInstance() == JSContext.STATIC) statics = true;

    setProcessStatics(statics);
    if (statics) {
      setTypeName(jsClass.getQualifiedName());
    }
    // The previous type-context and member flags are restored in finally, so a reference-list
    // lookup does not leave those modes set for later callers, even when processing throws.
    final boolean saveSetTypeContext = isTypeContext();
    final boolean saveToProcessMembers = isToProcessMembers();

    if (setTypeContext) {
      setTypeContext(setTypeContext);
      setToProcessMembers(false);
    }
    try {
      // XML and XMLList get PrefixUnknown unless already Resolved, which makes execute() skip
      // functions when the place is not being called.
      if (resolved != TypeResolveState.Resolved && (
        "XML".equals(typeString) || "XMLList".equals(typeString))
        ) {
        resolved = TypeResolveState.PrefixUnknown;
      }
      // A false return means processing stopped early on a match, so the lookup counts as
      // Resolved.
      boolean keepProcessing = jsClass.processDeclarations(this, ResolveState.initial(), jsClass, place);
      if (!keepProcessing) {
        resolved = TypeResolveState.Resolved;
      }

      if (myEcma) {
        final JSAttributeList attrList = ((JSAttributeListOwner)jsClass).getAttributeList();
        // In ECMA L4 a class with no attribute list or without the dynamic modifier marks the
        // result Resolved even when nothing matched.
        if (attrList == null || !attrList.hasModifier(JSAttributeList.ModifierType.DYNAMIC)) {
          resolved = TypeResolveState.Resolved;
        }
      }
    } finally {
      if (setTypeContext) {
        setTypeContext(saveSetTypeContext);
        setToProcessMembers(saveToProcessMembers);
      }
    }
  }

  /**
   * Hook for subclasses; the default walks type members only for JSClass elements.
   */
  protected boolean needProcessTypeMembers(PsiElement source, PsiElement clazz) {
    return clazz instanceof JSClass;
  }

  @Override
  public boolean execute(@NotNull final PsiElement element, @NotNull final ResolveState state) {
    // In package mode every non-package element is skipped, and returning true keeps the walk
    // going.
    if (needPackages() && !(element instanceof JSPackageWrapper)) return true;

    if (resolved == TypeResolveState.PrefixUnknown && myName != null && element instanceof JSFunction && !(place.getParent() instanceof JSCallExpression)) {
      // XML has XML.() function etc possible access
      return true;
    }

    // The superclass does the name matching; in ECMA L4 any result it records marks the lookup
    // Resolved.
    boolean keepProcessing = super.execute(element, state);
    if (myEcma) {
      if (getResult() != null) resolved = TypeResolveState.Resolved;
    }
    return keepProcessing;
  }

  @Override
  public void setLimitedTo(final PsiFile scopeFile, boolean typeIsComplete) {}

  @Override
  public void prefixResolved() {
    // Only ECMA L4 and TypeScript files treat a resolved prefix as conclusive.
    if (myEcma || myTypeScript) resolved = TypeResolveState.Resolved;
  }

  @Override
  protected void elementIsNotAccessible(final PsiElement element) {
    super.elementIsNotAccessible(element);
    if (myEcma || myTypeScript) resolved = TypeResolveState.Resolved;
  }

  @Override
  public PsiElement getTarget() {
    // Always null, so no single target element is exposed to callers.
    return null;
  }

  @Override
  public void setUnknownElement(@NotNull final PsiElement element) {
    // XML tokens leave the state untouched; any other element sets PrefixUnknown when it is the
    // reference's own qualifier and Unknown otherwise.
    if (!(element instanceof XmlToken)) {
      boolean currentIsNotResolved = isDummyResolve(element, place);
      resolved = currentIsNotResolved ? TypeResolveState.PrefixUnknown : TypeResolveState.Unknown;
    }
  }

  private static boolean isDummyResolve(PsiElement element, PsiElement place) {
    // The place's resolve qualifier is first passed through getOriginalQualifier, and a call is
    // unwrapped to its method expression: for foo().bar the element is compared with foo; any
    // place that is not a JSReferenceExpressionImpl yields false.
    if (place instanceof JSReferenceExpressionImpl) {
      JSExpression originalQualifier = BaseJSSymbolProcessor.getOriginalQualifier(((JSReferenceExpressionImpl)place).getResolveQualifier());
      if (originalQualifier instanceof JSCallExpression) originalQualifier = ((JSCallExpression)originalQualifier).getMethodExpression();
      return originalQualifier == element;
    }
    return false;
  }
}
