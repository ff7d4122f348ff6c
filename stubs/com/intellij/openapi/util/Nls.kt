// Stand-in for the IntelliJ Platform: localization marker annotations
package com.intellij.openapi.util

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD,
        AnnotationTarget.LOCAL_VARIABLE, AnnotationTarget.TYPE, AnnotationTarget.PROPERTY_GETTER)
annotation class NlsSafe

object NlsContexts {
  @Retention(AnnotationRetention.BINARY) annotation class ColumnName
}
