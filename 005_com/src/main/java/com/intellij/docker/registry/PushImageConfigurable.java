package com.intellij.docker.registry;

import com.intellij.openapi.ui.ComboBox;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.FormBuilder;

import java.util.Set;

/**
 * The push dialog's form: the image's tags are offered, and the one chosen fills in the repository and tag (split at its
 * last colon), which the user may change; {@link #apply()} sets them on the model as the target to push.
 */
public class PushImageConfigurable extends PullImageConfigurable {
  private final ComboBox<String> myImageTagComboBox;

  public PushImageConfigurable(DockerRepositoryModel model, Set<String> imageRepoTags) {
    super(model);
    myImageTagComboBox = new ComboBox<>(ArrayUtil.toStringArray(ContainerUtil.notNullize(imageRepoTags)));
    myImageTagComboBox.addActionListener(e -> selectImageTag());
    selectImageTag();
  }

  private void selectImageTag() {
    String imageTag = (String)myImageTagComboBox.getSelectedItem();
    if (imageTag == null) return;
    int colon = imageTag.lastIndexOf(':');
    myRepositoryField.setText(imageTag.substring(0, colon));
    myTagField.setText(imageTag.substring(colon + 1));
  }

  @Override
  public String getDisplayName() {
    return "Push Image";
  }

  @Override
  protected FormBuilder createForm() {
    return super.createForm().addLabeledComponent("Image tag:", myImageTagComboBox);
  }
}
