/*
 * A stateless one-method transform applied to each byte in turn.
 */
package app.channels;

import kotlin.jvm.functions.Function1;

/** The byte transform of the browser scope hash: each byte as two lowercase hex digits. */
public final class HexByteFormat implements Function1<Byte, CharSequence> {
    /** kind is the transform's variant; hex (0) is the only one. */
    public HexByteFormat(int kind) {}

    @Override
    public CharSequence invoke(Byte value) {
        // Negative bytes are formatted unsigned: -1 gives "ff" and 10 gives "0a".
        return String.format("%02x", value);
    }
}
