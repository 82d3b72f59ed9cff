/*
 * Turns a stored type string into a ReminderType by matching constant names without regard to
 * case.
 */
package unnamed;

/**
 * The kind of a stored reminder, kept in its "type" column: an ALERT rings at its time, a NOTE
 * does not.
 */
public enum ReminderType {
    ALERT, NOTE;

    public static ReminderType fromString(String value) {
        for (ReminderType type : values()) {
            if (type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        // Null or unmatched text, such as "x", falls back to NOTE rather than failing.
        return NOTE;
    }
}
