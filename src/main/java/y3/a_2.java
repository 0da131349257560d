package y3;

/**
 * Type of MenuFragment's pendingRequest field, which stays null and is never read; it has nothing
 * that the tree uses.
 */
public class a_2 {
}
