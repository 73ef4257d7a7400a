package app.channels;

import java.util.function.Function;

/** The byte transform of the browser scope hash: each byte as two lowercase hex digits. */
public final class Prefixer implements Function<Byte, CharSequence> {
    /** kind is the transform's variant; hex (0) is the only one. */
    public Prefixer(int kind) {}

    @Override
    public CharSequence apply(Byte value) {
        return String.format("%02x", value);
    }
}
