package app.state;

/**
 * Type of the screens' pending-request fields (snackBar, pendingRequest, pendingTask, ...), which
 * stay null and are never read; it has nothing that the tree uses.
 */
public class LoadState {
}
