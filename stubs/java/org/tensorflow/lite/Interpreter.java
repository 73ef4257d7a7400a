// Stand-in for TensorFlow Lite's Interpreter (TFLite runs only as Android native code, so it
// cannot run here): a linear wake model over the log-mel bands, in a format of its own.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Interpreter {
    private static final int BANDS = 40;
    private final float[] weights = new float[BANDS];
    private final float bias;

    /** The model: 40 band weights then a bias, little-endian float32; any other size is refused. */
    public Interpreter(ByteBuffer model) {
        if (model.remaining() != (BANDS + 1) * 4) {
            throw new IllegalArgumentException("wake model must be " + (BANDS + 1) * 4 + " bytes, got " + model.remaining());
        }
        ByteBuffer floats = model.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        for (int band = 0; band < BANDS; band++) weights[band] = floats.getFloat();
        bias = floats.getFloat();
    }

    /** input float[1][frames][40] log-mel; output float[1][1] = sigmoid(bias + sum of weight x band mean). */
    public void run(Object input, Object output) {
        float[][] frames = ((float[][][]) input)[0];
        double logit = bias;
        for (int band = 0; band < BANDS; band++) {
            double sum = 0;
            for (float[] frame : frames) sum += frame[band];
            logit += weights[band] * sum / frames.length;
        }
        ((float[][]) output)[0][0] = (float) (1.0 / (1.0 + Math.exp(-logit)));
    }

    /**
     * Empty here, so run still works after close; TensorFlow Lite's close frees the native
     * interpreter, and running it afterwards throws.
     */
    public void close() {}
}
