// Stand-in for the host server's link access: two-sided links, both ends kept consistent.
package com.jetbrains.teamsys.dnq.association;

import jetbrains.exodus.entitystore.Entity;

public class UndirectedAssociationSemantics {
    public static void setOneToOne(Entity a, String aToB, String bToA, Entity b) {
        AssociationSemantics.oneToOne(a, aToB, bToA, b);
    }

    public static void createOneToMany(Entity one, String oneToMany, String manyToOne, Entity many) {
        AssociationSemantics.manyToOne(one, oneToMany, manyToOne, many);
    }

    public static void removeOneToMany(Entity one, String oneToMany, String manyToOne, Entity many) {
        AssociationSemantics.unlink(one, oneToMany, manyToOne, many);
    }

    public static void clearOneToMany(Entity one, String oneToMany, String manyToOne) {
        AssociationSemantics.clear(one, oneToMany, manyToOne);
    }

    public static void setManyToOne(Entity one, String oneToMany, String manyToOne, Entity many) {
        AssociationSemantics.manyToOne(one, oneToMany, manyToOne, many);
    }

    public static void createManyToMany(Entity a, String aToB, String bToA, Entity b) {
        AssociationSemantics.link(a, aToB, bToA, b);
    }

    public static void removeManyToMany(Entity a, String aToB, String bToA, Entity b) {
        AssociationSemantics.unlink(a, aToB, bToA, b);
    }

    public static void clearManyToMany(Entity a, String aToB, String bToA) {
        AssociationSemantics.clear(a, aToB, bToA);
    }
}
