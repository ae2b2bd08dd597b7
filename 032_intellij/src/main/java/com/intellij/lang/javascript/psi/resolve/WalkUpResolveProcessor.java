/*
 * Collects and ranks the declarations that a single JavaScript, TypeScript or ActionScript
 * reference name can resolve to. The constructor looks at the reference's qualifier: this or
 * super, an imported name, an enclosing module or package, or else the Window hierarchy. From that
 * it seeds the inherited type info with namespaces to search, and it sets the global-status hint
 * and whether only complete matches count. Walkers feed candidates through doQualifiedCheck,
 * doUnqualifiedCheck, execute or addLocalResults, and each of these ends in addResult, which tags
 * every result. getTaggedResolveResults sorts the tagged list and keeps only the leading group of
 * equal priority. Two inner type processors evaluate the qualifier's type to widen the searched
 * namespaces.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSNamespaceImpl;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSymbolNamespace;
import com.intellij.lang.javascript.psi.JSSymbolNamespaceImpl;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.lang.typescript.resolve.TypeScriptClassResolver;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.PersistentFSConstants;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.ArrayUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds mutable state for one resolution: the collected matches, the best match level and several
 * strictness flags. Results therefore reflect every candidate fed in since construction.
 */
public class WalkUpResolveProcessor extends BaseJSSymbolProcessor {
  /**
   * The name being resolved. getRequiredName returns it, and execute compares it case-sensitively
   * against named elements.
   */
  protected String myName;

  @Override
  protected boolean isStrictTypingPossible(PsiElement source, JSType type) {
    // Types from plain JS sources pass only when explicitly declared, while types from any other
    // source language pass this first test; both kinds must still pass the base check.
    // JSResolveTypeProcessor uses a true result to switch to complete-only matching.
    return (type.getSource().getLanguage() != JSTypeSource.SourceLanguage.JS || type.getSource().isExplicitlyDeclared()) &&
           super.isStrictTypingPossible(source, type);
  }

  /**
   * Labels attached to each result. Sorting does not use the enum order; compareTo and
   * comparePriorityTo test each tag explicitly.
   */
  public enum ResolveResultTag {
    CURRENT_FILE,
    PARTIAL,
    MINOR_IMPORTANCE, DEFINITION, RECORD_TYPE_PROPERTY, CONTEXT_MATCHES
  }

  /**
   * Null until the first addResult. It is reset to null when a strictly better complete match
   * level appears, or when the top result is partial and partial results are not allowed. After
   * getTaggedResolveResults it holds the trimmed sublist.
   */
  private List<TaggedResolveResult> matchData;

  /**
   * Pairs a result with its tags; the natural order puts preferred results first.
   */
  public static class TaggedResolveResult implements Comparable<TaggedResolveResult> {
    @NotNull
    private final ResolveResult myResult;
    @NotNull
    private final EnumSet<ResolveResultTag> myTags;

    TaggedResolveResult(@NotNull ResolveResult result, @NotNull EnumSet<ResolveResultTag> tags) {
      myResult = result;
      myTags = tags;
    }

    @Override
    public int compareTo(@NotNull TaggedResolveResult other) {
      // Priority decides first. CURRENT_FILE only breaks ties, so it orders results inside the
      // group that getTaggedResolveResults keeps but never removes any. Example: two valid
      // complete results, one tagged CURRENT_FILE, compare at priority 0, and that one sorts
      // first.
      final int priorityTo = comparePriorityTo(other);
      if (priorityTo != 0) return priorityTo;

      if (myTags.contains(ResolveResultTag.CURRENT_FILE) && !other.myTags.contains(ResolveResultTag.CURRENT_FILE))
        return -1;
      if (!myTags.contains(ResolveResultTag.CURRENT_FILE) && other.myTags.contains(ResolveResultTag.CURRENT_FILE))
        return 1;
      return 0;
    }

    /**
     * A negative value means this result ranks higher. The criteria are checked in order, and the
     * first difference wins: valid beats invalid; for PARTIAL, DEFINITION, MINOR_IMPORTANCE and
     * RECORD_TYPE_PROPERTY, lacking the tag beats having it; for CONTEXT_MATCHES, having the tag
     * beats lacking it. Example: a valid partial result against an invalid complete one returns
     * -1, because validity is tested before PARTIAL.
     */
    int comparePriorityTo(@NotNull TaggedResolveResult other) {
      if (myResult.isValidResult() && !other.myResult.isValidResult()) return -1;
      if (!myResult.isValidResult() && other.myResult.isValidResult()) return 1;
      if (myTags.contains(ResolveResultTag.PARTIAL) && !other.myTags.contains(ResolveResultTag.PARTIAL)) return 1;
      if (!myTags.contains(ResolveResultTag.PARTIAL) && other.myTags.contains(ResolveResultTag.PARTIAL)) return -1;
      if (myTags.contains(ResolveResultTag.DEFINITION) && !other.myTags.contains(ResolveResultTag.DEFINITION)) return 1;
      if (!myTags.contains(ResolveResultTag.DEFINITION) && other.myTags.contains(ResolveResultTag.DEFINITION)) return -1;
      if (myTags.contains(ResolveResultTag.MINOR_IMPORTANCE) && !other.myTags.contains(ResolveResultTag.MINOR_IMPORTANCE)) return 1;
      if (!myTags.contains(ResolveResultTag.MINOR_IMPORTANCE) && other.myTags.contains(ResolveResultTag.MINOR_IMPORTANCE))
        return -1;
      if (myTags.contains(ResolveResultTag.RECORD_TYPE_PROPERTY) && !other.myTags.contains(ResolveResultTag.RECORD_TYPE_PROPERTY))
        return 1;
      if (!myTags.contains(ResolveResultTag.RECORD_TYPE_PROPERTY) && other.myTags.contains(ResolveResultTag.RECORD_TYPE_PROPERTY))
        return -1;
      if (myTags.contains(ResolveResultTag.CONTEXT_MATCHES) && !other.myTags.contains(ResolveResultTag.CONTEXT_MATCHES))
        return -1;
      if (!myTags.contains(ResolveResultTag.CONTEXT_MATCHES) && other.myTags.contains(ResolveResultTag.CONTEXT_MATCHES))
        return 1;
      return 0;
    }

    public boolean hasTag(ResolveResultTag tag) {
      return myTags.contains(tag);
    }
  }

  /**
   * Lowest complete match level seen so far, where smaller is better; -1 means no complete match
   * has been recorded yet.
   */
  private int myBestMatchedLevel = -1;

  /**
   * Set only through allowPartialResults. When it is false, getTaggedResolveResults returns
   * nothing if the best result is partial.
   */
  protected boolean myAllowPartialResults = false;
  // valid partial match could make all other ignored, e.g. property which came from proxy
  private boolean myCanHaveValidPartialMatches = true;
  /**
   * JSResolveTypeProcessor ORs this in for every qualifier type it processes, so once any type
   * allows new properties the flag stays true.
   */
  protected boolean myNewPropertiesDefinitionAllowed;

  public WalkUpResolveProcessor(final String name, final PsiFile targetFile, PsiElement context) {
    // Convenience form with no context ids and strict matching.
    this(name, null, targetFile, context, MatchMode.Strict);
  }

  public WalkUpResolveProcessor(final String name,
                                  String[] contextIds,
                                  final PsiFile targetFile,
                                  PsiElement context,
                                  final MatchMode matchMode) {
    // The base constructor runs first, so the fields it initialises, such as myContextNames,
    // myTypeInfo, myGlobalStatusHint and the language flags, are available below.
    super(targetFile, context, contextIds, matchMode);
    // Replaces the argument with the context names held by the base class, so every later use of
    // contextIds in this constructor sees that value.
    contextIds = myContextNames;
    myName = name;

    if (context instanceof JSReferenceExpression) {
      final JSReferenceExpression refExpr = (JSReferenceExpression)context;
      final JSExpression originalQualifier = refExpr.getQualifier();
      // originalQualifier is the qualifier as written. qualifier is the one JSResolveUtil derives,
      // and it can be non-null even when nothing is written, which is the case the assert further
      // down covers.
      final JSExpression qualifier = JSResolveUtil.getRealRefExprQualifier(refExpr);

      // Used only for the ActionScript package scope when the reference is unqualified.
      JSClass jsClass = PsiTreeUtil.getParentOfType(context, JSClass.class);
      JSElement container = PsiTreeUtil.getParentOfType(context, JSEmbeddedContent.class, JSFile.class);
      // Relaxes GLOBAL to UNKNOWN when the enclosing script content sits in an injected file (one
      // with a context) or inside an XML attribute value.
      if (container != null &&
          (container.getContainingFile().getContext() != null || container.getContext() instanceof XmlAttributeValue) &&
          myGlobalStatusHint == GlobalStatusHint.GLOBAL) {
        // we in html, and there can be definitions in <script src=""> which is different file so they are not global but we still want to see them
        myGlobalStatusHint = GlobalStatusHint.UNKNOWN;
      }

      // Becomes false when this refers to a dynamic class or when the reference is an attribute
      // reference. Later it decides whether complete-only matching is forced and whether partial
      // matches may be valid.
      boolean haveNotEncounteredDynamics = true;
      if (qualifier != null && originalQualifier != null) {
        if (qualifier instanceof JSThisExpression || qualifier instanceof JSSuperExpression) {
          boolean relaxGlobalStatusHint = true;

          if (qualifier instanceof JSThisExpression) {
            // The type of the enclosing this context. Its source tells whether the type was
            // explicitly declared.
            final JSType contextQualifierType = JSContextResolver.resolveContext(qualifier).getType();
            final JSTypeSource typeSource = contextQualifierType != null ? contextQualifierType.getSource() : null;
            boolean explicitlyDeclared = typeSource != null && typeSource.isExplicitlyDeclared();
            // An explicitly declared this type forces complete-only matches and leaves the global
            // hint as it is.
            if (explicitlyDeclared) setAddOnlyCompleteMatches(true);
            relaxGlobalStatusHint = !explicitlyDeclared;
            String contextQualifierText =
              (contextQualifierType != null) ? JSTypeUtils.getQualifiedNameMatchingType(contextQualifierType, true) : null;

            // ActionScript looks the class up through its namespace; any other language uses the
            // TypeScript class resolver within the context's resolve scope. A null type name skips
            // the lookup.
            @Nullable PsiElement clazz = contextQualifierText == null? null :
              (ecmal4)? JSClassResolver.findClassFromNamespace(contextQualifierText, context) :
                        TypeScriptClassResolver.getInstance().findAnyClassByQName(contextQualifierText, JSResolveUtil.getResolveScope(context));

            // For a real class, a DYNAMIC modifier marks dynamics, and the class name is indexed
            // either way.
            if (clazz instanceof JSClass) {
              JSAttributeList attrList;
              if ((attrList = ((JSClass)clazz).getAttributeList()) != null) {
                final boolean clazzIsDynamic =
                  attrList.hasModifier(JSAttributeList.ModifierType.DYNAMIC);
                if (clazzIsDynamic) haveNotEncounteredDynamics = false;
              }

              // add to index
              buildIndexListFromQNameAndCorrectQName(contextQualifierText);
            } else if (contextQualifierText != null)  {
              // Named types that are not classes keep their static or instance side; other types
              // use UNKNOWN.
              final JSContext jsContext = (contextQualifierType instanceof JSNamedType) ? ((JSNamedType)contextQualifierType).isStaticOrInstance() : JSContext.UNKNOWN;
              buildIndexListFromQNameAndCorrectQName(contextQualifierText, true, jsContext);
            }
          }

          // Applies to super, and to this when its type was not explicitly declared.
          if (myGlobalStatusHint == GlobalStatusHint.NONGLOBAL && relaxGlobalStatusHint) {
            // qualifier can be resolved to global object eg Window.globalProp and it has quite different behaviour
            myGlobalStatusHint = GlobalStatusHint.UNKNOWN;
          }
        }

        // The qualifier's type is evaluated for any non-ActionScript code, and in ActionScript for
        // any qualifier other than this or super. So for a plain JS this, both the block above and
        // this evaluation run.
        if (!(qualifier instanceof JSThisExpression) && !(qualifier instanceof JSSuperExpression) || !ecmal4) {
          JSTypeEvaluator.evaluateTypes(
            qualifier,
            myTargetFile,
            ecmal4 ? new ActionScriptResolveTypeProcessor() : new JSResolveTypeProcessor(qualifier)
          );
        }
      }
      else {
        // Reached when no qualifier was derived, or when a qualifier was derived without one being
        // written.
        if (myGlobalStatusHint == GlobalStatusHint.NONGLOBAL) {
          // e.g. you define something in anonymous function closure and referenced it you definitely can't be global
          // so we relax this and will return it when no global properties match

          // if also nothing non-global matched this is not called since this element is evaluated only if other results don't exist
          myGlobalStatusHint = GlobalStatusHint.UNKNOWN;
        }

        if (qualifier == null) {
          // An unqualified name is first looked up through imports. When found, the namespace of
          // the qualifier derived from the import is indexed, using an empty string when it has no
          // qualified name.
          final JSImportedElementResolveResult importedResult = JSImportHandlingUtil.resolveTypeNameUsingImports(refExpr);

          if (importedResult != null) {
            JSQualifiedName qName =
              JSResolveUtil.buildNamespaceForQualifier(JSResolveUtil.getRealRefExprQualifierFromResult(refExpr, importedResult))
                .getQualifiedName();
            buildIndexListFromQNameAndCorrectQName(
              qName != null ? qName.getQualifiedName() : ""
            );
          }
          else {
            // Without an import: TypeScript adds every enclosing module scope, ActionScript adds
            // the package scope, and plain JS gathers the object literals of the Window hierarchy.
            if (typescript) {
              final TypeScriptModule module = PsiTreeUtil.getParentOfType(refExpr, TypeScriptModule.class);
              if (module != null) {
                addAllParentScopes(module.getQualifiedName());
              }
            }
            else if (ecmal4) {
              addPackageScope(jsClass, refExpr);
            }
            else {
              /*
               * For non-TypeScript this becomes last option.
               */
              HierarchyProcessor windowHierarchyBuilder = new HierarchyProcessor() {
                @Override
                public boolean processNamespace(String qName, VirtualFile file) {
                  return true;
                }

                @Override
                public boolean processClass(JSClass aClass) {
                  // should not get classes here!
                  return true;
                }

                @Override
                public boolean processObjectLiteral(JSObjectLiteralExpression objectLiteral) {
                  myTypeInfo.addBaseObjectLiteral(objectLiteral);
                  return true;
                }
              };
              doIterateHierarchy("Window", windowHierarchyBuilder);
            }
          }
        }
        else {
          // Holds because this branch runs only when a qualifier was derived without one being
          // written.
          assert originalQualifier == null;

          // Attribute references are treated like dynamic access.
          if (refExpr.isAttributeReference()) {
            haveNotEncounteredDynamics = false;
          }

          // contextIds here is the base-class value taken above.
          myTypeInfo.addType(contextIds);
        }
      }
      if (!myTypeInfo.isEmpty()) {
        // Unless strictness was already set explicitly, dynamics decide it. Since && binds tighter
        // than ||, valid partial matches are allowed for plain JS when the hint is not GLOBAL, or
        // whenever a dynamic was met. Example: ActionScript with no dynamic class gives false.
        if (!myAddOnlyCompleteMatchesSet) {
          // we are not forced to use strict types matching
          myAddOnlyCompleteMatches = haveNotEncounteredDynamics;
          myCanHaveValidPartialMatches = !ecmal4 && !typescript && myGlobalStatusHint != GlobalStatusHint.GLOBAL || !haveNotEncounteredDynamics;
        }
      }
      else {
        // No type was collected, so the context ids are used as a fallback type.
        if (contextIds != null) {
          myTypeInfo.addType(contextIds, false, JSContext.UNKNOWN, false);

          if ((ecmal4 || typescript) && matchMode == MatchMode.Strict) {
            // we could not collect any type;
            // probably we cannot resolve it because of incomplete code which will not
            // allow to index that code
            myAddOnlyCompleteMatches = true;
            myCanHaveValidPartialMatches = false;
          }
        }
      }
    }
    else if (contextIds != null) {
      final String qName = buildQualifiedNameFromContextIds(contextIds);
      addTypeHierarchy(qName, JSContext.UNKNOWN, false);
    }

    // An explicit namespace also brings the base Object type into the search.
    if (myTypeInfo.hasExplicitNamespace()) {
      myTypeInfo.addBaseObjectType();
    }

    // Runs last, after the type info and flags above are fully set.
    initCheckFileLevelAccess();
  }

  /** Adds the type hierarchy of the namespace: its qualified name in its static or instance context. */
  public void addTypeHierarchy(@NotNull com.intellij.lang.javascript.psi.JSNamespace namespace) {
    final com.intellij.lang.javascript.psi.JSQualifiedName qualifiedName = namespace.getQualifiedName();
    // A namespace without a qualified name adds nothing.
    if (qualifiedName == null) return;
    addTypeHierarchy(qualifiedName.getQualifiedName(), namespace.getJSContext(), namespace.isExplicitlyDeclared());
  }

  /**
   * Registers typeString as a directly searched namespace, then walks its hierarchy. Ancestors
   * from serialized namespaces and from classes are added as indirect namespaces, and object
   * literals are kept as base literals.
   */
  protected void addTypeHierarchy(@NotNull final String typeString, @NotNull final JSContext staticOrInstance, final boolean isExplicitlyDeclared) {
    final HierarchyProcessor typeHierarchyBuilder = new HierarchyProcessor() {
      @Override
      public boolean processNamespace(String serializedType, final VirtualFile file) {
        // Parsed with an empty type source. Text that does not parse, or that has no matching
        // namespace, is skipped.
        final JSType type = JSTypeUtils.createType(serializedType, JSTypeSource.EMPTY);

        if (type != null) {
          @Nullable JSNamespace namespace = JSTypeUtils.getNamespaceMatchingType(type, false, isExplicitlyDeclared);
          if (namespace != null) addNamespace(namespace, false);
        }

        return true;
      }

      @Override
      public boolean processClass(JSClass clazz) {
        final String name = clazz.getQualifiedName();
        // Classes without a qualified name are skipped.
        if (name != null)  addNamespace(name, false, staticOrInstance, isExplicitlyDeclared);

        return true;
      }

      @Override
      public boolean processObjectLiteral(JSObjectLiteralExpression objectLiteral) {
        myTypeInfo.addBaseObjectLiteral(objectLiteral);
        return true;
      }
    };

    // The returned name, possibly corrected, is where the hierarchy walk starts.
    String typeString1 = addNamespace(typeString, true, staticOrInstance, isExplicitlyDeclared);

    if (staticOrInstance == JSContext.STATIC) {
      // For the static side, the walk starts from the name with the static suffix appended.
      typeString1 = JSNamedType.appendStaticSuffix(typeString1);
    }

    // Exposed to the base class only for the length of the walk and cleared right after it.
    myIteratedTypeName = typeString1;
    doIterateHierarchy(typeString1, typeHierarchyBuilder);
    myIteratedTypeName = null;
  }

  protected void doUnqualifiedCheck(@NotNull final PsiElement element) {
    // Unqualified candidates always become partial results with no problem key of their own.
    addPartialResult(element, null);
  }

  protected void doQualifiedCheck(@NotNull final JSPsiElementBase element) {
    // An element that fails isAcceptable is still recorded as a complete result carrying that
    // problem key, and no further checks run on it.
    final String problem = isAcceptable(element);
    if (problem != null) {
      addCompleteResultWithProblem(element, problem);
      return;
    }
    final JSQualifiedName namespace = element.getNamespace();
    // Filled in by isAcceptableQualifiedItem; it stays -1 when no level applies.
    Ref<Integer> matchLevel = Ref.create(-1);
    BaseJSSymbolProcessor.MatchType matchType = isAcceptableQualifiedItem(element, matchLevel);
    // Tracks the lowest level among complete matches. A strictly lower level throws away every
    // result collected so far. Example: best is 2 and a complete match arrives at level 1, so
    // matchData is cleared and the best becomes 1. If the first match is at level 3 while the best
    // is -1, nothing is cleared and the best becomes 3.
    if (((matchType == BaseJSSymbolProcessor.MatchType.COMPLETE_WITH_CONTEXT) || (matchType == MatchType.COMPLETE)) &&
        0 <= matchLevel.get()) {
      if (matchLevel.get() < myBestMatchedLevel) {
        matchData = null;
      }
      if (myBestMatchedLevel == -1 || matchLevel.get() < myBestMatchedLevel) {
        myBestMatchedLevel = matchLevel.get();
      }
    }

    // A property of an object literal already recorded as a base literal is promoted to a context
    // match, whatever match type it had before.
    if (matchType != BaseJSSymbolProcessor.MatchType.COMPLETE_WITH_CONTEXT && element instanceof JSProperty) {
      final PsiElement parent = element.getParent();
      if (parent instanceof JSObjectLiteralExpression &&
          myTypeInfo.myBaseObjectLiterals != null &&
          myTypeInfo.myBaseObjectLiterals.contains(parent)
        ) {
        matchType = BaseJSSymbolProcessor.MatchType.COMPLETE_WITH_CONTEXT;
      }
    }


    if (matchType == MatchType.COMPLETE || matchType == BaseJSSymbolProcessor.MatchType.COMPLETE_WITH_CONTEXT) {
      if (JSPsiImplUtils.isGetProperty(element) && myContext.getParent() instanceof JSDefinitionExpression) {
        matchType = MatchType.NOMATCH; // a getter does not match a reference in a definition context
      }

      // Visibility is checked only for elements that have a namespace and are not package-local.
      final JSAttributeList.AccessType accessType = element.getAccessType();
      if (namespace != null && accessType != JSAttributeList.AccessType.PACKAGE_LOCAL) {
        if (!ecmal4 && !typescript) {
          // For plain JS, JSDoc visibility is checked unless the reference is the element's own.
          // An inaccessible member is recorded as a complete result with the private or protected
          // message key, or with a null key for any other access type.
          if (myContext instanceof JSReferenceExpression &&
              !JSResolveUtil.isSameReference((JSReferenceExpression)myContext, element)
            ) {
            final PsiFile elementFile = element.getContainingFile();
            if (elementFile != null) {
              final PsiFile contextFile = myContext.getContainingFile();
              if (contextFile != null) {
                if (!JSVisibilityUtil.isAccessible(
                  namespace, element, accessType,
                  getContextScopeNames(),
                  myContext,
                  elementFile.isEquivalentTo(contextFile)
                )) {
                  addCompleteResultWithProblem(element, accessType == JSAttributeList.AccessType.PRIVATE ?
                                                        "javascript.jsdoc.private.member.is.not.accessible.message" :
                                                        accessType == JSAttributeList.AccessType.PROTECTED ?
                                                        "javascript.jsdoc.protected.member.is.not.accessible.message" :
                                                        null);
                  return;
                }
              }
            }
          }
        }
        else if (typescript && accessType == JSAttributeList.AccessType.PRIVATE) {
          // TypeScript private members that have a namespace are dropped entirely.
          return;
        }
      } else if (typescript && !(element instanceof JSClass) && // for classes private does not matter here since you can refer to them only using "typeof"
        myContext instanceof JSReferenceExpression && JSResolveUtil.isExprInStrictTypeContext((JSReferenceExpression)myContext)) {
        // types: members do not have explicit visibility, but they are private at least to current file
          return;
      }
    }

    if (matchType == MatchType.PARTIAL) {
      // A partial match is dropped in three cases: a GLOBAL hint with a class member or property;
      // a NONGLOBAL hint with an explicitly namespaced variable or function declaration in the
      // global namespace; and an INSIDE_MODULE hint with a direct child of a TypeScript module.
      if (myGlobalStatusHint == GlobalStatusHint.GLOBAL &&
          (element.getParent() instanceof JSClass || element instanceof JSProperty) // TS: element declared in other part of module is ruled as partial match
        )
      {
        // global context matches everything if there is something global returned
        return;
      }
      else if ((myGlobalStatusHint == GlobalStatusHint.NONGLOBAL) &&
               (element instanceof JSVariable ||
                (element instanceof JSFunction && !(element instanceof JSFunctionExpression))) &&
               element.isNamespaceExplicitlyDeclared() &&
               isGlobalNS(namespace, true)) {
        return;
      }
      else if (myGlobalStatusHint == GlobalStatusHint.INSIDE_MODULE && element.getParent() instanceof TypeScriptModule) {
        return;
      }

      addPartialResult(element, null);
    }
    else if (matchType == MatchType.COMPLETE_WITH_CONTEXT) {
      // CONTEXT_MATCHES makes this outrank plain complete results of otherwise equal priority.
      addResult(new JSResolveResult(element), EnumSet.of(ResolveResultTag.CONTEXT_MATCHES));
    }
    else if (matchType == MatchType.COMPLETE) {
      addCompleteResult(element);
    }
  }

  private void addCompleteResult(PsiElement element) {
    // A complete result with no problem key.
    final JSResolveResult result = new JSResolveResult(element, null, null);
    addCompleteResult(result);
  }

  private void addCompleteResult(final ResolveResult result) {
    addResult(result, EnumSet.noneOf(ResolveResultTag.class));
  }

  private void addCompleteResultWithProblem(PsiElement element, final String problemKey) {
    final JSResolveResult result = new JSResolveResult(element, null, problemKey);
    addCompleteResult(result);
  }

  private void addPartialResult(final PsiElement element, @Nullable String resolveProblem) {
    // In complete-only mode every partial result carries a problem key; a placeholder key is used
    // when the caller supplies none.
    if (resolveProblem == null && myAddOnlyCompleteMatches) {
      resolveProblem = "*Undefined resolve problem!*";
    }
    final JSResolveResult result = new JSResolveResult(element, null, resolveProblem);
    addResult(result, EnumSet.of(ResolveResultTag.PARTIAL));
  }

  /**
   * Every path that records a result ends here. Note that the passed-in tag set is modified and
   * then kept with the result.
   */
  private void addResult(ResolveResult result, @NotNull EnumSet<ResolveResultTag> tags) {
    final PsiElement element = result.getElement();
    // A definition expression counts as a definition only when it has no function-expression
    // initializer. setSkipDefinitions drops such definitions before anything is recorded.
    boolean isDefinition = (element instanceof JSDefinitionExpression) && !handleDefinitionWithHigherPriority((JSDefinitionExpression)element);
    if (mySkipDefs && isDefinition) return;

    if (matchData == null) matchData = new ArrayList<>(1);

    if (isFromRelevantFileOrDirectory()) {
      tags.add(ResolveResultTag.CURRENT_FILE);
    }

    // Minor importance comes from implicit elements flagged as minor, definition expressions that
    // are not declarations, files over the intellisense size limit, and minified JS files.
    if ((element instanceof JSImplicitElement && ((JSImplicitElement)element).hasMinorImportance()) ||
        (element instanceof JSDefinitionExpression && !((JSDefinitionExpression)element).isDeclaration()) ||
        (element != null && isTooBigForHighlighting(element.getContainingFile().getViewProvider().getVirtualFile())) ||
        (element != null && isFromMinifiedFile(element))) {
      tags.add(ResolveResultTag.MINOR_IMPORTANCE);
    }

    if (isDefinition) {
      tags.add(ResolveResultTag.DEFINITION);
    }

    matchData.add(new TaggedResolveResult(result, tags));
  }

  /**
   * In-memory LightVirtualFiles are never too big; any other file is compared by length against
   * the intellisense size limit.
   */
  public static boolean isTooBigForHighlighting(@NotNull VirtualFile file) {
    return !(file instanceof LightVirtualFile) &&
           file.getLength() > PersistentFSConstants.getMaxIntellisenseFileSize();
  }

  private static boolean isFromMinifiedFile(PsiElement element) {
    final PsiFile file = element.getContainingFile();
    return file instanceof JSFile && ((JSFile)file).isMinified();
  }

  public PsiFile getBaseFile() {
    return myTargetFile;
  }

  /**
   * A definition initialised with a function expression is treated like a declaration: it gets no
   * DEFINITION tag and setSkipDefinitions does not drop it.
   */
  private static boolean handleDefinitionWithHigherPriority(JSDefinitionExpression expr) {
    return expr.tryGetFunctionExpressionInitializer() != null;
  }

  @Override
  public String getRequiredName() {
    return myName;
  }

  /**
   * Does nothing once strictness was set explicitly. Otherwise it lets partial results be returned
   * and marked valid, while complete-only mode gives them a placeholder problem key.
   */
  public void allowPartialResults() {
    if (myAddOnlyCompleteMatchesSet) return;
    myAllowPartialResults = true;
    myCanHaveValidPartialMatches = true;
    setAddOnlyCompleteMatches(true);
  }

  public ResolveResult[] getResults() {
    // Goes through getTaggedResolveResults, so calling it sorts and trims matchData.
    final List<TaggedResolveResult> taggedResolveResults = getTaggedResolveResults();
    return convertResults(taggedResolveResults);
  }

  public static ResolveResult[] convertResults(@NotNull final List<TaggedResolveResult> taggedResolveResults) {
    // Removes the tags but keeps the order. An empty list gives the shared empty array.
    if (taggedResolveResults.isEmpty()) return ResolveResult.EMPTY_ARRAY;

    final int resultCount = taggedResolveResults.size();
    ResolveResult[] result = new ResolveResult[resultCount];
    for(int i = 0; i < resultCount; ++i) {
      result[i] = taggedResolveResults.get(i).myResult;
    }

    return result;
  }

  @NotNull
  public List<TaggedResolveResult> getTaggedResolveResults() {
    // Example: after sorting, the list is valid complete in the current file, valid complete in
    // another file, then valid partial. The first two compare at priority 0, the third compares
    // above 0, so the loop stops and two results remain.
    if (matchData == null) return Collections.emptyList();

    Collections.sort(matchData);
    final TaggedResolveResult topResult = matchData.get(0);

    final boolean topResultIsPartial = topResult.myTags.contains(ResolveResultTag.PARTIAL);

    // A partial top result means no complete match exists, since PARTIAL ranks lower in priority.
    // Unless partial results are allowed, all results are discarded.
    if (!myAllowPartialResults && topResultIsPartial) {
      matchData = null;
      return Collections.emptyList();
    }

    int resultCount = 0;

    for(TaggedResolveResult taggedResolveResult:matchData) {
      ResolveResult resolveResult = taggedResolveResult.myResult;

      if (!topResultIsPartial) {
        final int compare = taggedResolveResult.comparePriorityTo(topResult);
        if (compare != 0) {
          // The sort guarantees that no later entry outranks the top one, so any difference here
          // is positive.
          assert compare > 0;
          break;
        }
      }

      // With a partial top result the loop never stops early. Each JSResolveResult whose problem
      // key is not an insufficient-visibility key is marked valid, provided valid partial matches
      // are allowed.
      if (topResultIsPartial && myCanHaveValidPartialMatches && resolveResult instanceof JSResolveResult &&
          !ArrayUtil.contains(((JSResolveResult)resolveResult).getResolveProblemKey(),JSResolveResult.INSUFFICIENT_VISIBILITY_PROBLEM_KEYS)) {
        ((JSResolveResult)resolveResult).setValid(true);
      }

      ++resultCount;
    }


    // The sorted list is replaced by its leading part, so a later call works on the trimmed list.
    matchData = matchData.subList(0,resultCount); // clean up non valid or less prioritized

    return matchData;
  }

  @Override
  @Nullable
  protected JSSymbolNamespace calculateContextNames(JSElement element) {
    // In TypeScript an enclosing module takes precedence over any written qualifier. Otherwise a
    // reference qualifier gives its name components, this or super gives the qualifier's
    // namespace, and any other context gives null.
    if (element instanceof JSReferenceExpression) {
      List<String> contextNameIds = null;

      if (typescript) {
        // enclosing module is used as qualifier
        final JSQualifiedNamedElement context = PsiTreeUtil.getParentOfType(element, TypeScriptModule.class);
        if (context != null) {
          return new JSSymbolNamespaceImpl(
            JSQualifiedNameImpl.buildProvidedNamespace(context), JSContext.UNKNOWN, true, true
          );
        }
      }

      JSExpression qualifier = JSResolveUtil.getRealRefExprQualifier((JSReferenceExpression)element);
      if (qualifier instanceof JSReferenceExpression) {
        contextNameIds = JSSymbolUtil.buildNameIndexArray(qualifier);
      } else if (qualifier instanceof JSThisExpression || qualifier instanceof JSSuperExpression) {
        return JSResolveUtil.buildNamespaceForQualifier(qualifier);
      }

      if (contextNameIds != null) {
        return new JSSymbolNamespaceImpl(JSQualifiedNameImpl.fromComponents(contextNameIds), JSContext.UNKNOWN, true, true);
      }
    }
    return null;
  }

  public void addLocalResults(@NotNull SinkResolveProcessor<ResolveResultSink> processor) {
    // Valid complete results are added without tags. Invalid JSResolveResults become partial
    // results that keep their problem key, and other invalid results are ignored.
    final ResolveResultSink sink = processor.getResultSink();
    final List<ResolveResult> results = sink.getCompleteResults();
    for (ResolveResult e : results) {
      if (e.isValidResult()) {
        EnumSet<ResolveResultTag> tags = EnumSet.noneOf(ResolveResultTag.class);
        addResult(e, tags);
      }
      else if (e instanceof JSResolveResult){
        addPartialResult(e.getElement(), ((JSResolveResult)e).getResolveProblemKey());
      }
    }

    final ResolveResult candidateResult = sink.getCandidateResult();
    // The sink's candidate is used only when it has no complete results. It is tagged as minor
    // and, when the element carries the record-type-property marker, also as RECORD_TYPE_PROPERTY.
    if (results.isEmpty() && candidateResult != null) {
      EnumSet<ResolveResultTag> tags = EnumSet.of(ResolveResultTag.MINOR_IMPORTANCE);
      final PsiElement element = candidateResult.getElement();
      if (element != null && Boolean.TRUE.equals(element.getUserData(QualifiedItemProcessor.RECORD_TYPE_PROPERTY_KEY))) {
          tags.add(ResolveResultTag.RECORD_TYPE_PROPERTY);
      }
      addResult(candidateResult, tags);
    }
  }

  @Override
  public boolean execute(@NotNull final PsiElement element, @NotNull final ResolveState state) {
    // to collect local results we use temporal processor (PSI processor) which fails to determine
    // variables actually declared in same place because to have got here it already have matched
    if (!(element instanceof JSNamedElement) || Comparing.equal(((JSNamedElement)element).getName(), myName, true)) {
      addCompleteResult(element);
    }
    return true;
  }

  /**
   * When true, addResult drops definition expressions that count as definitions.
   */
  private boolean mySkipDefs;

  public void setSkipDefinitions(boolean b) {
    mySkipDefs = b;
  }

  public boolean isQualifierReferencesModule() {
    // True once evaluating the qualifier reached a file that has no re-exported modules.
    return myQualifierReferencesModule;
  }

  /**
   * Receives each type evaluated for a non-ActionScript qualifier. It turns the type into searched
   * namespaces and adjusts the strictness flags.
   */
  private class JSResolveTypeProcessor extends TypeProcessorBase {
    private final JSExpression myQualifier;

    public JSResolveTypeProcessor(final JSExpression qualifier) {
      myQualifier = qualifier;
    }

    @Override
    public void process(@NotNull final JSType type, @NotNull final JSEvaluateContext context, final PsiElement source) {
      // Each serialized type is handled once per evaluation context.
      if (context.ensureProcessed(type.getTypeText(JSType.TypeTextFormat.SERIALIZED))) return;

      if (!JSTypeUtils.processExpandedType(this, type, context, source)) return;
      if (isStrictTypingPossible(source, type)) setAddOnlyCompleteMatches(true);

      final JSTypeSource typeSource = type.getSource();

      // For a record type whose source element, or the element a JSDoc comment belongs to, has a
      // qualified name, that name is added on its static side. The base Object type is added for
      // every record type.
      if (type instanceof JSRecordType) {
        // we have concrete type
        PsiElement sourceElement = typeSource.getSourceElement();
        if (sourceElement instanceof JSDocComment) sourceElement = JSStubBasedPsiTreeUtil.findAssociatedElement((JSDocComment)sourceElement);

        if (sourceElement instanceof JSQualifiedNamedElement) {
          final JSQualifiedNameImpl qName = JSQualifiedNameImpl.fromQualifiedNamedElement((JSQualifiedNamedElement)sourceElement);

          myTypeInfo.addType(new JSNamespaceImpl(
            qName,JSContext.STATIC, false
          ), true);
        }

        myTypeInfo.addBaseObjectType();
      }

      final String typeString = JSTypeUtils.getQualifiedNameMatchingType(type, true);

      // A type with no matching qualified name stops here, after any record handling above.
      if (typeString == null) return;

      myNewPropertiesDefinitionAllowed |= JSTypeUtils.isNewPropertiesDefinitionAllowed(type);

      // Any types and generic parameters contribute no hierarchy.
      if (type instanceof JSAnyType || type instanceof JSGenericParameterImpl) return;

      if (!typescript && "Window".equals(typeString)) {
        if (myGlobalStatusHint == GlobalStatusHint.NONGLOBAL) {
          // qualifier can be resolved to global object eg Window.globalProp and it has quite different behaviour
          // so we change it to unknown
          myGlobalStatusHint = GlobalStatusHint.UNKNOWN;
        }
      }

      // Types from TypeScript sources force complete-only matching when explicitly declared and
      // allow partial results when inferred.
      if (typeSource.getLanguage() == JSTypeSource.SourceLanguage.TS) {
        // our TS implementation is not broad enough to cover even jsdoc non strict semantics
        if (typeSource.isExplicitlyDeclared()) {
          setAddOnlyCompleteMatches(true);
        }
        else {
          allowPartialResults();
        }
      }

      JSContext staticOrInstance = (type instanceof JSNamedType) ? ((JSNamedType)type).isStaticOrInstance() : JSContext.UNKNOWN;
      addTypeHierarchy(typeString, staticOrInstance, typeSource.isExplicitlyDeclared());

      // Function types, and the static side of a TypeScript class, also search Function, at most
      // once per evaluation context.
      if (!context.alreadyProcessed("Function") && (JSTypeUtils.hasFunctionType(type) || source instanceof TypeScriptClass && staticOrInstance == JSContext.STATIC)) {
        buildIndexListFromQNameAndCorrectQName("Function");
      }
    }

    @Override
    public void processResolvedElement(@NotNull PsiElement element,@NotNull JSEvaluationResultContext evaluateContext) {
      super.processResolvedElement(element, evaluateContext);
      // A qualifier resolving to a file without re-exported modules marks a module reference,
      // turns off file-level access checks and forces complete-only matching.
      if (element instanceof PsiFile && !CommonJSUtil.hasReexportedModules((PsiFile)element)) {
        myQualifierReferencesModule = true;
        myCheckFileLevelAccess = false;
        setAddOnlyCompleteMatches(true);
      }
    }

    @Override
    public void setUnknownElement(@NotNull final PsiElement element) {

    }

    @Override
    public PsiElement getTarget() {
      // Evaluation is anchored to the qualifier given at construction.
      return myQualifier;
    }
  }

  private boolean myQualifierReferencesModule;
  /**
   * Handles ActionScript qualifier types: it indexes each type name unless the type derives from a
   * proxy type.
   */
  private class ActionScriptResolveTypeProcessor extends TypeProcessorBase {
    @Override
    public void process(@NotNull final JSType type, @NotNull final JSEvaluateContext context, PsiElement source) {
      final String typeString = type.getTypeText();

      // Each type text is handled once per evaluation context, and the any type is ignored.
      if (context.ensureProcessed(typeString)) return;
      if (type instanceof JSAnyType) return;

      final Ref<Boolean> proxyDescendant = new Ref<>();

      // The walk stops as soon as the Proxy namespace or the flash.utils.Proxy class appears;
      // object literals are passed over.
      doIterateHierarchy(typeString, new HierarchyProcessor() {
        @Override
        public boolean processNamespace(final String qName, final VirtualFile file) {
          if ("Proxy".equals(qName)) {
            proxyDescendant.set(true);
            return false;
          }
          return true;
        }

        @Override
        public boolean processClass(final JSClass aClass) {
          final String qName = aClass.getQualifiedName();
          if ("flash.utils.Proxy".equals(qName)) {
            proxyDescendant.set(true);
            return false;
          }
          return true;
        }

        @Override
        public boolean processObjectLiteral(final JSObjectLiteralExpression objectLiteral) {
          return true;
        }
      });

      // The Ref stays empty unless a callback saw a proxy type, so a null value means no proxy
      // ancestor.
      if (proxyDescendant.get() != null)
        return; // we cannot in runtime validate codes for proxy derived classes

      buildIndexListFromQNameAndCorrectQName(typeString);
    }

    @Override
    public void setUnknownElement(@NotNull final PsiElement element) {

    }

    @Override
    public PsiElement getTarget() {
      // No target element is supplied for ActionScript evaluation.
      return null;
    }
  }
}
