/*
 * Holds the plugin's icons as public constants, each loaded when the class is initialized by
 * resolving an image resource relative to this class. Other code reads the fields directly, so the
 * first access to any constant triggers loading of all of them.
 */
package icons;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public class DockerIcons {
	/**
	 * IconLoader.getIcon looks the path up through the class given here; the leading slash makes
	 * each path absolute from the classpath root rather than relative to the icons package.
	 */
	private static Icon load(String path) {
		return IconLoader.getIcon(path, DockerIcons.class);
	}

	/**
	 * Each path string must match a file under /icons in the resources exactly, case included, so
	 * renaming an image file needs its string changed here too.
	 */
	public static final Icon ConnecToDockerMachine = load("/icons/ConnecToDockerMachine.png");
	public static final Icon ContainersList_1 = load("/icons/ContainersList_1.png");
	public static final Icon ContainersList_2 = load("/icons/ContainersList_2.png");
	public static final Icon ContainersList_3 = load("/icons/ContainersList_3.png");
	
	/**
	 * Static fields initialize in textual order, but load is a static method callable from any
	 * initializer, so the order of these fields carries no dependency.
	 */
	public static final Icon CreateContainer = load("/icons/CreateContainer.png");
	public static final Icon DeleteImage = load("/icons/DeleteImage.png");
	public static final Icon Docker = load("/icons/Docker.png");
	public static final Icon Docker_toolwin = load("/icons/Docker_toolwin.png");
	public static final Icon DockerComposeFile = load("/icons/DockerComposeFile.png");
	public static final Icon DockerFile_1 = load("/icons/DockerFile_1.png");
	public static final Icon DockerFile_2 = load("/icons/DockerFile_2.png");
	public static final Icon DockerMachine_1 = load("/icons/DockerMachine_1.png");
	public static final Icon DockerMachine_2 = load("/icons/DockerMachine_2.png");

	public static final Icon ImagesList_1 = load("/icons/ImagesList_1.png");
	public static final Icon ImagesList_2 = load("/icons/ImagesList_2.png");
	public static final Icon OfflineDockerMachine_1 = load("/icons/OfflineDockerMachine_1.png");
	public static final Icon OfflineDockerMachine_2 = load("/icons/OfflineDockerMachine_2.png");
	public static final Icon OfflineDockerMachine_3 = load("/icons/OfflineDockerMachine_3.png");
	public static final Icon PullImage = load("/icons/PullImage.png");
	public static final Icon PushImage = load("/icons/PushImage.png");
	public static final Icon RestartContainer_1 = load("/icons/RestartContainer_1.png");
	public static final Icon RestartContainer_2 = load("/icons/RestartContainer_2.png");
	public static final Icon SingleImage = load("/icons/SingleImage.png");
	public static final Icon SingleRunningContainer = load("/icons/SingleRunningContainer.png");
	public static final Icon SingleStoppedContainer = load("/icons/SingleStoppedContainer.png");
	public static final Icon StartContainer_1 = load("/icons/StartContainer_1.png");
	public static final Icon StartContainer_2 = load("/icons/StartContainer_2.png");
	public static final Icon StopContainer_1 = load("/icons/StopContainer_1.png");
	public static final Icon StopContainer_2 = load("/icons/StopContainer_2.png");
	public static final Icon UntaggedImage1 = load("/icons/UntaggedImage1.png");
	public static final Icon UntaggedImage2 = load("/icons/UntaggedImage2.png");
}
