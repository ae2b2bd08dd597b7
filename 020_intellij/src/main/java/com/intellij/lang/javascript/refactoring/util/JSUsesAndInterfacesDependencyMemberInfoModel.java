/*
 * Builds the member-info model for JS refactorings by delegating every query to an AND combination
 * of a uses-dependency check and an interface-dependency check. The uses check is softened: when
 * it flags a function, the flag is dropped if the supplied verifier reports that the checked
 * interfaces contain that function. setSuperClass reaches into the first combined model to change
 * its superclass after construction.
 */
package com.intellij.lang.javascript.refactoring.util;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.refactoring.classMembers.ANDCombinedMemberInfoModel;
import com.intellij.refactoring.classMembers.DelegatingMemberInfoModel;

import org.jetbrains.annotations.NotNull;

public class JSUsesAndInterfacesDependencyMemberInfoModel extends DelegatingMemberInfoModel<JSAttributeListOwner, JSMemberInfo>{
  /**
   * Reports no function as contained, so with this verifier the uses-check result always passes
   * through unchanged.
   */
  public static final JSInterfaceContainmentVerifier DEFAULT_CONTAINMENT_VERIFIER = new JSInterfaceContainmentVerifier() {
    public boolean checkedInterfacesContain(JSFunction method) {
      return false;
    }
  };
  public JSUsesAndInterfacesDependencyMemberInfoModel(JSClass aClass,
             final JSClass superClass,
             boolean recursive, @NotNull final JSInterfaceContainmentVerifier interfaceContainmentVerifier) {
    super(new ANDCombinedMemberInfoModel(
      new JSUsesDependencyMemberInfoModel(aClass, superClass, recursive) {
        @Override
        public int checkForProblems(@NotNull final JSMemberInfo memberInfo) {
          final int problem = super.checkForProblems(memberInfo);
          // Zero means no problem, so the verifier is consulted only for members the base check
          // already flagged.
          if (problem == 0) return 0;

          // Only functions can be cleared by the verifier; any other flagged member keeps its
          // problem value.
          final JSElement node = (JSElement)memberInfo.getMember();
          if (node instanceof JSFunction) {
            if (interfaceContainmentVerifier.checkedInterfacesContain((JSFunction)node)) return 0;
          }
          return problem;
        }

      },
      new JSInterfaceDependencyMemberInfoModel(aClass)
    ));
  }

  /**
   * The casts depend on the constructor's layout: the delegating target must be the
   * ANDCombinedMemberInfoModel and its first model the uses-dependency one, so reordering the
   * constructor arguments breaks this method.
   */
  public void setSuperClass(JSClass superClass){
    ((JSUsesDependencyMemberInfoModel)((ANDCombinedMemberInfoModel)getDelegatingTarget()).getModel1()).setSuperClass(superClass);
  }
}
