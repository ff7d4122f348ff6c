// Stand-in for the IntelliJ Platform: localization marker annotations
package com.intellij.openapi.util

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD,
        AnnotationTarget.LOCAL_VARIABLE, AnnotationTarget.TYPE, AnnotationTarget.PROPERTY_GETTER)
annotation class NlsSafe

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD,
        AnnotationTarget.LOCAL_VARIABLE, AnnotationTarget.TYPE, AnnotationTarget.PROPERTY_GETTER)
annotation class NlsActions

object NlsContexts {
  @Retention(AnnotationRetention.BINARY) annotation class ColumnName
  @Retention(AnnotationRetention.BINARY) annotation class DialogTitle
  @Retention(AnnotationRetention.BINARY) annotation class DialogMessage
  @Retention(AnnotationRetention.BINARY) annotation class Label
  @Retention(AnnotationRetention.BINARY) annotation class Tooltip
  @Retention(AnnotationRetention.BINARY) annotation class StatusText
  @Retention(AnnotationRetention.BINARY) annotation class NotificationTitle
  @Retention(AnnotationRetention.BINARY) annotation class NotificationContent
  @Retention(AnnotationRetention.BINARY) annotation class ProgressTitle
  @Retention(AnnotationRetention.BINARY) annotation class ProgressText
  @Retention(AnnotationRetention.BINARY) annotation class TabTitle
  @Retention(AnnotationRetention.BINARY) annotation class ConfigurableName
  @Retention(AnnotationRetention.BINARY) annotation class Checkbox
  @Retention(AnnotationRetention.BINARY) annotation class Button
  @Retention(AnnotationRetention.BINARY) annotation class BorderTitle
  @Retention(AnnotationRetention.BINARY) annotation class ListItem
  @Retention(AnnotationRetention.BINARY) annotation class PopupTitle
  @Retention(AnnotationRetention.BINARY) annotation class HintText
  @Retention(AnnotationRetention.BINARY) annotation class DetailedDescription
}
