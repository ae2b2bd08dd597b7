/*
 * Decides whether a declaration can be reached from a given place, and rewrites the access
 * modifier written on declarations. The PSI-based isAccessible overloads all end in
 * isAccessibleImpl, which checks the enclosing class first and then the access type or namespace.
 * getEscalatedVisibility repeats that check, widening the access one step at a time until it
 * passes. Package comparisons go through getPackageName, which first consults the per-file
 * overrides held in an Options instance, so a caller can treat a file as if it lived in another
 * package. A second isAccessible family works from qualified names of the reference's context
 * types instead of PSI classes, and getEscalatedJSDocVisibility is built on it.
 */
package com.intellij.lang.javascript.refactoring;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.flex.XmlBackedJSClassImpl;
import com.intellij.lang.javascript.index.JSNamedElementProxy;
import com.intellij.lang.javascript.index.JSNamespace;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.BaseJSSymbolProcessor;
import com.intellij.lang.javascript.psi.resolve.ContextResolver;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.validation.fixes.JSAttributeListWrapper;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSVisibilityUtil {
  /** An access modifier as it is written in the source. */
  public static final class PresentableAccessModifier {
    private final JSAttributeList.AccessType myAccessType;

    public PresentableAccessModifier(@NotNull JSAttributeList.AccessType accessType) {
      myAccessType = accessType;
    }

    /** The keyword: public, protected, private, or internal for package-local access. */
    public @NotNull String getText() {
      return accessTypeToKeyword(myAccessType);
    }
  }

  /** The access modifier written on the owner, or null where none is written. */
  public static @Nullable PresentableAccessModifier getPresentableAccessModifier(@NotNull JSAttributeListOwner owner) {
    JSAttributeList list = owner.getAttributeList();
    JSAttributeList.AccessType type = list != null ? list.getExplicitAccessType() : null;
    return type != null ? new PresentableAccessModifier(type) : null;
  }

  /**
   * Lists the four access types, public first and private last.
   */
  public static final JSAttributeList.AccessType[] ACCESS_TYPES = new JSAttributeList.AccessType[] {
    JSAttributeList.AccessType.PUBLIC,
    JSAttributeList.AccessType.PROTECTED,
    JSAttributeList.AccessType.PACKAGE_LOCAL,
    JSAttributeList.AccessType.PRIVATE
  };

  public final static String ESCALATE_VISIBILITY = "escalate";

  /**
   * Settings passed to every PSI-based access check: package overrides per file, and whether
   * inheritance counts for protected access.
   */
  public static class Options {
    /**
     * Keys are the containing files of the elements given to overridePackage, not the elements
     * themselves. getForcedPackage tries the element and then its file, so one entry covers every
     * element in that file.
     */
    private final Map<PsiElement, String> overridePackage = new HashMap<PsiElement, String>();
    /**
     * When true, protected access is granted only from the subject's own class, never from a
     * subclass.
     */
    public boolean ignoreClassInheritance = false;

    public void overridePackage(final PsiElement scopeElement, final String packageName) {
      overridePackage.put(scopeElement.getContainingFile(), packageName);
    }
  }

  /**
   * Has no package overrides and counts inheritance. Its map and flag are mutable, so any change
   * made through it is seen by every caller that passes it.
   */
  public static final Options DEFAULT_OPTIONS = new Options();

  /**
   * Widens currentVisibility until subject is accessible from `from`: private becomes protected or
   * package-local, protected becomes package-local, and package-local becomes public, with a
   * recheck after each step. The recursion ends because public is returned at once. Example: a
   * private member used from an unrelated class in the same package goes private to package-local,
   * passes the check, and PACKAGE_LOCAL is returned. From another package, package-local fails
   * too, and PUBLIC is returned.
   */
  public static JSAttributeList.AccessType getEscalatedVisibility(final JSAttributeListOwner subject,
                                                                  final PsiElement from,
                                                                  @NotNull JSAttributeList.AccessType currentVisibility,
                                                                  @NotNull final Options options) {
    // Calls the access-type overload with no class, so isAccessibleImpl finds the class containing
    // the subject itself.
    if (currentVisibility == JSAttributeList.AccessType.PUBLIC || isAccessible(subject, currentVisibility, null, from, options)) return currentVisibility;
    // For TypeScript subjects, no intermediate level is tried; the result jumps straight to
    // public.
    if (DialectDetector.isTypeScript(subject)) return JSAttributeList.AccessType.PUBLIC;

    JSAttributeList.AccessType escalated = JSAttributeList.AccessType.PUBLIC;

    if (currentVisibility == JSAttributeList.AccessType.PRIVATE) {
      final JSClass subjectClass = JSResolveUtil.getClassOfContext(subject);
      final JSClass fromClass = JSResolveUtil.getClassOfContext(from);
      // Protected is chosen only when the inheritance test that isAccessibleImpl uses for
      // protected access would pass between the two classes. Otherwise the next step is
      // package-local.
      escalated = fromClass != null && subjectClass != null && JSInheritanceUtil.isParentClass(fromClass, subjectClass) ? JSAttributeList.AccessType.PROTECTED : JSAttributeList.AccessType.PACKAGE_LOCAL;
    }
    else if (currentVisibility == JSAttributeList.AccessType.PROTECTED) {
      escalated = JSAttributeList.AccessType.PACKAGE_LOCAL;
    }

    return getEscalatedVisibility(subject, from, escalated, options);
  }

  /**
   * Does nothing when the element has no attribute list. The edit is made on a wrapper and written
   * back to the element through applyTo.
   */
  public static void removeAccessModifier(final JSAttributeListOwner element) {
    final JSAttributeList attributeList = element.getAttributeList();
    if (attributeList == null) {
      return;
    }
    final JSAttributeListWrapper wrapper = new JSAttributeListWrapper(attributeList);
    wrapper.removeAccessModifier();
    wrapper.applyTo(element);
  }

  /**
   * Any value other than public, package-local or private falls through to "protected", including
   * null. accessTypeToKeyword would instead dereference a null type.
   */
  public static String getVisibilityKeyword(final JSAttributeList.AccessType visibility) {
    final String keyword;
    if (visibility == JSAttributeList.AccessType.PUBLIC) {
      keyword = "public";
    } else if (visibility == JSAttributeList.AccessType.PACKAGE_LOCAL) {
      keyword = "internal";
    } else if (visibility == JSAttributeList.AccessType.PRIVATE) {
      keyword = "private";
    } else {
      keyword = "protected";
    }

    return keyword;
  }

  @Nullable
  public static String getJSDocVisibilityKeyword(JSAttributeList.AccessType access) {
     switch (access) {
       case PUBLIC:
         return "public";
       case PROTECTED:
         return "protected";
       case PRIVATE:
         return "private";
       default:
         return null;
     }
  }

  public static void setVisibility(final JSAttributeListOwner element, @Nullable final JSAttributeList.AccessType visibility) {
    // A null visibility leaves the element unchanged.
    if (visibility == null) {
      return;
    }

    final JSAttributeListWrapper wrapper = new JSAttributeListWrapper(element.getAttributeList());
    wrapper.overrideAccessType(visibility);
    wrapper.applyTo(element);
  }

  /**
   * The string must be an enum constant name such as "PROTECTED", not a keyword such as
   * "internal". Any other string makes valueOf throw IllegalArgumentException.
   */
  public static void setVisibility(final JSAttributeListOwner element, String visibility) {
    if (visibility != null) {
      setVisibility(element, JSAttributeList.AccessType.valueOf(visibility));
    }
  }

  public static boolean isAccessible(@NotNull final PsiElement subject,
                                     @Nullable JSAttributeList subjectAttributeList,
                                     @Nullable JSClass subjectClass,
                                     @NotNull final PsiElement from,
                                     @NotNull final Options options) {
    // When no list is passed, the subject's own list is read. A subject without any attribute list
    // is treated as accessible.
    if (subjectAttributeList == null) {
      subjectAttributeList = subject instanceof JSAttributeListOwner? ((JSAttributeListOwner)subject).getAttributeList() : null;
      if (subjectAttributeList == null) return true;
    }

    final String namespace = JSResolveUtil.getNamespaceValue(subjectAttributeList);
    // A namespace value on the list takes precedence over the access type written there.
    if (namespace != null) {
      return isAccessible(subject, namespace, subjectClass, from, options);
    }

    return isAccessible(subject, subjectAttributeList.getAccessType(), subjectClass, from, options);
  }

  public static boolean isAccessible(@NotNull final PsiElement subject,
                                     @NotNull final JSAttributeList.AccessType accessType,
                                     @Nullable JSClass subjectClass,
                                     @NotNull final PsiElement from,
                                     @NotNull final Options options) {
    return isAccessibleImpl(subject, accessType, subjectClass, from, options);
  }

  public static boolean isAccessible(@NotNull final PsiElement subject,
                                     @NotNull final String namespace,
                                     @Nullable JSClass subjectClass,
                                     @NotNull final PsiElement from,
                                     @NotNull final Options options) {
    return isAccessibleImpl(subject, namespace, subjectClass, from, options);
  }

  /**
   * accessTypeOrNamespace is either an AccessType, compared by identity, or a String namespace
   * value. A namespace passes every check that reaches it.
   */
  public static boolean isAccessibleImpl(@NotNull final PsiElement subject,
                                          @NotNull final Object accessTypeOrNamespace,
                                          @Nullable JSClass subjectClass,
                                          @NotNull final PsiElement from,
                                          @NotNull final Options options) {
    // A file-local symbol is visible only from its own file, and only when neither side has a
    // forced package. Any package override on either side hides it.
    if (JSResolveUtil.isFileLocalSymbol(subject) && (getForcedPackage(subject, options) != null ||
                                                     getForcedPackage(from, options) != null ||
                                                     subject.getContainingFile() != from.getContainingFile())) {
      return false;
    }

    // Covers declarations that are not members of a class: public always passes, package-local
    // passes within the same package, and namespaced ones always pass.
    if (subject instanceof JSQualifiedNamedElement && JSUtils.getMemberContainingClass(subject) == null) {
      final PsiFile containingFile;
      // A reference inside a reference list, in a file whose implements attribute is XML-backed,
      // demands public access exactly; a namespace does not pass here.
      if ((from.getParent() instanceof JSReferenceList) &&
          (containingFile = from.getContainingFile()) instanceof JSFile &&
          XmlBackedJSClassImpl.isImplementsAttribute((JSFile)containingFile)) {
        return accessTypeOrNamespace == JSAttributeList.AccessType.PUBLIC;
      }

      return accessTypeOrNamespace == JSAttributeList.AccessType.PUBLIC ||
             accessTypeOrNamespace == JSAttributeList.AccessType.PACKAGE_LOCAL && areInTheSamePackage(subject, from, options) ||
             accessTypeOrNamespace instanceof String;
    }

    // A member is accessible only if its class is. The recursive call passes a null list, so the
    // class's own attribute list is read. A member with no containing class is rejected.
    if (subjectClass == null) {
      subjectClass = JSUtils.getMemberContainingClass(subject);
    }
    if (subjectClass == null || !isAccessible(subjectClass, (JSAttributeList)null, null, from, options)) {
      return false;
    }

    if (accessTypeOrNamespace == JSAttributeList.AccessType.PUBLIC) {
      return true;
    }

    if (accessTypeOrNamespace == JSAttributeList.AccessType.PACKAGE_LOCAL) {
      // Package-local members compare the package of their class, not of the member itself, with
      // the package of `from`.
      return areInTheSamePackage(subjectClass, from, options);
    }

    if (accessTypeOrNamespace == JSAttributeList.AccessType.PROTECTED) {
      // `from` may itself be a class; otherwise the class enclosing it is used.
      final JSClass fromClass = from instanceof JSClass? (JSClass)from : JSResolveUtil.getClassOfContext(from);
      // Passes from the same class, or from a class that isParentClass relates to the subject's
      // class, unless ignoreClassInheritance is set. Fails when `from` lies outside any class.
      return fromClass != null && (subjectClass.isEquivalentTo(fromClass) ||
                                   !options.ignoreClassInheritance && JSInheritanceUtil.isParentClass(fromClass, subjectClass));
    }

    if (accessTypeOrNamespace == JSAttributeList.AccessType.PRIVATE) {
      final JSClass fromClass = from instanceof JSClass? (JSClass)from : JSResolveUtil.getClassOfContext(from);
      return fromClass != null && fromClass.isEquivalentTo(subjectClass);
    }

    // Only a namespace string is left at this point; all four access types have been handled
    // above.
    assert accessTypeOrNamespace instanceof String;
    return true;
  }

  private static boolean areInTheSamePackage(final PsiElement element1, final PsiElement element2, final Options options) {
    final String package1 = getPackageName(element1, options);
    final String package2 = getPackageName(element2, options);
    // Two elements share a package when differentPackageName reports no difference between their
    // package names, which may come from overrides.
    return !JSPsiImplUtils.differentPackageName(package1, package2);
  }

  private static String getPackageName(final PsiElement element, final Options options) {
    final String packageName = getForcedPackage(element, options);
    if (packageName != null) {
      return packageName;
    }

    // For a class, the package is taken from its qualified name: "a.b.C" gives "a.b". Other
    // elements get their package from where they are placed.
    return element instanceof JSClass ?
           StringUtil.getPackageName(((JSClass)element).getQualifiedName()) :
           JSResolveUtil.getPackageNameFromPlace(element);
  }

  private static String getForcedPackage(final PsiElement element, final Options options) {
    // An entry for the element itself wins over one for its containing file.
    String packageName = options.overridePackage.get(element);
    if (packageName == null) packageName = options.overridePackage.get(element.getContainingFile());
    return packageName;
  }

  public static String accessTypeToKeyword(final JSAttributeList.AccessType type) {
    // Lower-cases the enum name, so PROTECTED gives "protected", while PACKAGE_LOCAL gives the
    // keyword "internal".
    return type == JSAttributeList.AccessType.PACKAGE_LOCAL? "internal" : type.toString().toLowerCase(Locale.ENGLISH);
  }

  /** As the seven-argument form, for a namespace given by its qualified name, with no hierarchy of the reference's context known. */
  public static boolean isAccessible(@Nullable final com.intellij.lang.javascript.psi.JSQualifiedName accessedElementNamespace,
                                     final PsiElement accessedElement,
                                     final JSAttributeList.AccessType accessedElementVisibility,
                                     final @NotNull String[] qualifiedReferenceContexts,
                                     @NotNull final PsiElement referenceScope, final boolean fromTheSameFile) {
    // A null namespace becomes an empty qualified name. The adapter below has no parent, no
    // children and no declarations; only its names are read.
    final String qName = accessedElementNamespace != null ? accessedElementNamespace.getQualifiedName() : "";
    JSNamespace namespace = new JSNamespace() {
      @Override
      public JSNamespace getParent() {
        return null;
      }

      @Override
      public String getName() {
        return accessedElementNamespace != null ? accessedElementNamespace.getName() : "";
      }

      @Override
      public String getQualifiedName() {
        return qName;
      }

      @Override
      public JSNamespace getChildNamespace(String name) {
        return null;
      }

      @Override
      public boolean processDeclarations(com.intellij.lang.javascript.index.JavaScriptSymbolProcessor processor) {
        return true;
      }
    };
    // No type hierarchy is known here, so the protected check relies only on name equality and on
    // walking the type hierarchy.
    return isAccessible(namespace, accessedElement, accessedElementVisibility, qualifiedReferenceContexts, null, referenceScope,
                        fromTheSameFile);
  }

  public static boolean isAccessible(final JSNamespace accessedElementNamespace, final PsiElement accessedElement,
                                     final JSAttributeList.AccessType accessedElementVisibility,
                                     final @NotNull String[] qualifiedReferenceContexts,
                                     @Nullable BaseJSSymbolProcessor.TypeInfo referenceContextTypeHierarchy, @NotNull final PsiElement referenceScope, final boolean fromTheSameFile) {
    // Public, package-local and any other value are always accessible. Only protected and private
    // are checked against the reference's context names.
    switch (accessedElementVisibility) {
      case PROTECTED:
      case PRIVATE:
        // Protected access from the same file is granted without checking any class relation.
        if (accessedElementVisibility == JSAttributeList.AccessType.PROTECTED && fromTheSameFile) {
          //todo: additionally check that reference scope is in some sublass of accessedElementNamespace
          return true;
        }
        // A private constructor is reachable from its own file.
        if (accessedElementVisibility == JSAttributeList.AccessType.PRIVATE && fromTheSameFile && ContextResolver.isDefinitivelyConstructor(accessedElement)) {
          return true;
        }

        for (final String contextType : qualifiedReferenceContexts) {
          // A null context name makes the whole check fail, even if a later context would match.
          if (contextType == null) {
            return false;
          }
          if (accessedElementVisibility == JSAttributeList.AccessType.PRIVATE) {
            // Private needs an exact match between the namespace's qualified name and a context
            // type.
            if (accessedElementNamespace.getQualifiedName().equals(contextType)) {
              return true;
            }
          }
          else if (accessedElementVisibility == JSAttributeList.AccessType.PROTECTED) {
            if (referenceContextTypeHierarchy != null && referenceContextTypeHierarchy.hasMatchedNamespace(accessedElementNamespace)) return true;

            final String namespaceQName = accessedElementNamespace.getQualifiedName();
            // iterateTypeHierarchy is assumed to return false when the processor stops it. The
            // processor stops on meeting the namespace's name. So a negated result means the
            // namespace is among the ancestors of contextType, and protected access is granted.
            if (contextType.equals(namespaceQName) ||
                !JSTypeEvaluateManager.iterateTypeHierarchy(referenceScope, contextType, new JSTypeEvaluateManager.NamespaceProcessor() {
                  @Override
                  public boolean process(final String qName, VirtualFile file) {
                    return !namespaceQName.equals(qName);
                  }
                })) {
              return true;
            }
          }
        }
        return false;
      default: return true;
    }
  }

  @NotNull
    public static String[] calculateContextNames(PsiElement context) {
    if (context == null) return ArrayUtil.EMPTY_STRING_ARRAY;
    final List<String> contextNames = new ArrayList<String>();

    while (context != null) {
      final String contextName = new ContextResolver(context).getQualifierAsString();
      if (contextName == null) break;
      contextNames.add(contextName);
      context = PsiTreeUtil.getParentOfType(context, JSFunction.class);
    }

    return ArrayUtil.toStringArray(contextNames);
  }

  /**
   * Checks a private indexed symbol against the protected rules from the context. If it passes,
   * the symbol is reported as protected; every other case is reported as public.
   */
  public static JSAttributeList.AccessType getEscalatedJSDocVisibility(final JSNamedElementProxy resolveResult, final PsiElement context) {
    final JSAttributeList.AccessType accessType = resolveResult.getIndexItem().getAccessType();
    final PsiElement element = resolveResult.getElement();
    // Both the element and the context must be present to count as the same file. Equivalence of
    // the containing files is what counts.
    final boolean fromTheSameFile = element != null && context != null && element.getContainingFile().isEquivalentTo(context.getContainingFile());

    if (accessType == JSAttributeList.AccessType.PRIVATE && context != null &&
        isAccessible(resolveResult.getIndexItem().getNamespace(), element, JSAttributeList.AccessType.PROTECTED,
                     JSVisibilityUtil.calculateContextNames(context), null,
                     context, fromTheSameFile)
      ) {
      return JSAttributeList.AccessType.PROTECTED;
    }

    return JSAttributeList.AccessType.PUBLIC;
  }

  /** True for a name that follows the JavaScript convention for private members: a leading underscore. */
  public static boolean seemsToBePrivateSymbol(@Nullable String name) {
    return name != null && name.startsWith("_");
  }
}
