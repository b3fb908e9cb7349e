/*
 * Declares the lookups through which scripting asks for the types, classes, primitives and project
 * custom fields it exposes. Most take an access control domain that may be null, and the project
 * loaders take a map of bundles from the caller.
 */
package jetbrains.youtrack.scripts.ydata;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.customfields.accessControl.AccessControlDomain;
import jetbrains.charisma.persistence.customfields.meta.YBundle;
import jetbrains.charisma.persistence.customfields.meta.YClazz;
import jetbrains.charisma.persistence.customfields.meta.YPrimitiveType;
import jetbrains.charisma.persistence.customfields.meta.YProject;
import jetbrains.charisma.persistence.customfields.meta.YType;
import jetbrains.exodus.entitystore.Entity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The types, classes and project fields that scripts see, per access control domain.
 */
public interface ICustomFieldAccessControl {
  /**
   * includePrimitives decides whether primitive types are in the list.
   */
  List<YType> getYTypes(@Nullable AccessControlDomain acd, boolean includePrimitives);

  /**
   * May return null, as getPrimitive may too, so callers must check the result before using it.
   */
  @Nullable
  YClazz getYClazz(@NotNull String name, @Nullable AccessControlDomain acd);

  @Nullable
  YPrimitiveType getPrimitive(@NotNull String name);

  /**
   * project and bundles must not be null; the caller owns the bundles map it passes.
   */
  YProject loadProject(@NotNull Entity project, @NotNull Map<String, YBundle> bundles);

  YProject loadProjectDefaults(@NotNull Map<String, YBundle> bundles);
}
