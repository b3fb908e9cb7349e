/*
 * Wraps one transient persistent entity so scripts can read and write its fields, see how they
 * changed, check a user's access to them and call methods described by the entity's metadata
 * class. Each field operation looks up a PropertyValueResolver from the "valueResolveUtil" bean by
 * entity type and field name, and throws a localized error when none exists. Instance, constructor
 * and static calls all go through one static invoke. It picks a metadata method, unwraps the
 * arguments with typed resolvers, runs the method through a Kotlin invoker or by reflection,
 * filters deleted or draft issues out of the result and wraps it again. Metadata classes are
 * looked up on each call for the current control domain.
 */
package jetbrains.youtrack.scripts.wrappers;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.customfields.meta.MethodType;
import jetbrains.charisma.persistence.customfields.meta.YCardinality;
import jetbrains.charisma.persistence.customfields.meta.YClazz;
import jetbrains.charisma.persistence.customfields.meta.YEnumElement;
import jetbrains.charisma.persistence.customfields.meta.YField;
import jetbrains.charisma.persistence.customfields.meta.YMember;
import jetbrains.charisma.persistence.customfields.meta.YMethod;
import jetbrains.charisma.persistence.customfields.meta.YMethodParameter;
import jetbrains.charisma.persistence.customfields.meta.YPrimitiveType;
import jetbrains.exodus.database.TransientChangesTracker;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.metadata.ModelMetaData;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.workflow.wrappers.EntityWrapper;
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory;
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver;
import jetbrains.youtrack.api.workflow.wrappers.TypedValueResolver;
import jetbrains.youtrack.core.security.Permissions;
import jetbrains.youtrack.scripts.model.OperationMode;
import jetbrains.youtrack.scripts.ydata.ICustomFieldAccessControl;

import org.apache.commons.lang.ClassUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mozilla.javascript.NativeObject;

/**
 * Implementation of EntityWrapper that can not predict full set of its properties during compilation.
 */
public class PersistentEntityWrapper implements EntityWrapper {
  /**
   * Values returned instead of null when a primitive-typed field is read, keyed by primitive type
   * name: "boolean" gives false and "int" gives 0, and any other primitive name gives null.
   */
  private static Map<String, Object> NULL_VALUES = MapSequence.fromMapAndKeysArray(new HashMap<String, Object>(), "boolean", "int").withValues(false, 0);
  protected IterableWrapperFactory iterableWrapperFactory;

  /**
   * Cast from the Entity passed to the constructor, so a non-transient entity makes construction
   * fail with ClassCastException.
   */
  private TransientEntity entity;

  public PersistentEntityWrapper(IterableWrapperFactory iterableWrapperFactory, Entity entity) {
    this.iterableWrapperFactory = iterableWrapperFactory;
    this.entity = (TransientEntity) entity;
  }

  /**
   * True only when the field changed in the current transaction and its current value equals the
   * given value after the field's resolver unwraps it. Because get applies the primitive defaults,
   * a changed int field that is now null compares equal to 0.
   */
  public boolean becomes(String fieldName, Object value) {
    return isChanged(fieldName) && valuesEqual(this.get(fieldName), this.getPropertyValueResolver(fieldName).unwrap(value));
  }

  public Object added(String fieldName) {
    return this.getPropertyValueResolver(fieldName).getAddedLinks(this.entity);
  }

  public Object removed(String fieldName) {
    return this.getPropertyValueResolver(fieldName).getRemovedLinks(this.entity);
  }

  public Object getOldValue(String fieldName) {
    return this.getPropertyValueResolver(fieldName).getOldValue(this.entity);
  }

  public boolean isChanged(String fieldName) {
    return this.getPropertyValueResolver(fieldName).isChanged(this.entity);
  }

  public boolean canBeReadBy(String fieldName, Object user) {
    return isAccessible(fieldName, user, false);
  }

  public boolean canBeWrittenBy(String fieldName, Object user) {
    return isAccessible(fieldName, user, true);
  }

  /**
   * writeAccess false checks read access and true checks write access; the user is unwrapped first
   * so scripts may pass a wrapper.
   */
  private boolean isAccessible(String fieldName, Object user, boolean writeAccess) {
    return this.getPropertyValueResolver(fieldName).isAccessible(this.entity, unwrapUser(user), writeAccess);
  }

  /**
   * Unwraps through the User entity resolver. A null result passes through, and a non-null entity
   * of any other type is rejected with IllegalArgumentException naming its actual type.
   */
  private Entity unwrapUser(Object wrappedUser) {
    Entity user = (Entity) (((ValueResolveUtil) ServiceLocator.getBean("valueResolveUtil")).getEntityValueResolver(this.iterableWrapperFactory, "User", false).unwrap(wrappedUser));
    if (!(EntityOperations.equals(user, null)) && !(DnqUtils._instanceOf(user, "User"))) {
      throw new IllegalArgumentException("'user' is an entity of type " + user.getType() + ", should be of type User");
    }
    return DnqUtils.cast(user, "User");
  }

  public boolean isNew() {
    return EntityOperations.isNew(this.entity);
  }

  public boolean isRemoved() {
    return EntityOperations.isRemoved(this.entity);
  }

  public void delete() {
    EntityOperations.remove(this.entity);
  }

  /**
   * Persistent class instance of the entity, used as the reflective target when an instance
   * method's metadata names no defining class.
   */
  protected BasePersistentClassImpl getInstance() {
    return (BasePersistentClassImpl) DnqUtils.getPersistentClassInstance(this.entity, null);
  }


  /**
   * Passes a null array, which invoke treats as zero parameters.
   */
  public Object invoke(String methodName) {
    return invoke(methodName, (Object[]) null);
  }

  /**
   * Supplies the entity so invoke appends it as the trailing argument, and defers getting the
   * persistent class instance until invoke finds it needs one.
   */
  public Object invoke(String methodName, final Object... params) {
    return PersistentEntityWrapper.invoke(this.entity, new PersistentEntityWrapper.MethodInfo(this.entity.getType(), methodName, MethodType.INSTANCE), this.iterableWrapperFactory, new _FunctionTypes._return_P0_E0<Object>() {
      @Override
      public Object invoke() {
        return getInstance();
      }
    }, params);
  }

  /**
   * When the resolver returns null and the field is declared with a primitive type, the
   * NULL_VALUES default is returned instead, so an unset boolean reads as false rather than null.
   * The metadata class is looked up only on this null path.
   */
  public Object get(String fieldName) {
    Object value = this.getPropertyValueResolver(fieldName).get(this.entity);

    if (value == null) {
      YField field = this.findYClazz().findField(fieldName);
      if ((field != null && field.getType() instanceof YPrimitiveType)) {
        return MapSequence.fromMap(NULL_VALUES).get(field.getType().getName());
      }
    }

    return value;
  }

  public boolean has(String fieldName) {
    return this.getPropertyValueResolver(fieldName).has(this.entity);
  }

  /**
   * Returns this wrapper so assignments can be chained; an unknown field name raises the localized
   * not-found error from getPropertyValueResolver.
   */
  public PersistentEntityWrapper set(String fieldName, Object value) {
    boolean isReadonly = false;
    if (isReadonly) {
      throw new IllegalArgumentException(new LocalizationObject("EntityWrapper.Can_t_set_field_{0}", new Object[]{fieldName}).getLocalizedMessage());
    }

    this.getPropertyValueResolver(fieldName).set(this.entity, value);
    return this;
  }

  @NotNull
  protected PropertyValueResolver getPropertyValueResolver(@NotNull String fieldName) {
    PropertyValueResolver valueResolver = getPropertyValueResolverNullable(fieldName);
    if (valueResolver == null) {
      throw new LocalizedLogicException(getPropertyNotFoundLocalizedMessage(fieldName));
    }
    return valueResolver;

  }

  @Nullable
  protected PropertyValueResolver getPropertyValueResolverNullable(@NotNull String fieldName) {
    // Looked up on every call by entity type and field name; null means the type has no such
    // property.
    return ((ValueResolveUtil) ServiceLocator.getBean("valueResolveUtil")).getPropertyValueResolver(this.iterableWrapperFactory, null, this.entity.getType(), fieldName);
  }

  @NotNull
  protected LocalizationObject getPropertyNotFoundLocalizedMessage(@NotNull String fieldName) {
    return new LocalizationObject("EntityWrapper.Can_not_resolve_property_{0}_{1}", new Object[]{this.entity.getType(), fieldName});
  }

  public Entity getEntity() {
    return this.entity;
  }

  /**
   * Returns the entity as it was before the current transaction's changes. A new entity has no
   * earlier state, so it is returned itself; otherwise the tracker's snapshot is returned. Relies
   * on the current transient session holding a change description for this entity.
   */
  public Entity getOriginalEntity() {
    TransientChangesTracker changesTracker = DnqUtils.getCurrentTransientSession().getTransientChangesTracker();
    TransientEntityChange change = changesTracker.getChangeDescription(this.entity);
    TransientEntity entity = change.getTransientEntity();
    if (entity.isNew()) {
      return entity;
    } else {
      return DnqUtils.getCurrentTransientSession().getTransientChangesTracker().getSnapshotEntity(entity);
    }
  }

  public String getEntityType() {
    return this.entity.getType();
  }

  @Override
  public boolean equals(Object object) {
    // The argument is unwrapped first so another wrapper compares by its entity. An EnumReference
    // matches by case-insensitive comparison with either cached string form, e.g. "open" equals a
    // wrapper whose English value is "Open"; anything else uses entity equality.
    object = ((ValueResolveUtil) ServiceLocator.getBean("valueResolveUtil")).getValueResolver(iterableWrapperFactory).unwrap(object);
    if (object instanceof EnumReference) {
      String value = ((EnumReference) object).getValue();
      return value != null && (value.equalsIgnoreCase(entityStringValue_en) || value.equalsIgnoreCase(entityStringValue_l10n));
    } else {
      return EntityOperations.equals(this.entity, object);
    }
  }

  /**
   * Package-private display strings, localized and English. While both are null, toString falls
   * back to the id string and equals never matches an EnumReference.
   */
  String entityStringValue_l10n;
  String entityStringValue_en;

  @Override
  public String toString() {
    return (entityStringValue_l10n == null ? this.entity.toIdString() : entityStringValue_l10n);
  }

  @Override
  public int hashCode() {
    // Uses only the entity, matching the entity branch of equals.
    return this.entity.hashCode();
  }

  /**
   * False when the entity type has no metadata class, so this never throws for unknown types.
   */
  public boolean hasProperty(String fieldName) {
    YClazz yClazz = findYClazz();
    return ((yClazz != null) && (yClazz.findField(fieldName) != null));
  }

  public boolean hasMethod(final String methodName) {
    YClazz yClazz = findYClazz();
    YMethod yMethod = null;
    // Walks from the entity's metadata class up through its superclasses and stops at the first
    // class that declares a method member with this name; parameter counts are not checked.
    for (YClazz cur = yClazz; (cur != null); cur = cur.getSuperClass()) {
      yMethod = (YMethod) ListSequence.fromList(cur.getMembers()).findFirst(new IWhereFilter<YMember>() {
        public boolean accept(YMember it) {
          return namesEqual(it.getName(), methodName) && it instanceof YMethod;
        }
      });
      if (yMethod != null) {
        break;
      }
    }
    return (yMethod != null);
  }

  /**
   * Lists members of the entity's own metadata class only, not those of superclasses, unlike
   * hasMethod.
   */
  public Iterable<String> getAccessibleProperties() {
    return ListSequence.fromList(findYClazz().getMembers()).where(new IWhereFilter<YMember>() {
      public boolean accept(YMember it) {
        return it instanceof YField;
      }
    }).select(new ISelector<YMember, String>() {
      public String select(YMember it) {
        return it.getName();
      }
    });
  }

  /**
   * Each overload adds its own entry, so names may repeat; superclass members are not included.
   */
  public Iterable<String> getAccessibleMethods() {
    return ListSequence.fromList(findYClazz().getMembers()).where(new IWhereFilter<YMember>() {
      public boolean accept(YMember it) {
        return it instanceof YMethod;
      }
    }).select(new ISelector<YMember, String>() {
      public String select(YMember it) {
        return it.getName();
      }
    });
  }

  private YClazz findYClazz() {
    return findYClazz(getEntityType());
  }

  /**
   * No entity is passed, so no trailing entity argument is added. The metadata method is looked up
   * under the type name, while the reflective call targets the implementing class's method named
   * "constructor".
   */
  public static Object invokeConstructor(final String entityType, IterableWrapperFactory iterableWrapperFactory, Object... params) {
    return invoke(null, new PersistentEntityWrapper.MethodInfo(entityType, entityType, MethodType.CONSTRUCTOR), iterableWrapperFactory, new _FunctionTypes._return_P0_E0<Object>() {
      @Override
      public Object invoke() {
        return getImplementingClass(entityType);
      }
    }, params);
  }

  /**
   * No entity is passed, so the arguments are exactly the given ones and the implementing class is
   * the reflective target.
   */
  public static Object invokeStatic(final String entityType, String methodName, IterableWrapperFactory iterableWrapperFactory, Object... params) {
    return invoke(null, new PersistentEntityWrapper.MethodInfo(entityType, methodName, MethodType.STATIC), iterableWrapperFactory, new _FunctionTypes._return_P0_E0<Object>() {
      @Override
      public Object invoke() {
        return getImplementingClass(entityType);
      }
    }, params);
  }

  /**
   * The element name is looked up as a field of the type's metadata class; if it is missing or not
   * an enum element, asType yields null and that null is what the Kotlin invoker receives.
   */
  public static PersistentEntityWrapper getEnumElement(String entityType, String elementName, IterableWrapperFactory iterableWrapperFactory) {
    return new PersistentEntityWrapper(iterableWrapperFactory, ((KotlinInvoker) ServiceLocator.getBean("kotlinInvoker")).getEnumElement(asType(findYClazz(entityType).findField(elementName), YEnumElement.class)));
  }

  /**
   * Resolved through the custom-field access control for the operation mode's current control
   * domain, so the class seen can differ between domains.
   */
  private static YClazz findYClazz(String entityType) {
    return ((ICustomFieldAccessControl) ServiceLocator.getBean("customFieldsAccessControl")).getYClazz(entityType, ((OperationMode) ServiceLocator.getBean("operationMode")).getCurrentControlDomain());
  }

  /**
   * Works in stages: matching a JSON-style argument to an overload, falling back to lookup by
   * arity, unwrapping arguments, choosing the target, calling through Kotlin or reflection,
   * filtering issues and wrapping the result. entity is null for constructors and static calls,
   * and instance supplies the call target lazily.
   */
  private static Object invoke(@Nullable Entity entity, PersistentEntityWrapper.MethodInfo methodInfo, IterableWrapperFactory iterableWrapperFactory, _FunctionTypes._return_P0_E0<? extends Object> instance, Object... params) {
    int paramsCount = (params != null ? params.length : 0);
    final Wrappers._T<YMethod> yMethod = new Wrappers._T<YMethod>(null);
    // A single JavaScript object argument can stand for named parameters, but only if some
    // overload of this name and kind accepts JSON; otherwise it stays one ordinary positional
    // argument.
    if (paramsCount == 1 && params[0] instanceof NativeObject) {
      Iterable<YMethod> methods = Sequence.fromIterable(findYClazz(methodInfo.getEntityType()).findMethods(methodInfo.getMethodName(), methodInfo.getMethodType())).<YMethod>where(new IWhereFilter<YMethod>() {
        public boolean accept(YMethod it) {
          return it.isAcceptsJson();
        }
      });
      if (Sequence.fromIterable(methods).isNotEmpty()) {
        final NativeObject no = (NativeObject) params[0];
        final Iterable<String> keySet = SetSequence.fromSet(no.keySet()).select(new ISelector<Object, String>() {
          public String select(Object it) {
            return it.toString();
          }
        });
        final List<Iterable<String>> possibleParams = ListSequence.fromList(new ArrayList<Iterable<String>>());
        final Wrappers._int passingParamsCount = new Wrappers._int(-1);
        Sequence.fromIterable(methods).visitAll(new IVisitor<YMethod>() {
          public void visit(final YMethod m) {
            List<YMethodParameter> parameters = m.getParameters();
            Iterable<String> requiredParameterNames = ListSequence.fromList(parameters).where(new IWhereFilter<YMethodParameter>() {
              public boolean accept(YMethodParameter it) {
                return !it.isOptional();
              }
            }).select(new ISelector<YMethodParameter, String>() {
              public String select(YMethodParameter it) {
                return it.getName();
              }
            });
            Iterable<String> paramNames = ListSequence.fromList(parameters).select(new ISelector<YMethodParameter, String>() {
              public String select(YMethodParameter it) {
                return it.getName();
              }
            });
            // Number of this candidate's parameter names that appear as keys of the object.
            int currentPassingParamsCount = Sequence.fromIterable(paramNames).intersect(Sequence.fromIterable(keySet)).count();
            // A candidate qualifies when the object holds every required parameter, and among
            // qualifying candidates the one matching the most keys wins, with the first kept on
            // ties. Example: keys {a, b}; m1(a, optional b) matches 2 and m2(a) matches 1, so m1
            // is chosen.
            if (Sequence.fromIterable(keySet).containsSequence(Sequence.fromIterable(requiredParameterNames)) && (yMethod.value == null || currentPassingParamsCount > passingParamsCount.value)) {
              passingParamsCount.value = currentPassingParamsCount;
              yMethod.value = m;
            }
            // Records parameter names only while nothing has qualified yet, so the error message
            // lists the candidates that were rejected.
            if (yMethod.value == null) {
              ListSequence.fromList(possibleParams).addElement(paramNames);
            }
          }
        });
        if (yMethod.value == null) {
          // Lists each recorded candidate's names in parentheses, e.g. "(a b), (c)".
          throw new LocalizedLogicException(new LocalizationObject("PersistentEntityWrapper.Can_not_call_method_{0}_The_parameter_must_have_the_following_attributes_{1}", new Object[]{methodInfo.getMethodName(), IterableUtils.join(ListSequence.fromList(possibleParams).select(new ISelector<Iterable<String>, String>() {
            public String select(Iterable<String> params) {
              return "(" + IterableUtils.join(Sequence.fromIterable(params), " ") + ")";
            }
          }), ", ")}));
        }
        // Rebuilds positional arguments in declaration order from the object's keys, using null
        // for absent optional parameters; keys that name no parameter are ignored.
        params = ListSequence.fromList(yMethod.value.getParameters()).<Object>select(new ISelector<YMethodParameter, Object>() {
          public Object select(YMethodParameter it) {
            return (no.has(it.getName(), no) ? no.get(it.getName(), no) : null);
          }
        }).toGenericArray(Object.class);
        paramsCount = params.length;
      }
    }
    if (yMethod.value == null) {
      // Positional calls pick the overload by name, parameter count and method kind.
      yMethod.value = findYClazz(methodInfo.getEntityType()).findMethod(methodInfo.getMethodName(), paramsCount, methodInfo.getMethodType());
    }
    if (yMethod.value == null) {
      throw new UnsupportedOperationException("Can't find " + methodInfo + "() with " + paramsCount + " parameters");
    }
    // Instance calls reserve one extra slot at the end for the entity, so both arrays are
    // paramsCount + 1 long.
    Class[] paramTypes = new Class[paramsCount + (EntityOperations.equals(entity, null) ? 0 : 1)];
    Object[] unwrappedParams = new Object[paramsCount + (EntityOperations.equals(entity, null) ? 0 : 1)];
    ValueResolveUtil valueResolveUtil = (ValueResolveUtil) ServiceLocator.getBean("valueResolveUtil");
    for (int i = 0; i < paramsCount; i++) {
      // Each argument's Java type and unwrapped value come from the resolver for its declared
      // parameter type; the types drive matching in getMethod.
      TypedValueResolver valueResolver = valueResolveUtil.getTypedValueResolver(iterableWrapperFactory, ListSequence.fromList(yMethod.value.getParameters()).getElement(i).getTypeReference());
      paramTypes[i] = valueResolver.getType();
      unwrappedParams[i] = valueResolver.unwrap(params[i]);
    }
    if (!(EntityOperations.equals(entity, null))) {
      paramTypes[paramsCount] = Entity.class;
      unwrappedParams[paramsCount] = entity;
    }
    YClazz definedIn = yMethod.value.getDefinedIn();
    Object inst;
    // A method without a defining class uses the caller's target, either the instance or the
    // class; otherwise the defining class's implementing class is the target.
    if (definedIn == null) {
      inst = instance.invoke();
    } else {
      inst = getImplementingClass(definedIn.getName());
    }
    try {
      Object invocationResult;
      if (yMethod.value.getKtBackingElement() != null) {
        // For a Kotlin-backed instance method the trailing entity becomes the receiver and is
        // dropped from the arguments; other kinds use the method's own receiver and pass every
        // argument.
        Object receiver = (yMethod.value.getMethodType() == MethodType.INSTANCE ? unwrappedParams[unwrappedParams.length - 1] : yMethod.value.getKtReceiver());
        Object[] ktInvocationParams;
        if (yMethod.value.getMethodType() == MethodType.INSTANCE) {
          ktInvocationParams = new Object[unwrappedParams.length - 1];
          System.arraycopy(unwrappedParams, 0, ktInvocationParams, 0, unwrappedParams.length - 1);
        } else {
          ktInvocationParams = unwrappedParams;
        }
        invocationResult = ((KotlinInvoker) ServiceLocator.getBean("kotlinInvoker")).invoke(yMethod.value, receiver, ktInvocationParams);
      } else {
        Method m;
        // Constructors are found as a method named "constructor". Static methods and methods with
        // a defining class are found on the class held in inst, while an instance method with no
        // defining class is found on the persistent instance's runtime class and invoked on that
        // instance.
        if (yMethod.value.getMethodType() == MethodType.CONSTRUCTOR) {
          m = getMethod((Class) inst, "constructor", paramTypes);
        } else if (yMethod.value.getMethodType() == MethodType.STATIC) {
          m = getMethod((Class) inst, methodInfo.getMethodName(), paramTypes);
        } else if (definedIn != null) {
          m = getMethod((Class) inst, methodInfo.getMethodName(), paramTypes);
        } else {
          m = getMethod(inst.getClass(), methodInfo.getMethodName(), paramTypes);
        }
        invocationResult = m.invoke(inst, unwrappedParams);
      }
      // Issue-typed results are filtered. Collections lose drafts and deleted issues through the
      // permissions bean, while a single issue (cardinality 0..1 or 1) flagged deleted becomes
      // null.
      if (invocationResult != null && typeNameEquals(yMethod.value.getReturnTypeRef().getType().getName(), "Issue")) {
        if (!(isCardinality(yMethod.value.getReturnTypeRef().getCardinality(), YCardinality._0_1)) && !(isCardinality(yMethod.value.getReturnTypeRef().getCardinality(), YCardinality._1))) {
          invocationResult = ((Permissions) ServiceLocator.getBean("permissions")).excludeDraftsAndDeleted((Iterable) invocationResult);
        } else {
          if (PrimitiveAssociationSemantics.get(DnqUtils.cast(invocationResult, "Issue"), "deleted", Boolean.class, null)) {
            invocationResult = null;
          }
        }
      }
      return valueResolveUtil.getValueResolver(iterableWrapperFactory).wrap(invocationResult);
    } catch (InvocationTargetException e) {
      Throwable target = e.getTargetException();
      if (target instanceof RuntimeException) {
        throw (RuntimeException) target;
      }
      throw new RuntimeException(target);
    } catch (Exception e) {
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the first public method, inherited ones included, with the given name and arity whose
   * boxed parameter types are each assignable from the boxed argument types, so int and Integer
   * match each other. Which of several matches comes first depends on getMethods, whose order is
   * unspecified.
   */
  private static Method getMethod(Class clazz, String methodName, Class[] paramTypes) throws NoSuchMethodException {
    for (Method curMethod : clazz.getMethods()) {
      if (!(namesDiffer(curMethod.getName(), methodName))) {
        Class<?>[] curParameters = curMethod.getParameterTypes();
        if (curParameters.length == paramTypes.length) {
          boolean match = true;
          for (int i = 0; i < curParameters.length; i++) {
            if (!(ClassUtils.primitiveToWrapper(curParameters[i]).isAssignableFrom(ClassUtils.primitiveToWrapper(paramTypes[i])))) {
              match = false;
              break;
            }
          }
          if (match) {
            return curMethod;
          }
        }
      }
    }
    // The message lists class, name and argument type names, e.g. "Foo.bar(java.lang.String,
    // int)".
    StringBuilder builder = new StringBuilder();
    builder.append(clazz.getName()).append('.').append(methodName).append('(');
    boolean first = true;
    for (Class paramType : paramTypes) {
      if (first) {
        first = false;
      } else {
        builder.append(", ");
      }
      builder.append(paramType.getName());
    }

    builder.append(')');

    throw new NoSuchMethodException(builder.toString());
  }

  /**
   * The implementing class is the class of the entity type's initializer, and it must extend
   * BasePersistentClassImpl or IllegalArgumentException is thrown. It is returned as Object so it
   * fits the lazy target supplier.
   */
  private static Object getImplementingClass(String entityType) throws IllegalArgumentException {
    Class<?> clazz = ((ModelMetaData) ServiceLocator.getBean("modelMetaData")).getEntityMetaData(entityType).getInitializer().getClass();
    if (!BasePersistentClassImpl.class.isAssignableFrom(clazz)) {
      throw new IllegalArgumentException("Can not find accessible static methods for entity type " + entityType + ". Can not determine implementing class.");
    }
    return (clazz);
  }

  /**
   * Null-safe equality in which two nulls are equal; the other two-argument helpers below follow
   * the same pattern.
   */
  private static boolean valuesEqual(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  private static boolean namesEqual(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  private static <T> T asType(Object o, Class<T> type) {
    return (type.isInstance(o) ? (T) o : null);
  }

  private static boolean isCardinality(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  private static boolean typeNameEquals(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  private static boolean namesDiffer(Object a, Object b) {
    return (a != null ? !a.equals(b) : a != b);
  }

  /**
   * Identifies the method being called by entity type, method name and kind. toString builds the
   * text used in the not-found message, as the kind's description followed by "Type.name".
   */
  private static class MethodInfo {
    private String myEntityType;
    private String myMethodName;
    private MethodType myMethodType;

    public MethodInfo(String entityName, String methodName, MethodType methodType) {
      setEntityType(entityName);
      setMethodName(methodName);
      setMethodType(methodType);
    }

    public String toString() {
      return this.getMethodType().description() + " " + this.getEntityType() + "." + this.getMethodName();
    }

    public String getEntityType() {
      return myEntityType;
    }

    private void setEntityType(String value) {
      myEntityType = value;
    }

    public String getMethodName() {
      return myMethodName;
    }

    private void setMethodName(String value) {
      myMethodName = value;
    }

    public MethodType getMethodType() {
      return myMethodType;
    }

    private void setMethodType(MethodType value) {
      myMethodType = value;
    }
  }




}
