// Stand-in for the host: which modal dialogs a queued UI task may run under.
package com.intellij.openapi.application;

public class ModalityState {
  private static final ModalityState ANY = new ModalityState();
  public static final ModalityState NON_MODAL = new ModalityState();

  public static ModalityState any() {
    return ANY;
  }

  public static ModalityState defaultModalityState() {
    return NON_MODAL;
  }

  /** The modality of the dialog holding the component (none here). */
  public static ModalityState stateForComponent(java.awt.Component component) {
    return NON_MODAL;
  }

  public static ModalityState current() {
    return NON_MODAL;
  }
}
