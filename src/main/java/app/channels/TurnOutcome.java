/*
 * The five ways a hands-free turn can end, as plain constants with no data of their own.
 */
package app.channels;

/** How a hands-free turn ended. */
public enum TurnOutcome {
    SPOKEN,
    GATED,
    STOPPED,
    EMPTY,
    PARKED
}
