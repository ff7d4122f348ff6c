// Stand-in for the IntelliJ Platform: Sdk (a JDK by its home folder)
package com.intellij.openapi.projectRoots

open class Sdk(val name: String, val homePath: String?) {

  companion object {
    /** The JDK this JVM runs on. */
    @JvmStatic val current: Sdk = Sdk(System.getProperty("java.specification.version"), System.getProperty("java.home"))
  }
}
