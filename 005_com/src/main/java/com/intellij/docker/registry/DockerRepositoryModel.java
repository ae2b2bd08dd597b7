package com.intellij.docker.registry;

/** The repository and tag of an image to pull or push, as the pull and push dialogs set them. */
public class DockerRepositoryModel {
  private String myRepository;
  private String myTag;

  public String getRepository() {
    return myRepository;
  }

  public void setRepository(String repository) {
    myRepository = repository;
  }

  public String getTag() {
    return myTag;
  }

  public void setTag(String tag) {
    myTag = tag;
  }
}
