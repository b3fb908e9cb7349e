// Stand-in for the host server's link access: reads links and keeps both ends of two-sided links consistent.
package com.jetbrains.teamsys.dnq.association;

import java.util.List;
import jetbrains.exodus.database.TransientEntityImpl;
import jetbrains.exodus.entitystore.Entity;

public class AssociationSemantics {
    @SuppressWarnings("unchecked")
    public static <T extends Entity> T getToOne(Entity e, String link) {
        return e == null ? null : (T) te(e).getLink(link);
    }

    public static Iterable<Entity> getToMany(Entity e, String link) {
        return e == null ? List.of() : te(e).getLinks(link);
    }

    static TransientEntityImpl te(Entity e) {
        return (TransientEntityImpl) e;
    }

    // unlinks x from its single partner over xToY / yToX
    static void detach(Entity x, String xToY, String yToX) {
        Entity y = te(x).getLink(xToY);
        if (y != null) te(y).deleteLink(yToX, x);
        te(x).clearLinks(xToY);
    }

    static void oneToOne(Entity a, String aToB, String bToA, Entity b) {
        if (a != null) detach(a, aToB, bToA);
        if (b != null) detach(b, bToA, aToB);
        if (a != null && b != null) link(a, aToB, bToA, b);
    }

    // makes `one` the single partner of `many`; a null `one` just unlinks `many`
    static void manyToOne(Entity one, String oneToMany, String manyToOne, Entity many) {
        detach(many, manyToOne, oneToMany);
        if (one != null) link(one, oneToMany, manyToOne, many);
    }

    static void link(Entity a, String aToB, String bToA, Entity b) {
        te(a).addLink(aToB, b);
        te(b).addLink(bToA, a);
    }

    static void unlink(Entity a, String aToB, String bToA, Entity b) {
        te(a).deleteLink(aToB, b);
        te(b).deleteLink(bToA, a);
    }

    static void clear(Entity a, String aToB, String bToA) {
        for (Entity b : te(a).getLinks(aToB)) te(b).deleteLink(bToA, a);
        te(a).clearLinks(aToB);
    }
}
