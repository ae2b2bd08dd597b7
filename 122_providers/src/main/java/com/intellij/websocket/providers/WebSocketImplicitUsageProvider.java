/*
 * Marks elements carrying any of the four javax.websocket lifecycle annotations as implicitly
 * used, read and written, so the IDE does not report them as unused. The check only applies inside
 * a module where WebSocketCommonUtils reports WebSocket support as installed.
 */
package com.intellij.websocket.providers;

import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.codeInsight.daemon.ImplicitUsageProvider;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiModifierListOwner;
import com.intellij.websocket.utils.WebSocketCommonUtils;

import java.util.Arrays;
import java.util.List;

public class WebSocketImplicitUsageProvider implements ImplicitUsageProvider {

  private List<String> ANNOTATIONS = Arrays.asList("javax.websocket.OnMessage", "javax.websocket.OnClose",
                                                   "javax.websocket.OnError", "javax.websocket.OnOpen");

  @Override
  public boolean isImplicitUsage(PsiElement element) {
    if(element instanceof PsiModifierListOwner) {
      Module module = ModuleUtilCore.findModuleForPsiElement(element);
      // An element outside any module gets a null module and yields false before the annotation
      // check runs.
      if (module != null && WebSocketCommonUtils.isWebSocketInstalled(module) && AnnotationUtil.isAnnotated((PsiModifierListOwner)element, ANNOTATIONS, 0)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isImplicitRead(PsiElement element) {
    return isImplicitUsage(element);
  }

  /**
   * Reads and writes reuse the same test, so a matching element counts as both.
   */
  @Override
  public boolean isImplicitWrite(PsiElement element) {
    return isImplicitUsage(element);
  }
}
