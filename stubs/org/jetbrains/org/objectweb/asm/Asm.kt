// Stand-in for the IntelliJ Platform's repackaged ASM: hands on to org.ow2.asm
package org.jetbrains.org.objectweb.asm

typealias ClassReader = org.objectweb.asm.ClassReader
typealias ClassVisitor = org.objectweb.asm.ClassVisitor
typealias ClassWriter = org.objectweb.asm.ClassWriter
typealias MethodVisitor = org.objectweb.asm.MethodVisitor
typealias FieldVisitor = org.objectweb.asm.FieldVisitor
typealias AnnotationVisitor = org.objectweb.asm.AnnotationVisitor
typealias Opcodes = org.objectweb.asm.Opcodes
typealias Type = org.objectweb.asm.Type
typealias Label = org.objectweb.asm.Label
