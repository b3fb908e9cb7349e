package jetbrains.youtrack.scripts.wrappers;

import jetbrains.charisma.persistence.customfields.meta.YEnumElement;
import jetbrains.charisma.persistence.customfields.meta.YMethod;
import jetbrains.exodus.entitystore.Entity;

/**
 * Calls the Kotlin functions and enum elements that the API metadata describes.
 */
public interface KotlinInvoker {
  Object invoke(YMethod method, Object receiver, Object... params);

  Entity getEnumElement(YEnumElement element);
}
