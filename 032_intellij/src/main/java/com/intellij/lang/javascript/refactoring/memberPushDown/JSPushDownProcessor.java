/*
 * Implements push-down for JavaScript classes: selected members of a source class are copied into
 * each of its direct subclasses and then removed from the source. findUsages turns each direct
 * subclass into a usage, and XML-backed subclasses resolve to their JS class, so preprocessUsages
 * and performRefactoring can cast every usage element to JSClass. preprocessUsages checks
 * conflicts and shows them before any edit happens. performRefactoring copies functions and
 * variables into every target, fixing their references, imports and namespaces, and adds
 * pushed-down classes to each target's supers list. It then deletes the originals and runs all
 * postponed formatters once at the end.
 */
package com.intellij.lang.javascript.refactoring.memberPushDown;

import com.intellij.lang.javascript.flex.ImportUtils;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.XmlBackedJSClassFactory;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.refactoring.FormatFixer;
import com.intellij.lang.javascript.refactoring.JSChangeVisibilityUtil;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.lang.javascript.refactoring.util.JSMemberInfo;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlTag;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class JSPushDownProcessor extends BaseRefactoringProcessor {

  private final static Logger LOG = Logger.getInstance(JSPushDownProcessor.class.getName());

  /**
   * Selected members with their per-member flags (isToAbstract, isExtendsNotImplements,
   * getOverrides), which decide how each member is copied and whether it is removed.
   */
  private final JSMemberInfo[] myMemberInfos;
  /**
   * Not final because refreshElements replaces it with the element the base processor hands back.
   */
  private JSClass mySourceClass;
  /**
   * Compared only against 1 and 2 below, to decide which doc comments are copied to targets or
   * deleted from the source.
   */
  private final int myDocCommentPolicy;


  public JSPushDownProcessor(final Project project, final JSMemberInfo[] memberInfos,
                             final JSClass aSourceClass,
                             int docCommentPolicy) {
    super(project);
    myMemberInfos = memberInfos;
    mySourceClass = aSourceClass;
    myDocCommentPolicy = docCommentPolicy;
  }

  @Override
  protected String getCommandName() {
    return JSPushDownHandler.REFACTORING_NAME;
  }

  @Override
  @NotNull
  protected UsageViewDescriptor createUsageViewDescriptor(@NotNull final UsageInfo[] usages) {
    // The descriptor depends only on the source class; the usages array is ignored.
    return new JSPushDownUsageViewDescriptor(mySourceClass);
  }

  @Override
  @NotNull
  protected UsageInfo[] findUsages() {
    // Only direct subclasses become targets, so members are pushed down exactly one level.
    Collection<JSClass> subclasses = JSInheritanceUtil.findDirectSubClasses(mySourceClass, false);
    JSClass[] inheritors = subclasses.toArray(new JSClass[subclasses.size()]);
    UsageInfo[] usages = new UsageInfo[inheritors.length];
    for (int i = 0; i < inheritors.length; i++) {
      // getElement maps an XmlTag to its XML-backed class, so every later cast of
      // usage.getElement() to JSClass holds for XML-defined subclasses too.
      usages[i] = new UsageInfo(inheritors[i]) {
        @Override
        public PsiElement getElement() {
          PsiElement element = super.getElement();
          if (element instanceof XmlTag) {
            element = XmlBackedJSClassFactory.getInstance().getXmlBackedClass((XmlTag)element);
          }
          return element;
        }
      };
    }
    return usages;
  }

  @Override
  protected boolean preprocessUsages(@NotNull final Ref<UsageInfo[]> refUsages) {
    final UsageInfo[] usagesIn = refUsages.get();
    Collection<JSClass> targetClasses = new ArrayList<JSClass>(usagesIn.length);
    for (UsageInfo usage : usagesIn) {
      // Safe to cast because findUsages maps XML tags to classes in getElement.
      targetClasses.add((JSClass)usage.getElement());
    }

    final MultiMap<PsiElement, String> conflicts =
      JSPushDownConflictsUtil.checkConflicts(mySourceClass, myMemberInfos, targetClasses, JSVisibilityUtil.DEFAULT_OPTIONS);

    // The result of showConflicts decides whether the refactoring goes on; a false return stops it
    // before performRefactoring runs.
    return showConflicts(conflicts, usagesIn);
  }

  @Override
  protected void refreshElements(@NotNull PsiElement[] elements) {
    // Expects exactly one element, the source class, and stores it so that later steps work on the
    // current PSI.
    LOG.assertTrue(elements.length == 1 && elements[0] instanceof JSClass, elements);
    mySourceClass = (JSClass)elements[0];
  }

  @Override
  protected void performRefactoring(@NotNull final UsageInfo[] usages) {
    // Reads usages[0], so at least one subclass must exist. Incoming references to static members
    // are qualified using the first target class only; the files this touches are passed to
    // postProcess just once, for that same first target.
    try {

      /**
       * Both qualification and static call and fields fix.
       */
      final JSClass firstTargetClass = (JSClass)usages[0].getElement();

      //noinspection unchecked
      final Collection<PsiFile> filesWithUsages = JSRefactoringUtil.qualifyIncomingReferences(
        JSRefactoringUtil.getUsages(JSMemberInfo.getStatics(myMemberInfos), firstTargetClass));

      final List<FormatFixer> postponedFormatters = new ArrayList<FormatFixer>();
      // Maps each moved member to its isToAbstract flag; the key set doubles as the set of moved
      // members given to fixOutgoingReferences.
      Map<JSAttributeListOwner, Boolean> movedMembers = new HashMap<JSAttributeListOwner, Boolean>(myMemberInfos.length);
      for (final JSMemberInfo info : myMemberInfos) {
        movedMembers.put((JSAttributeListOwner)info.getMember(), info.isToAbstract());
      }
      for (int i = 0; i < usages.length; i++) {
        final UsageInfo usage = usages[i];
        final JSClass targetClass = (JSClass)usage.getElement();
        for (final JSMemberInfo info : myMemberInfos) {
          final JSAttributeListOwner member = (JSAttributeListOwner)info.getMember();
          JSAttributeListOwner newMember;
          // Functions and variables follow the same steps: references are fixed relative to the
          // target while imports and namespaces are collected, then use-namespace directives are
          // added (their formatting postponed) and imports are inserted.
          if (member instanceof JSFunction) {
            Collection<String> importsInTargetFile = new ArrayList<String>();
            Collection<String> namespacesInTargetFile = new ArrayList<String>();
            JSRefactoringUtil.fixOutgoingReferences(member, importsInTargetFile, namespacesInTargetFile,
                                               movedMembers.keySet(), targetClass, true, false);
            postponedFormatters.addAll(JSRefactoringUtil.addUseNamespaceDirectives(targetClass, namespacesInTargetFile));
            ImportUtils.insertImportStatements(targetClass, importsInTargetFile);

            final JSFunction method = (JSFunction)member;
            // An interface method pushed into a concrete class becomes an implementation method,
            // forced public. In every other case the method is copied unchanged and its doc
            // comment is handled by handleDocCommentAndFormat.
            if (mySourceClass.isInterface() && !targetClass.isInterface()) {
              newMember = (JSAttributeListOwner)targetClass.add(JSRefactoringUtil.buildImplementationMethod(method, targetClass));
              if (myDocCommentPolicy == 2 || myDocCommentPolicy == 1) {
                PsiElement docComment = JSRefactoringUtil.findDocComment(method);
                if (docComment != null) {
                  // Inserted before the new member so the copied doc comment stays attached above
                  // it.
                  targetClass.addBefore(docComment.copy(), newMember);
                }
              }
              JSChangeVisibilityUtil.setVisibility(newMember, JSAttributeList.AccessType.PUBLIC);
            } else {
              newMember = (JSAttributeListOwner)JSRefactoringUtil.addMemberToTargetClass(targetClass, method.copy());
              JSRefactoringUtil.handleDocCommentAndFormat(newMember, postponedFormatters);
            }
          } else if (member instanceof JSVariable) {
            Collection<String> importsInTargetFile = new ArrayList<String>();
            Collection<String> namespacesInTargetFile = new ArrayList<String>();
            JSRefactoringUtil.fixOutgoingReferences(member, importsInTargetFile, namespacesInTargetFile,
                                               movedMembers.keySet(), targetClass, true, false);
            postponedFormatters.addAll(JSRefactoringUtil.addUseNamespaceDirectives(targetClass, namespacesInTargetFile));
            ImportUtils.insertImportStatements(targetClass, importsInTargetFile);
            PsiElement varStatementCopy = JSRefactoringUtil.addMemberToTargetClass(targetClass,
                                                                          JSRefactoringUtil.getVarStatementCopy((JSVariable)member));
            JSRefactoringUtil.handleDocCommentAndFormat(varStatementCopy, postponedFormatters);
            // newMember is the JSVariable inside the copied statement, so the final reference fix
            // works on the variable itself.
            newMember = PsiTreeUtil.getChildOfType(varStatementCopy, JSVariable.class);
          } else { // class
            JSClass aClass = (JSClass)member;
            // A class member reaches this branch only when getOverrides is exactly FALSE; the
            // member is added to the supers list and nothing is copied.
            LOG.assertTrue(Boolean.FALSE.equals(info.getOverrides()));
            // the pushed-down class goes into the target's supers list
            JSRefactoringUtil.addToSupersList(targetClass, aClass.getQualifiedName(), true);
            newMember = null;
          }
          // Imports and namespaces collected by this second pass go into throwaway lists and are
          // not inserted.
          if (newMember != null) {
            // after the movement, fully qualified targets should be replaced with short names if possible
            JSRefactoringUtil.fixOutgoingReferences(newMember, new ArrayList<String>(), new ArrayList<String>(), movedMembers.keySet(), targetClass, false, false);
          }
        }
        // The source class and filesWithUsages are passed only when i is 0, so they are processed
        // once rather than once per target; the shared postponedFormatters list keeps growing
        // across targets.
        JSRefactoringUtil.postProcess(i == 0 ? mySourceClass : null, targetClass,
                                 i == 0 ? filesWithUsages : Collections.<PsiFile>emptyList(),
                                 Collections.<PsiElement>emptyList(), Collections.<String>emptyList(), postponedFormatters, false, true);
      }

      // Removal formatters are registered while the moved members are still in the source class,
      // before the deletion loop. For a function kept as abstract, a formatter applies only under
      // policy 1; for any other moved function it always applies.
      JSRefactoringUtil.addRemovalFormatters(mySourceClass, movedMembers.keySet(), new Condition<JSFunction>() {
        @Override
        public boolean value(JSFunction function) {
          Boolean isToAbstract = (Boolean)movedMembers.get(function);
          return isToAbstract ? myDocCommentPolicy == 1 : true;
        }
      }, Conditions.alwaysTrue(), postponedFormatters);

      // Functions kept as abstract stay in the source, losing only their doc comment under policy
      // 1. Other functions and all variables are deleted along with their doc comment. Classes are
      // removed from the extends or implements list, chosen by isExtendsNotImplements.
      for (final JSMemberInfo info : myMemberInfos) {
        final JSAttributeListOwner member = (JSAttributeListOwner)info.getMember();
        PsiElement toDelete = null;
        if (member instanceof JSFunction) {
          if (info.isToAbstract()) {
            if (myDocCommentPolicy == 1) {
              PsiElement docComment = JSRefactoringUtil.findDocComment(member);
              if (docComment != null) {
                JSRefactoringUtil.deleteWithNoPostponedFormatting(docComment);
              }
            }
          } else {
            PsiElement docComment = JSRefactoringUtil.findDocComment(member);
            if (docComment != null) {
              JSRefactoringUtil.deleteWithNoPostponedFormatting(docComment);
            }
            toDelete = member;
          }
        } else if (member instanceof JSVariable) {
          PsiElement docComment = JSRefactoringUtil.findDocComment(member);
          if (docComment != null) {
            JSRefactoringUtil.deleteWithNoPostponedFormatting(docComment);
          }
          toDelete = member;
        } else {
          JSReferenceList refList = info.isExtendsNotImplements() ? mySourceClass.getExtendsList() : mySourceClass.getImplementsList();
          JSRefactoringUtil.removeFromReferenceList(refList, (JSClass)member, postponedFormatters);
        }
        if (toDelete != null) {
          JSRefactoringUtil.deleteWithNoPostponedFormatting(toDelete);
        }
      }
      // Every formatter postponed during copying, directive insertion and removal runs here, once,
      // after all edits.
      JSRefactoringUtil.format(postponedFormatters);
    }
    catch (IncorrectOperationException e) {
      // The exception is logged rather than rethrown, so the method returns normally after a
      // failed step.
      LOG.error(e);
    }
  }
}
