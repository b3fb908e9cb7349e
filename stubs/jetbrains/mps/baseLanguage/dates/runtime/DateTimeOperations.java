// Stand-in for the host server's dates runtime: compares nullable millisecond instants.
package jetbrains.mps.baseLanguage.dates.runtime;

import java.util.Objects;

import org.joda.time.DateTimeFieldType;

public class DateTimeOperations {
    /**
     * Ignores precision and compares raw milliseconds, unlike the dates runtime.
     */
    public static boolean compare(Long left, CompareType op, Long right, DateTimeFieldType precision) {
        switch (op) {
            case EQ:
                return Objects.equals(left, right);
            case NE:
                return !Objects.equals(left, right);
            default:
                return left != null && right != null && left < right;
        }
    }
}
