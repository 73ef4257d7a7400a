/*
 * An immutable result, with all three fields fixed at construction.
 */
package app.channels;

/** A streamed reply: its text, whether the turn ended, and whether it was a long task. */
public final class ReplyResult {
    public final String text;
    public final boolean complete;
    public final boolean longTask;

    public ReplyResult(String text, boolean complete, boolean longTask) {
        this.text = text;
        this.complete = complete;
        this.longTask = longTask;
    }
}
