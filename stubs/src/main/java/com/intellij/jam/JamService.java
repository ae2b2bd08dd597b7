// Stand-in for the host: the annotation model engine of a project (it finds no annotated elements).
package com.intellij.jam;

import org.jetbrains.annotations.Nullable;

import com.intellij.psi.PsiMember;

import com.intellij.jam.reflect.JamMemberMeta;
import com.intellij.jam.reflect.JamClassMeta;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.semantic.SemKey;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;

public class JamService {
  public static final SemKey<JamElement> JAM_ELEMENT_KEY = SemKey.createKey("JamElement");
  public static final SemKey<JamMemberMeta> MEMBER_META_KEY = SemKey.createKey("JamMemberMeta");

  public static @NotNull JamService getJamService(@NotNull Project project) {
    return project.getService(JamService.class);
  }

  /**
   * Always empty here, while the host finds classes in scope annotated with anno.
   */
  public @NotNull <T extends JamElement> List<T> getJamClassElements(@NotNull JamClassMeta<T> meta, @NotNull String anno, @NotNull GlobalSearchScope scope) {
    return Collections.emptyList();
  }

  public @Nullable <T extends JamElement, P extends PsiMember> T getJamElement(@NotNull P member, @NotNull JamMemberMeta<? super P, T> meta) {
    return meta.getJamElement(member);
  }

  /**
   * Always empty here, while the host collects the class's annotated members.
   */
  public @NotNull <T> List<T> getAnnotatedMembersList(@NotNull com.intellij.psi.PsiClass psiClass, @NotNull SemKey<T> key, boolean checkClass,
                                                      boolean checkMethods, boolean checkFields, boolean checkDeep) {
    return Collections.emptyList();
  }
}
