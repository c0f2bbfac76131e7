/**
 * 1D FFTs on float arrays, in place over the whole arrays, with the conventions of FFT1D.
 */
public class DeconvolutionFFT {

	public static void doFFT1D(float [] re, float [] im) {
		fft(re, im, false);
	}

	public static void inverseFFT1D(float [] re, float [] im) {
		fft(re, im, true);
	}

	private static void fft(float [] re, float [] im, boolean inverse) {
		int n = re.length;
		double [] rex = new double [n];
		double [] imx = new double [n];
		for (int k = 0; k < n; k++) {
			rex[k] = re[k];
			imx[k] = im[k];
		}
		FFT1D fft = new FFT1D(n);
		if (inverse)
			fft.inverse(rex, imx, n, 0);
		else
			fft.transform(rex, imx, n, 0);
		for (int k = 0; k < n; k++) {
			re[k] = (float)rex[k];
			im[k] = (float)imx[k];
		}
	}
}
