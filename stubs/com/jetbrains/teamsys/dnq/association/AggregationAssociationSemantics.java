// Stand-in for the host server's link access: parent/child links; a child has at most one parent.
package com.jetbrains.teamsys.dnq.association;

import jetbrains.exodus.entitystore.Entity;

public class AggregationAssociationSemantics {
    public static void setManyToOne(Entity parent, String parentToChild, String childToParent, Entity child) {
        AssociationSemantics.manyToOne(parent, parentToChild, childToParent, child);
    }

    public static void setOneToOne(Entity parent, String parentToChild, String childToParent, Entity child) {
        AssociationSemantics.oneToOne(parent, parentToChild, childToParent, child);
    }

    public static void createOneToMany(Entity parent, String parentToChild, String childToParent, Entity child) {
        AssociationSemantics.manyToOne(parent, parentToChild, childToParent, child);
    }

    public static void removeOneToMany(Entity parent, String parentToChild, String childToParent, Entity child) {
        AssociationSemantics.unlink(parent, parentToChild, childToParent, child);
    }

    public static void clearOneToMany(Entity parent, String parentToChild) {
        for (Entity child : AssociationSemantics.te(parent).getLinks(parentToChild)) AssociationSemantics.te(child).forget(parent);
        AssociationSemantics.te(parent).clearLinks(parentToChild);
    }
}
