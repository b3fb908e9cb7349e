// Stand-in for the host configuration: the application version and build, from the system properties "application.version" and "application.build".
package jetbrains.youtrack.config

class CentralManager(val appicationVersion: String, val appicationBuild: String)

val centralManager = CentralManager(System.getProperty("application.version", ""), System.getProperty("application.build", ""))
