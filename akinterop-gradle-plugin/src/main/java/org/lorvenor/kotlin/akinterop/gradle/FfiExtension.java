package org.lorvenor.kotlin.akinterop.gradle;

import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.provider.Property;

/**
 * Holds the user settings read by the convention plugin. Each version property defaults to the
 * plugin's implementation version. A directory left unset disables both its copy task and the
 * finalizer that would trigger it.
 */
public abstract class FfiExtension {

  /**
   * Version of org.lorvenor.kotlin:akinterop to apply to ohosArm64MainImplementation.
   */
  public abstract Property<String> getRuntimeVersion();

  /**
   * Version of org.lorvenor.kotlin:interop-annotation to apply to ohosArm64MainImplementation.
   * Defaults to the plugin's implementation version.
   */
  public abstract Property<String> getAnnotationVersion();

  /**
   * Version of org.lorvenor.kotlin:interop-ksp to apply to kspOhosArm64.
   * Defaults to the plugin's implementation version.
   */
  public abstract Property<String> getKspVersion();

  /**
   * Target base directory for ffi_export.d.ts.
   * If unset, d.ts copy is skipped.
   */
  public abstract DirectoryProperty getDtsOutputDir();

  /**
   * Target base directory for *.ets shims.
   * If unset, ets copy is skipped.
   */
  public abstract DirectoryProperty getEtsOutputDir();

  /**
   * Target directory for debug shared library (*.so).
   * If unset, debug .so copy is skipped.
   */
  public abstract DirectoryProperty getDebugSoOutputDir();

  /**
   * Target directory for release shared library (*.so).
   * If unset, release .so copy is skipped.
   */
  public abstract DirectoryProperty getReleaseSoOutputDir();
}
