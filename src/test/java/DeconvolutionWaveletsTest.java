/*
 * Checks the wavelet-deconvolution routines on small synthetic stacks built from seeded Gaussian
 * noise and random spectra, so every run sees the same numbers. Spectra are multiplied bin by bin
 * to blur or to form a known product A*B, and the routines are checked against that: the full
 * deconvolution must lower the error to the clean image, and the Fourier divisions must give A
 * back while zeroing one tiny divisor bin. Other tests check the wavelet shrinkage, the noise
 * statistics and the per-level variance. RMSE against a reference stack is the shared measure.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import java.util.Random;
import org.junit.Test;

public class DeconvolutionWaveletsTest {

	static float [][] noisy(int nx, int ny, int nz, double mean, double sigma, long seed) {
		Random random = new Random(seed);
		float [][] s = new float [nz][nx*ny];
		for (int z = 0; z < nz; z++)
			for (int i = 0; i < nx*ny; i++)
				s[z][i] = (float)(mean+sigma*random.nextGaussian());
		return s;
	}

	static ImagePlus image(float [][] s, int nx, int ny) {
		ImageStack stack = new ImageStack(nx, ny);
		for (float [] p : s)
			stack.addSlice("", p);
		return new ImagePlus("", stack);
	}

	/**
	 * Averages over every voxel of a; b holds float[] slices as getImageArray returns them and
	 * must have the same slice lengths.
	 */
	static double rmse(float [][] a, Object [] b) {
		double sum = 0;
		int n = 0;
		for (int z = 0; z < a.length; z++)
			for (int i = 0; i < a[z].length; i++, n++)
				sum += Math.pow(a[z][i]-((float [])b[z])[i], 2);
		return Math.sqrt(sum/n);
	}

	static FourierSpace spectrum(float [][] s, int nx, int ny) {
		FourierSpace f = new FourierSpace(nx, ny, s.length);
		f.transform(s);
		return f;
	}

	@Test
	public void forwardDeconvolvesBlurredNoisyBoxes() {
		int nx = 16, ny = 16, nz = 8;
		float [][] boxes = new float [nz][nx*ny];
		float [][] psf = new float [nz][nx*ny];
		double sum = 0;
		for (int z = 0; z < nz; z++)
			for (int y = 0; y < ny; y++)
				for (int x = 0; x < nx; x++) {
					// Two boxes of value 100 on a zero background, 4x6x3 and 5x5x4 voxels.
					if ((x >= 2 && x < 6 && y >= 3 && y < 9 && z >= 2 && z < 5) || (x >= 9 && x < 14 && y >= 8 && y < 13 && z >= 3 && z < 7))
						boxes[z][x+nx*y] = 100;
					// Distances wrap around, so the PSF peaks at voxel (0,0,0) and is periodic;
					// e.g. x=15 gives dx=1. The z term falls off twice as fast as x and y.
					int dx = Math.min(x, nx-x), dy = Math.min(y, ny-y), dz = Math.min(z, nz-z);
					psf[z][x+nx*y] = (float)Math.exp(-(dx*dx+dy*dy)/2.0-dz*dz/1.0);
					sum += psf[z][x+nx*y];
				}
		// Dividing by the sum makes the PSF sum to 1, so its spectrum is 1 at frequency 0 and the
		// blur keeps total intensity.
		for (float [] p : psf)
			for (int i = 0; i < p.length; i++)
				p[i] /= sum;
		FourierSpace psfFourier = spectrum(psf, nx, ny);
		FourierSpace blur = spectrum(boxes, nx, ny);
		// Complex product per bin, which is a circular convolution of boxes and PSF.
		for (int x = 0; x < nx; x++)
			for (int y = 0; y < ny; y++)
				for (int z = 0; z < nz; z++) {
					float re = blur.real[x][y][z], im = blur.imag[x][y][z];
					blur.real[x][y][z] = re*psfFourier.real[x][y][z]-im*psfFourier.imag[x][y][z];
					blur.imag[x][y][z] = re*psfFourier.imag[x][y][z]+im*psfFourier.real[x][y][z];
				}
		// The slice arrays of the inverse are edited in place, so the noise lands in what forward
		// receives.
		Object [] blurred = blur.inverse("blurred").getStack().getImageArray();
		float [][] noise = noisy(nx, ny, nz, 0, 2, 5);
		for (int z = 0; z < nz; z++)
			for (int i = 0; i < nx*ny; i++)
				((float [])blurred[z])[i] += noise[z][i];
		double before = rmse(boxes, blurred);
		// Regularization 1e-4 and 2 levels; only an improvement over the noisy input is required,
		// not a bound.
		ImagePlus result = DeconvolutionWavelets.forward(blurred, psfFourier, 1e-4, 2);
		double after = rmse(boxes, result.getStack().getImageArray());
		assertTrue(before+" -> "+after, after < before);
	}

	static FourierSpace randomSpectrum(int nx, int ny, int nz, long seed) {
		Random random = new Random(seed);
		FourierSpace f = new FourierSpace(nx, ny, nz);
		for (int x = 0; x < nx; x++)
			for (int y = 0; y < ny; y++)
				for (int z = 0; z < nz; z++) {
					f.real[x][y][z] = (float)random.nextGaussian();
					f.imag[x][y][z] = (float)random.nextGaussian();
				}
		return f;
	}

	//A*B, with B's bin (1,1,1) made small
	static FourierSpace[] productAndDivisor() {
		// A and B are 4x4x4 with seeds 6 and 7; B's bin (1,1,1) is made real 0.01 so the divisions
		// must treat it as too small.
		FourierSpace a = randomSpectrum(4, 4, 4, 6);
		FourierSpace b = randomSpectrum(4, 4, 4, 7);
		b.real[1][1][1] = 0.01f;
		b.imag[1][1][1] = 0;
		FourierSpace ab = new FourierSpace(4, 4, 4);
		for (int x = 0; x < 4; x++)
			for (int y = 0; y < 4; y++)
				for (int z = 0; z < 4; z++) {
					ab.real[x][y][z] = a.real[x][y][z]*b.real[x][y][z]-a.imag[x][y][z]*b.imag[x][y][z];
					ab.imag[x][y][z] = a.real[x][y][z]*b.imag[x][y][z]+a.imag[x][y][z]*b.real[x][y][z];
				}
		return new FourierSpace[] {a, b, ab};
	}

	/**
	 * Bin (1,1,1) must be exactly 0; two other bins must match A within 1e-4, showing that AB/B
	 * gave A back.
	 */
	static void assertQuotient(FourierSpace a, FourierSpace q) {
		assertEquals(0, q.real[1][1][1], 0);
		assertEquals(0, q.imag[1][1][1], 0);
		assertEquals(a.real[2][3][0], q.real[2][3][0], 1e-4);
		assertEquals(a.imag[0][1][3], q.imag[0][1][3], 1e-4);
	}

	@Test
	public void fourierShrinkWithoutRegularizationDividesByThePsf() {
		FourierSpace[] f = productAndDivisor();
		// Called with 1e-3 and 0; the result is read from f[2], so the product is overwritten with
		// the quotient.
		DeconvolutionWavelets.FourierShrink(f[2], f[1], 1e-3, 0);
		assertQuotient(f[0], f[2]);
	}

	@Test
	public void divideStableZeroesSmallDivisorsAndKeepsItsInputs() {
		FourierSpace[] f = productAndDivisor();
		float before = f[2].real[2][3][0];
		assertQuotient(f[0], DeconvolutionWavelets.divideStable(f[2], f[1], 0.1f));
		assertEquals(before, f[2].real[2][3][0], 0);
		assertEquals(0.01f, f[1].real[1][1][1], 0);
	}

	@Test
	public void waveletShrinkBringsNoiseCloserToAConstant() {
		float [][] s = noisy(8, 8, 8, 10, 1, 8);
		float [] copy = s[3].clone();
		// Analysis and synthesis at 2 levels must give slice 4 back within 1e-4 and leave the
		// input array as it was.
		ImagePlus back = WaveDaub4.synthesis(WaveDaub4.analysis(image(s, 8, 8), 2), 2);
		assertArrayEquals(copy, s[3], 0);
		assertArrayEquals(s[3], (float [])back.getStack().getPixels(4), 1e-4f);
		float [][] constant = noisy(8, 8, 8, 10, 0, 0);
		ImagePlus shrunk = DeconvolutionWavelets.WaveletShrink(image(s, 8, 8), new double[] {1, 1}, 2, 1);
		assertTrue(rmse(constant, shrunk.getStack().getImageArray()) < rmse(constant, s));
		// the threshold is on the magnitude: -5 and 5 are kept and shrunk by 25/26, 2 is dropped
		float [][] sub = new float [8][64];
		// All three sit in the high x, y and z half [4,8) of an 8x8x8 cube, at index x+8*y; 25/26
		// is 5²/(5²+1).
		sub[5][5+8*5] = -5;
		sub[6][4+8*7] = 5;
		sub[7][6+8*4] = 2;
		Object [] t = DeconvolutionWavelets.wienerThresholding(sub, new double[] {1}, 8, 8, 8, 1, 1).getStack().getImageArray();
		assertEquals(-5*25/26f, ((float [])t[5])[5+8*5], 1e-5);
		assertEquals(5*25/26f, ((float [])t[6])[4+8*7], 1e-5);
		assertEquals(0, ((float [])t[7])[6+8*4], 0);
	}

	@Test
	public void getStatsEstimatesMeanDeviationsAndNoise() {
		float [][] s = noisy(32, 32, 8, 50, 3, 9);
		float [] stats = DeconvolutionWavelets.getStats(s, 32, 32, 8);
		double mean = 0, dist = 0;
		for (float [] p : s)
			for (float v : p)
				mean += v/(32*32*8.0);
		for (float [] p : s)
			for (float v : p)
				dist += (v-mean)*(v-mean);
		// stats[0] is the mean, stats[2] the unnormalized sum of squared deviations, and stats[1]
		// estimates the noise sigma of 3 within 0.45.
		assertEquals(mean, stats[0], 1e-3);
		assertEquals(dist, stats[2], dist*1e-4);
		assertEquals(3, stats[1], 0.45);
		// a single slice: its x-y high-high quadrant
		assertEquals(3, DeconvolutionWavelets.getStats(new Object[] {s[0]}, 32, 32, 1)[1], 0.6);
		// Odd length gives the middle value; even length gives the mean of the two middle values,
		// (2+3)/2.
		assertEquals(2, DeconvolutionWavelets.makeMedian(new float[] {3, 1, 2}), 0);
		assertEquals(2.5, DeconvolutionWavelets.makeMedian(new float[] {4, 1, 3, 2}), 0);
	}

	@Test
	public void scaleDependentVarianceScalesWithThePsfPower() {
		FourierSpace psf = randomSpectrum(8, 8, 4, 10);
		double [] v = DeconvolutionWavelets.scaleDependentVariance(psf, 2, 0);
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 8; y++)
				for (int z = 0; z < 4; z++) {
					// Doubling the spectrum must divide each level's variance by 4.
					psf.real[x][y][z] *= 2;
					psf.imag[x][y][z] *= 2;
				}
		double [] w = DeconvolutionWavelets.scaleDependentVariance(psf, 2, 0);
		for (int l = 0; l < 2; l++)
			assertEquals(v[l]/4, w[l], v[l]*1e-6);
		// the high-pass response is 0 at frequency 0, whatever the psf's phase
		FourierSpace dc = new FourierSpace(1, 1, 1);
		dc.imag[0][0][0] = 1;
		assertEquals(0, DeconvolutionWavelets.scaleDependentVariance(dc, 1, 0)[0], 1e-12);
	}
}
