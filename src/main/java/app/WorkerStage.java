/*
 * The two states a worker can be in: logged in or not.
 */
package app;

public enum WorkerStage {
    NOT_LOGGED_IN,
    LOGGED_IN
}
