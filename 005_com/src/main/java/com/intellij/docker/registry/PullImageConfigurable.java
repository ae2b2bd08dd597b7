package com.intellij.docker.registry;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.util.Comparing;
import com.intellij.util.ui.FormBuilder;

import javax.swing.JComponent;
import javax.swing.JTextField;

/** The pull dialog's form: the repository and tag of the image, which {@link #apply()} sets on the model. */
public class PullImageConfigurable implements Configurable {
  private final DockerRepositoryModel myModel;
  protected final JTextField myRepositoryField = new JTextField();
  protected final JTextField myTagField = new JTextField();

  public PullImageConfigurable(DockerRepositoryModel model) {
    myModel = model;
  }

  @Override
  public String getDisplayName() {
    return "Pull Image";
  }

  @Override
  public JComponent createComponent() {
    return createForm().addLabeledComponent("Repository:", myRepositoryField).addLabeledComponent("Tag:", myTagField).getPanel();
  }

  /** The form with its rows above the repository and the tag (none here). */
  protected FormBuilder createForm() {
    return FormBuilder.createFormBuilder();
  }

  @Override
  public boolean isModified() {
    return !Comparing.equal(myRepositoryField.getText().trim(), myModel.getRepository())
           || !Comparing.equal(myTagField.getText().trim(), myModel.getTag());
  }

  @Override
  public void apply() {
    myModel.setRepository(myRepositoryField.getText().trim());
    myModel.setTag(myTagField.getText().trim());
  }
}
