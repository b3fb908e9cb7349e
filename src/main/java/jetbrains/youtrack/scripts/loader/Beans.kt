/*
 * Looks up the package.json marshaller bean by name and casts it on every read of the property.
 */
package jetbrains.youtrack.scripts.loader

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.scripts.packageJson.PackageJsonMarshallerImpl

public val packageJsonMarshaller: PackageJsonMarshallerImpl get() = ServiceLocator.getBean("workflowPackageJsonMarshaller") as PackageJsonMarshallerImpl
