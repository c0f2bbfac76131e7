/*
 * Checks FourierSpace, a 3D discrete Fourier transform indexed real[x][y][z], on sizes that are
 * not powers of two (6x4x5). Stacks arrive as Object[] of float[] slices with pixel x+nx*y. The
 * tests check impulse spectra, the inverse round trip, a split x-y then z transform against the
 * whole one, the real-only inverse along z, the fill methods that complete a half spectrum by
 * conjugate symmetry, and the real and imaginary display stacks.
 */
import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.WindowManager;
import ij.macro.Interpreter;
import java.util.Random;
import org.junit.Test;

public class FourierSpaceTest {

	/**
	 * Uniform [0,1) values from a seeded Random; the Object[] matches what getImageArray returns.
	 */
	static Object [] randomStack(int nx, int ny, int nz, long seed) {
		Random random = new Random(seed);
		Object [] s = new Object [nz];
		for (int z = 0; z < nz; z++) {
			float [] p = new float [nx*ny];
			for (int i = 0; i < p.length; i++)
				p[i] = random.nextFloat();
			s[z] = p;
		}
		return s;
	}

	@Test
	public void transformOfImpulsesOnSizesNotPowersOfTwo() {
		Object [] s = randomStack(6, 4, 5, 0);
		for (int z = 0; z < 5; z++)
			java.util.Arrays.fill((float [])s[z], 0);
		((float [])s[0])[0] = 1;
		// A unit impulse at voxel (0,0,0) must give 1 in every bin with no imaginary part, so the
		// forward transform is not normalized.
		FourierSpace f = new FourierSpace(6, 4, 5);
		f.transform(s);
		for (int x = 0; x < 6; x++)
			for (int y = 0; y < 4; y++)
				for (int z = 0; z < 5; z++) {
					assertEquals(1, f.real[x][y][z], 1e-6);
					assertEquals(0, f.imag[x][y][z], 1e-6);
				}
		// an impulse at x=1, z=1 gives exp(-2*pi*i*(kx/6+kz/5))
		((float [])s[0])[0] = 0;
		((float [])s[1])[1] = 1;
		f.transform(s);
		// Checked at bin (2,3,3); the impulse is at y=0, so ky adds nothing to the phase.
		double phase = -2*Math.PI*(2/6.0+3/5.0);
		assertEquals(Math.cos(phase), f.real[2][3][3], 1e-6);
		assertEquals(Math.sin(phase), f.imag[2][3][3], 1e-6);
	}

	@Test
	public void inverseGivesTheStackBack() {
		Object [] s = randomStack(6, 4, 5, 1);
		FourierSpace f = new FourierSpace(6, 4, 5);
		f.transform(s);
		// The inverse must restore the values within 1e-5 and keep the given title and the 5
		// slices.
		ImagePlus imp = f.inverse("back");
		assertEquals("back", imp.getTitle());
		assertEquals(5, imp.getStackSize());
		for (int z = 0; z < 5; z++) {
			float [] p = (float [])imp.getStack().getPixels(z+1);
			for (int i = 0; i < 24; i++)
				assertEquals(((float [])s[z])[i], p[i], 1e-5);
		}
	}

	@Test
	public void splitTransformsMatchTheWholeOne() {
		Object [] s = randomStack(6, 4, 5, 2);
		FourierSpace whole = new FourierSpace(6, 4, 5);
		whole.transform(s);
		FourierSpace split = new FourierSpace(6, 4, 5);
		// transformXY followed by ztransformation must equal transform within 1e-4.
		split.transformXY(s);
		split.ztransformation();
		for (int x = 0; x < 6; x++)
			for (int y = 0; y < 4; y++)
				for (int z = 0; z < 5; z++) {
					assertEquals(whole.real[x][y][z], split.real[x][y][z], 1e-4);
					assertEquals(whole.imag[x][y][z], split.imag[x][y][z], 1e-4);
				}
		// inverseZ transforms the real part only: nz at z=0 gives 1 at every z
		FourierSpace f = new FourierSpace(2, 2, 5);
		for (int x = 0; x < 2; x++)
			for (int y = 0; y < 2; y++) {
				f.real[x][y][0] = 5;
				f.imag[x][y][2] = 7;
			}
		// The 7 put into imag at z=2 leaves no trace: real is 5/5=1 at every z and imag reads 0.
		f.inverseZ();
		for (int z = 0; z < 5; z++) {
			assertEquals(1, f.real[1][1][z], 1e-6);
			assertEquals(0, f.imag[1][1][z], 1e-6);
		}
	}

	@Test
	public void symmetryFillsMirrorAsDocumented() {
		FourierSpace f = new FourierSpace(3, 2, 5);
		Random random = new Random(3);
		for (int x = 0; x < 3; x++)
			for (int y = 0; y < 2; y++)
				for (int z = 0; z < 5; z++) {
					f.real[x][y][z] = random.nextFloat();
					f.imag[x][y][z] = random.nextFloat();
				}
		// From 5 input planes the z axis grows to 8; output plane 7-z holds the conjugate of input
		// plane z+1 at the mirrored x and y, 2-x and 1-y.
		FourierSpace g = f.fillSym();
		assertEquals(8, g.real[0][0].length);
		for (int x = 0; x < 3; x++)
			for (int y = 0; y < 2; y++)
				for (int z = 0; z < 5; z++) {
					assertEquals(f.real[x][y][z], g.real[x][y][z], 0);
					if (z < 3) {
						assertEquals(f.real[2-x][1-y][z+1], g.real[x][y][7-z], 0);
						assertEquals(-f.imag[2-x][1-y][z+1], g.imag[x][y][7-z], 0);
					}
				}
		// fillAll: input row x+1 lands at nx-x-1, plane z+1 at nz_out-1-z
		FourierSpace h = new FourierSpace(4, 2, 8);
		h.fillAll(f.real, f.imag);
		for (int z = 0; z < 4; z++) {
			assertEquals(f.real[1][0][0], h.real[3][0][0], 0);
			assertEquals(f.real[2][0][0], h.real[2][0][0], 0);
			assertEquals(f.imag[2][1][z+1], h.imag[2][1][7-z], 0);
		}
		// fillHalf, in place: (1,0) goes to (3,0), (0,1) to (0,3) and (1,1) to (3,3)
		h = new FourierSpace(4, 4, 2);
		for (int x = 0; x < 3; x++)
			for (int y = 0; y < 3; y++)
				for (int z = 0; z < 2; z++) {
					h.real[x][y][z] = random.nextFloat();
					h.imag[x][y][z] = random.nextFloat();
				}
		float [] expected = {h.real[1][0][1], h.imag[0][1][0], h.real[1][1][0]};
		h.fillHalf(h.real, h.imag);
		assertEquals(expected[0], h.real[3][0][1], 0);
		assertEquals(expected[1], h.imag[0][3][0], 0);
		assertEquals(expected[2], h.real[3][3][0], 0);
	}

	@Test
	public void showModulusShowsRealAndImaginaryStacks() {
		// Batch mode lets the shown stacks be fetched by title with WindowManager without opening
		// windows.
		Interpreter.batchMode = true;
		FourierSpace f = new FourierSpace(4, 6, 3);
		f.transform(randomStack(4, 6, 3, 4));
		f.showModulus("F");
		ImagePlus re = WindowManager.getImage("F Real");
		ImagePlus im = WindowManager.getImage("F Imag");
		assertEquals(3, re.getStackSize());
		// Voxel (x,y,z) appears as pixel (x,y) of slice z+1.
		assertEquals(f.real[1][2][1], re.getStack().getProcessor(2).getf(1, 2), 0);
		assertEquals(f.imag[3][5][2], im.getStack().getProcessor(3).getf(3, 5), 0);
		f.showHalfModulus("H");
		ImagePlus half = WindowManager.getImage("H Imag");
		// The half display is 3x4x2 for a 4x6x3 spectrum, n/2+1 in each dimension.
		assertEquals(3, half.getWidth());
		assertEquals(4, half.getHeight());
		assertEquals(2, half.getStackSize());
		assertEquals(f.imag[2][3][1], half.getStack().getProcessor(2).getf(2, 3), 0);
	}
}
