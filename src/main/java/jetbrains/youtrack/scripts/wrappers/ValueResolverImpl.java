/*
 * Converts values between persistence objects and the wrappers that scripts see. wrap turns
 * entities into entity wrappers and iterables into immutable sequence wrappers, and unwrap
 * reverses this, also looking inside a Rhino NativeObject's "_wrapped" slot. Entity wrappers get
 * the factory given at construction, or a fallback that always yields immutable sequences.
 */
package jetbrains.youtrack.scripts.wrappers;

import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.EntityRemovedException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory;
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver;
import jetbrains.youtrack.api.workflow.wrappers.ValueResolver;
import jetbrains.youtrack.api.workflow.wrappers.WorkflowSequence;

import org.jetbrains.annotations.Nullable;
import org.mozilla.javascript.NativeObject;

public class ValueResolverImpl implements ValueResolver {

  protected IterableWrapperFactory iterableWrapperFactory;

  /**
   * Shared fallback factory: whatever entity it is asked about, it returns a read-only
   * ImmutableIterableWrapper over the iterable, using the caller's resolver.
   */
  public static IterableWrapperFactory IMMUTABLE_WRAPPER_FACTORY = new IterableWrapperFactory() {
    public WorkflowSequence getMutableIterableWrapper(Entity self, PropertyValueResolver valueResolver, Iterable iter) {
      return new ImmutableIterableWrapper(valueResolver, iter);
    }
  };

  public ValueResolverImpl(IterableWrapperFactory iterableWrapperFactory) {
    // A null factory selects the immutable fallback, so the field is non-null after construction.
    this.iterableWrapperFactory = iterableWrapperFactory != null ? iterableWrapperFactory : IMMUTABLE_WRAPPER_FACTORY;
  }

  public Object unwrap(Object value) {
    if (value == null) {
      return null;
    } else if (value instanceof PersistentEntityWrapper) {
      return ((PersistentEntityWrapper) value).getEntity();
    } else if (value instanceof ImmutableIterableWrapper) {
      return ((ImmutableIterableWrapper) value).getIterable();
    } else if (value instanceof NativeObject) {
      // A script object that carries a wrapper in its "_wrapped" property is unwrapped one level;
      // any other NativeObject is returned as is.
      final Object wrapped = ((NativeObject) value).get("_wrapped");
      if (wrapped instanceof PersistentEntityWrapper) {
        return ((PersistentEntityWrapper) wrapped).getEntity();
      } else if (wrapped instanceof ImmutableIterableWrapper) {
        return ((ImmutableIterableWrapper) wrapped).getIterable();
      }
    }

    return value;
  }

  public Object wrap(Object value) {
    if (value == null) {
      return null;
    } else if (value instanceof Entity) {
      return wrapEntity((Entity) value);
    } else if (value instanceof Iterable && !(value instanceof ImmutableIterableWrapper)) {
      return wrapImmutableIterable((Iterable) value);
    }

    return value;
  }

  public PersistentEntityWrapper wrapEntity(@Nullable Entity value) {
    if (EntityOperations.equals(value, null)) return null;
    // A removed transient entity gets a RemovedEntityWrapper instead of being reattached.
    if (value instanceof TransientEntity && EntityOperations.isRemoved(value)) {
      return new RemovedEntityWrapper(iterableWrapperFactory, (TransientEntity) value);
    }
    // If reattaching reports the entity removed, the result is null rather than a wrapper.
    try {
      value = TransientStoreUtil.reattach((TransientEntity) value);
    } catch (EntityRemovedException e) {
      return null;
    }
    // Entities of type "Issue" are cast to that type and get an IssueWrapper; every other type
    // gets a plain PersistentEntityWrapper.
    if (isEqual(value.getType(), "Issue")) {
      return new IssueWrapper(iterableWrapperFactory, DnqUtils.cast(value, "Issue"));
    } else {
      return new PersistentEntityWrapper(iterableWrapperFactory, value);
    }
  }

  protected ImmutableIterableWrapper wrapImmutableIterable(Iterable iterable) {
    return new ImmutableIterableWrapper(this, iterable);
  }

  private static boolean isEqual(Object o1, Object o2) {
    return o1 != null ? o1.equals(o2) : o1 == o2;
  }
}
