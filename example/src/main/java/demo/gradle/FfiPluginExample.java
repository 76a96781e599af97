package demo.gradle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.TaskInternal;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.internal.tasks.TaskExecutionOutcome;
import org.gradle.api.tasks.Copy;
import org.gradle.testfixtures.ProjectBuilder;
import org.lorvenor.kotlin.akinterop.gradle.FfiExtension;

/**
 * Plays the Gradle host's part for the ffi plugin: applies the multiplatform plugin and the ffi
 * plugin by id to a project in a fresh folder, sets the ffi block from the command line, evaluates
 * the project, then runs kspKotlinOhosArm64 and one link task, each followed by the finalizers the
 * plugin wired to it. The files that KSP and the link would write are taken from the input folder.
 *
 * <p>Arguments: INPUT_DIR [runtimeVersion=V] [annotationVersion=V] [kspVersion=V] [dtsOutputDir=D]
 * [etsOutputDir=D] [debugSoOutputDir=D] [releaseSoOutputDir=D] [link=debug|release]
 */
public final class FfiPluginExample {
  public static void main(String[] args) throws IOException {
    File input = new File(args[0]);
    Map<String, String> values = new HashMap<>();
    for (String arg : Arrays.copyOfRange(args, 1, args.length)) {
      values.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
    }
    Project project = ProjectBuilder.builder()
        .withProjectDir(Files.createTempDirectory("ffi-project").toFile()).build();
    project.getPluginManager().apply("org.jetbrains.kotlin.multiplatform");
    project.getPluginManager().apply("org.lorvenor.kotlin.akinterop.ffi");
    FfiExtension ffi = project.getExtensions().getByType(FfiExtension.class);
    if (values.containsKey("runtimeVersion")) ffi.getRuntimeVersion().set(values.get("runtimeVersion"));
    if (values.containsKey("annotationVersion")) ffi.getAnnotationVersion().set(values.get("annotationVersion"));
    if (values.containsKey("kspVersion")) ffi.getKspVersion().set(values.get("kspVersion"));
    if (values.containsKey("dtsOutputDir")) ffi.getDtsOutputDir().set(new File(values.get("dtsOutputDir")).getAbsoluteFile());
    if (values.containsKey("etsOutputDir")) ffi.getEtsOutputDir().set(new File(values.get("etsOutputDir")).getAbsoluteFile());
    if (values.containsKey("debugSoOutputDir")) ffi.getDebugSoOutputDir().set(new File(values.get("debugSoOutputDir")).getAbsoluteFile());
    if (values.containsKey("releaseSoOutputDir")) ffi.getReleaseSoOutputDir().set(new File(values.get("releaseSoOutputDir")).getAbsoluteFile());
    ((ProjectInternal) project).evaluate();

    for (String configuration : new String[] {"ohosArm64MainImplementation", "kspOhosArm64"}) {
      project.getConfigurations().getByName(configuration).getDependencies().forEach(d ->
          System.out.println(configuration + ": " + d.getGroup() + ":" + d.getName() + ":" + d.getVersion()));
    }

    String variant = values.getOrDefault("link", "debug");
    lay(input, project.getLayout().getBuildDirectory().dir("generated/ksp/ohosArm64/ohosArm64Main/resources").get().getAsFile(), ".d.ts", ".ets");
    runWithFinalizers(project.getTasks().getByName("kspKotlinOhosArm64"));
    lay(input, project.getLayout().getBuildDirectory().dir("bin/ohosArm64/" + variant + "Shared").get().getAsFile(), ".so");
    runWithFinalizers(project.getTasks().getByName(
        "link" + Character.toUpperCase(variant.charAt(0)) + variant.substring(1) + "SharedOhosArm64"));
  }

  /** Copies the input files with one of these endings to where the task would write them. */
  private static void lay(File input, File target, String... endings) throws IOException {
    target.mkdirs();
    for (File file : input.listFiles()) {
      for (String ending : endings) {
        if (file.getName().endsWith(ending)) {
          Files.copy(file.toPath(), new File(target, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  private static void runWithFinalizers(Task task) {
    run(task);
    for (Task finalizer : task.getFinalizedBy().getDependencies(task)) {
      run(finalizer);
    }
  }

  /** Runs a task as Gradle would: its onlyIf, then its actions, then records the outcome. */
  private static void run(Task task) {
    TaskInternal t = (TaskInternal) task;
    if (!t.getOnlyIf().isSatisfiedBy(t)) {
      t.getState().setOutcome(TaskExecutionOutcome.SKIPPED);
      System.out.println(task.getName() + ": SKIPPED");
      return;
    }
    for (Action<? super Task> action : task.getActions()) {
      action.execute(task);
    }
    t.getState().setOutcome(TaskExecutionOutcome.EXECUTED);
    if (task instanceof Copy) {
      File into = ((Copy) task).getDestinationDir();
      System.out.println(task.getName() + ": copied " + new TreeSet<>(Arrays.asList(into.list())) + " into " + into);
    } else {
      System.out.println(task.getName() + ": done");
    }
  }
}
