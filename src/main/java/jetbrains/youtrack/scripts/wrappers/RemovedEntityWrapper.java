/*
 * Wraps a transient entity as a read-only entity built from its persistent entity in the change
 * tracker's snapshot, so reads show that snapshot and not the pending changes.
 */
package jetbrains.youtrack.scripts.wrappers;

import com.jetbrains.teamsys.dnq.database.ReadonlyTransientEntityImpl;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory;

public class RemovedEntityWrapper extends PersistentEntityWrapper {
  public RemovedEntityWrapper(IterableWrapperFactory iterableWrapperFactory, TransientEntity entity) {
    super(iterableWrapperFactory, new ReadonlyTransientEntityImpl(
          entity.getPersistentEntity().getSnapshot(
              entity.getStore()
                .getThreadSession()
                .getTransientChangesTracker().getSnapshot()),
          entity.getStore()
        )
    );
  }
}
