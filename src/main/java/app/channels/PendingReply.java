/*
 * Immutable: the thread id, the long-task flag and the text are fixed at construction and read
 * through public fields.
 */
package app.channels;

/** A reply, complete or cut short, parked until the user says "read it". */
public final class PendingReply {
    public final String threadId;
    public final boolean longTask;
    public final String text;

    public PendingReply(String threadId, boolean longTask, String text) {
        this.threadId = threadId;
        this.longTask = longTask;
        this.text = text;
    }
}
