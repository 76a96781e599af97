package org.lorvenor.kotlin.akinterop.stubs;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * Stand-in for the KSP Gradle plugin (id com.google.devtools.ksp), which can't be had here. It
 * creates only what the ffi convention plugin looks up: the kspOhosArm64 configuration and the
 * kspKotlinOhosArm64 task. The task runs no processor; whoever runs it lays the processor's output
 * in place.
 */
public class KspStubPlugin implements Plugin<Project> {
  @Override
  public void apply(Project project) {
    project.getConfigurations().create("kspOhosArm64");
    project.getTasks().register("kspKotlinOhosArm64");
  }
}
