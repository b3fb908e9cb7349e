// Stand-in for the host server's link access: one-sided links.
package com.jetbrains.teamsys.dnq.association;

import jetbrains.exodus.entitystore.Entity;

public class DirectedAssociationSemantics {
    public static void setToOne(Entity source, String link, Entity target) {
        AssociationSemantics.te(source).clearLinks(link);
        if (target != null) AssociationSemantics.te(source).addLink(link, target);
    }

    public static void createToMany(Entity source, String link, Entity target) {
        AssociationSemantics.te(source).addLink(link, target);
    }

    public static void removeToMany(Entity source, String link, Entity target) {
        AssociationSemantics.te(source).deleteLink(link, target);
    }

    public static void clearToMany(Entity source, String link) {
        AssociationSemantics.te(source).clearLinks(link);
    }
}
