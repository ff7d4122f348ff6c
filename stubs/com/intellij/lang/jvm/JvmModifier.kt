// Stand-in for the IntelliJ Platform: JvmModifier
package com.intellij.lang.jvm

enum class JvmModifier { PUBLIC, PROTECTED, PRIVATE, PACKAGE_LOCAL, STATIC, ABSTRACT, FINAL, NATIVE, SYNCHRONIZED, STRICTFP, TRANSIENT, VOLATILE, TRANSITIVE }
