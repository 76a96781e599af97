package org.lorvenor.kotlin.akinterop.stubs;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * Stand-in for the Kotlin Multiplatform plugin with the ohosArm64 target (id
 * org.jetbrains.kotlin.multiplatform), which can't be had here. It creates only what the ffi
 * convention plugin looks up: the ohosArm64MainImplementation configuration and the two link
 * tasks. The link tasks do no linking; whoever runs them lays the shared library in place.
 */
public class KotlinMultiplatformStubPlugin implements Plugin<Project> {
  @Override
  public void apply(Project project) {
    project.getConfigurations().create("ohosArm64MainImplementation");
    project.getTasks().register("linkDebugSharedOhosArm64");
    project.getTasks().register("linkReleaseSharedOhosArm64");
  }
}
