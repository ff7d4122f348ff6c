// Stand-in for the IntelliJ Platform's repackaged ASM: hands on to org.ow2.asm
package org.jetbrains.org.objectweb.asm

typealias ClassReader = org.objectweb.asm.ClassReader
typealias ClassVisitor = org.objectweb.asm.ClassVisitor
typealias Opcodes = org.objectweb.asm.Opcodes
