import org.jtransforms.fft.DoubleFFT_1D;

/**
 * Complex 1D FFT of n values, of any length, done in place on separate real and imaginary
 * arrays. The arithmetic is JTransforms'.
 */
public class FFT1D {

	private DoubleFFT_1D fft;
	private double [] buffer;

	public FFT1D(int n) {
		fft = new DoubleFFT_1D(n);
		buffer = new double [2*n];
	}

	//forward transform with exp(-2*pi*i*j*k/n), not normalized
	public void transform(double [] re, double [] im, int n, int offset) {
		pack(re, im, n, offset);
		fft.complexForward(buffer);
		unpack(re, im, n, offset);
	}

	//inverse transform, divided by n so that it undoes transform
	public void inverse(double [] re, double [] im, int n, int offset) {
		pack(re, im, n, offset);
		fft.complexInverse(buffer, true);
		unpack(re, im, n, offset);
	}

	private void pack(double [] re, double [] im, int n, int offset) {
		for (int k = 0; k < n; k++) {
			buffer[2*k] = re[offset+k];
			buffer[2*k+1] = im[offset+k];
		}
	}

	private void unpack(double [] re, double [] im, int n, int offset) {
		for (int k = 0; k < n; k++) {
			re[offset+k] = buffer[2*k];
			im[offset+k] = buffer[2*k+1];
		}
	}
}
