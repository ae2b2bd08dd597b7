/*
 * Converts a channel name in an annotation attribute to a bean pointer by searching the module's
 * message channels, and maps a pointer back to its element for navigation.
 */
package com.intellij.spring.integration.model.jam.converters;

import com.intellij.jam.JamSimpleReferenceConverter;
import com.intellij.jam.JamStringAttributeElement;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiElement;
import com.intellij.spring.integration.util.SpringIntegrationUtil;
import com.intellij.spring.model.SpringBeanPointer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves a channel attribute of an integration annotation to the message channel bean of that
 * name in the module.
 */
public class MessageChannelReferenceConverter extends JamSimpleReferenceConverter<SpringBeanPointer> {
  @Override
  public SpringBeanPointer fromString(@Nullable String s, JamStringAttributeElement<SpringBeanPointer> context) {
    // Null or blank names resolve to nothing. This check also keeps s non-null for the equals call
    // below.
    if (StringUtil.isEmptyOrSpaces(s)) return null;
    final PsiAnnotationMemberValue element = context.getPsiElement();
    // Without a source element or a module there is no channel set to search, so the result is
    // null.
    final Module module = element == null ? null : ModuleUtilCore.findModuleForPsiElement(element);
    if (module == null) return null;
    // Exact, case-sensitive name match where the first matching channel wins; for example "input"
    // matches a bean named input but not one named Input.
    for (SpringBeanPointer channel : SpringIntegrationUtil.getMessageChannels(module)) {
      if (s.equals(channel.getName())) return channel;
    }
    return null;
  }

  @Override
  public PsiElement getPsiElementFor(@NotNull SpringBeanPointer target) {
    // The navigation target of a resolved channel reference is the bean's own element.
    return target.getPsiElement();
  }
}
