/*
 * Fetches the customFieldsAccessControl bean from ServiceLocator on each read and casts it.
 */
package jetbrains.youtrack.scripts.ydata

import jetbrains.springframework.configuration.runtime.ServiceLocator

val customFieldsAccessControl : CustomFieldsAccessControl get() {
  return ServiceLocator.getBean("customFieldsAccessControl") as CustomFieldsAccessControl
}
