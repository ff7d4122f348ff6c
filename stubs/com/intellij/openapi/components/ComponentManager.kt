// Stand-in for the IntelliJ Platform: ComponentManager and service<T>() (services per application and per project)
package com.intellij.openapi.components

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolder
import java.util.concurrent.ConcurrentHashMap

interface ComponentManager : UserDataHolder, Disposable {
  fun <T> getService(serviceClass: Class<T>): T
  val isDisposed: Boolean
}

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)
inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

/**
 * The services of one application or project: the implementation plugin.xml declares for a service
 * (`applicationService`/`projectService`), else the class itself (light service); one instance each.
 * Persistent components get their saved state on creation and are saved by [saveAll].
 */
class ServiceContainer(private val owner: Disposable, private val project: Project?) {
  private val services = ConcurrentHashMap<Class<*>, Any>()

  fun <T> getService(serviceClass: Class<T>): T {
    services[serviceClass]?.let { return serviceClass.cast(it) }
    synchronized(this) {
      services[serviceClass]?.let { return serviceClass.cast(it) }
      val ep = if (project == null) "com.intellij.applicationService" else "com.intellij.projectService"
      val declared = PluginXml.extensions(ep).firstOrNull {
        it["serviceInterface"] == serviceClass.name || (it["serviceInterface"] == null && it["serviceImplementation"] == serviceClass.name)
      }
      val impl = declared?.get("serviceImplementation")
      val instance: Any = if (impl != null) PluginXml.instantiate(impl, project) else PluginXml.instantiate(serviceClass, project) as Any
      if (instance is PersistentStateComponent<*>) ComponentStore.load(instance, project)
      services[serviceClass] = instance
      if (instance is Disposable) Disposer.register(owner, instance)
      return serviceClass.cast(instance)
    }
  }

  fun saveAll() {
    for (service in services.values) {
      if (service is PersistentStateComponent<*>) {
        try { ComponentStore.save(service, project) }
        catch (e: Exception) { Logger.getInstance(ServiceContainer::class.java).warn("Cannot save ${service.javaClass.name}", e) }
      }
    }
  }
}
