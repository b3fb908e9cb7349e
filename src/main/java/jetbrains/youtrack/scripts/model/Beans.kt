/*
 * Looks up the operation mode bean from the service locator by name.
 */
package jetbrains.youtrack.scripts.model

import jetbrains.springframework.configuration.runtime.ServiceLocator

fun getOperationMode(): OperationMode {
    return ServiceLocator.getBean("operationMode") as OperationMode
}
