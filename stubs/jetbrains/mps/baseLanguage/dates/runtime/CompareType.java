// Stand-in for the host server's dates runtime: comparison operators for date values.
package jetbrains.mps.baseLanguage.dates.runtime;

public enum CompareType {
    EQ, NE, LT
}
