package org.tensorflow.lite;

import java.nio.ByteBuffer;

public final class Interpreter {
    public Interpreter(ByteBuffer model) { throw new UnsupportedOperationException("TODO"); }
    public void run(Object input, Object output) { throw new UnsupportedOperationException("TODO"); }
    public void close() {}
}
