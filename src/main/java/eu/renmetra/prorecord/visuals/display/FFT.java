package eu.renmetra.prorecord.visuals.display;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

import java.util.Arrays;

/**
 * Unnormalised forward FFT for the charts. Input of any length is zero-padded to the next power
 * of two, so the result has that padded length; an empty input gives an empty result.
 */
public class FFT {

    public static Complex[] fft(Complex[] x) {
        if (x.length == 0)
            return new Complex[0];

        int n = Integer.highestOneBit(x.length);
        if (n < x.length)
            n <<= 1;

        Complex[] padded = Arrays.copyOf(x, n);
        Arrays.fill(padded, x.length, n, Complex.ZERO);

        FastFourierTransformer transformer = new FastFourierTransformer(DftNormalization.STANDARD);
        return transformer.transform(padded, TransformType.FORWARD);
    }
}
