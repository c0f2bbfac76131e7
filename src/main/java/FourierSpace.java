/*
 * Holds a complex 3D spectrum as two parallel float arrays indexed [x][y][z] and moves data
 * between ImageJ stacks and that form. transform and transformXY run 1D FFTs along the rows and
 * then the columns of each slice, and transform also runs them along z. inverse undoes the
 * transform in the order y, z, x and builds a float stack from the real part. fillAll, fillSym,
 * fillHalf and half copy values between index positions to build larger or mirrored spectra from a
 * partial one, and the show methods display the real and imaginary parts as two stacks.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

/**
 * A class containing the 3D Fourier space of a FFT.
 * Functions to manipulate the Fourier Transform such
 * as filling all octants by symmetry arguments etc.
 */
public class FourierSpace {

	/**
	 * Real parts, indexed [x][y][z]; imag below has the same shape and indexing.
	 */
	public float [][][] real;
	public float [][][] imag;
	/**
	 * Grid size given to the constructor; some methods read the depth from real[0][0].length
	 * instead, which matches nz for arrays built here.
	 */
	public int nx,ny,nz;

	public FourierSpace(int nx, int ny, int nz) {
		real = new float[nx][ny][nz];
		imag = new float[nx][ny][nz];
		this.nx = nx;
		this.ny = ny;
		this.nz = nz;
	}

	/**
	 * Each s[z] must be a flat row-major float array of at least nx*ny values for slice z; s is
	 * only read, and the result overwrites real and imag.
	 */
	public void transform(Object [] s) {

		//FFT
		float[][][] real1 = new float [nx][ny][nz];
		float[][][] imag1 = new float [nx][ny][nz];
		FFT1D fft_z = new FFT1D(nz);

		//in x,y
		for (int z = 0; z < nz; z++) {
			float [] rex = new float [nx];
			float [] imx = new float [nx];
			for (int y = 0; y < ny; y++) {
				// Row y of slice z starts at offset nx*y, so with nx=4 and y=2 the copy starts at
				// element 8.
				System.arraycopy(s[z], nx*y, rex, 0, nx);
				// The imaginary input is cleared for every row because the previous row's result
				// is still in imx.
				for (int x = 0; x < nx; x++)
					imx[x] = 0;
				DeconvolutionFFT.doFFT1D(rex, imx);
				for (int x = 0; x < nx; x++) {
					real1[x][y][z] = rex[x];
					imag1[x][y][z] = imx[x];
				}
			}

			// The column pass needs buffers of length ny, and it transforms the row results in
			// place in real1 and imag1.
			rex = new float [ny];
			imx = new float [ny];
			for (int x = 0; x < nx; x++) {
				for (int y = 0; y < ny; y++) {
					rex[y] = real1[x][y][z];
					imx[y] = imag1[x][y][z];
				}
				DeconvolutionFFT.doFFT1D(rex, imx);
				for (int y = 0; y < ny; y++) {
					real1[x][y][z] = rex[y];
					imag1[x][y][z] = imx[y];
				}
			}
		}

		//in z
		double [] rez = new double [nz];
		double [] imz = new double [nz];
		for (int x = 0; x < nx; x++) {
			for (int y = 0; y < ny; y++) {
				for (int z = 0; z < nz; z++) {
					rez[z] = real1[x][y][z];
					imz[z] = imag1[x][y][z];
				}
				fft_z.transform(rez, imz, nz, 0);
				for (int z = 0; z < nz; z++) {
					real[x][y][z] = (float)rez[z];
					imag[x][y][z] = (float)imz[z];
				}
			}
		}

	}

	//return the backtransformed image
	public ImagePlus inverse(String title) {

		IJ.showStatus("Inverting");

		//FFT
		float[][] real1 = new float [nz][nx*ny];
		// Slices are kept flat and row-major, the layout an ImageStack slice uses, so the finished
		// slices can be added without repacking.
		float[][] imag1 = new float [nz][nx*ny];
		FFT1D fft_z = new FFT1D(nz);

		//in x,y
		for (int z = 0; z < nz; z++) {
			for (int y = 0; y < ny; y++) {
				for (int x = 0; x < nx; x++) {
					real1[z][x+nx*y] = real[x][y][z];
					imag1[z][x+nx*y] = imag[x][y][z];
				}
			}
		}
	
		// The inverse runs along y first, then z, then x; each pass reads the previous pass's
		// output from real1 and imag1.
		float [] rex = new float [ny];
		float [] imx = new float [ny];
		for(int z = 0; z < nz; z++) {
			for (int x = 0; x < nx; x++) {
				for (int y = 0; y < ny; y++) {
					rex[y] = real1[z][x+nx*y];
					imx[y] = imag1[z][x+nx*y];
				}

				DeconvolutionFFT.inverseFFT1D(rex, imx);

				for (int y = 0; y < ny; y++) {
					real1[z][x+nx*y] = rex[y];
					imag1[z][x+nx*y] = imx[y];
				}
			}
		}
		// Dropping the buffers lets their memory be reclaimed before the larger steps that follow.
		rex = null;
		imx = null;

		//in z
		double [] rez = new double [nz];
		double [] imz = new double [nz];
	
		for (int x = 0; x < nx; x++) {
			for (int y = 0; y < ny; y++) {
				for (int z = 0; z < nz; z++) {
					rez[z] = real1[z][x+nx*y];
					imz[z] = imag1[z][x+nx*y];
				}
				fft_z.inverse(rez, imz, nz, 0);
				for (int z = 0; z < nz; z++) {
					real1[z][x+nx*y] = (float)rez[z];
					imag1[z][x+nx*y] = (float)imz[z];
				}
			}
		}
		rez = null;
		imz = null;

		//Last transform in x,y
		float [] rex1 = new float [nx];
		float [] imx1 = new float [nx];
		for (int z = 0; z < nz; z++) 
			for (int y = 0; y < ny; y++) {
				System.arraycopy(real1[z], nx*y, rex1, 0, nx);
				System.arraycopy(imag1[z], nx*y, imx1, 0, nx);
				// Only the real result is written back on the next line, so the imaginary part is
				// discarded and the image holds the real part alone.
				DeconvolutionFFT.inverseFFT1D(rex1, imx1);

				System.arraycopy(rex1, 0, real1[z], nx*y, nx);
			}
		rex1 = null;
		imx1 = null;
		imag1 = null;

		//Create new image
		System.gc();
		// Each real1[z] becomes the pixel array of one nx by ny slice.
		ImageStack newStack = new ImageStack(nx, ny);
		for (int z = 0; z < nz; z++) {
			newStack.addSlice("", real1[z]);		
		}
		real1 = null;
		ImagePlus newImage = new ImagePlus(title, newStack); 
		newStack = null;
		return newImage;
	}


	public void ztransformation() {

		// The length comes from the arrays, not from nz.
		int L = real[0][0].length;
		double [] rez = new double [L];
		double [] imz = new double [L];

		FFT1D fft = new FFT1D(L);

		for (int x = 0; x < nx; x++) {
			for (int y = 0; y < ny; y++) {
				for (int z = 0; z < L; z++) {
					rez[z] = real[x][y][z];
					imz[z] = imag[x][y][z];
				}
				// Transforms each (x,y) line along z and overwrites both parts in place.
				fft.transform(rez, imz, L, 0);
				for (int z = 0; z < L; z++) {
					real[x][y][z] = (float)rez[z];
					imag[x][y][z] = (float)imz[z];
				}
			}
		}
	}

	/**
	 * fillAll must populate real and imag before the z transform reads them.
	 */
	public void ztransform(float [][][] re, float[][][] im) {
		fillAll(re,im);
		ztransformation();
	}

	//Fills all octants by symmetry argument
	public void fillAll(float[][][] r, float [][][] i) {

		// Input sizes may be smaller than this space; the input is copied to the low corner and
		// mirrored into the high x and y indices.
		int nx_in = r.length;
		int ny_in = r[0].length;
		int nz_in = r[0][0].length;

		int nz_out = real[0][0].length;

		int x=0, y=0, z=0;

		for (x = 0; x < nx_in; x++) {
			for (y = 0; y < ny_in; y++) {
				System.arraycopy(r[x][y], 0, real[x][y], 0, nz_in);
				System.arraycopy(i[x][y], 0, imag[x][y], 0, nz_in);
				// Entry x+1 lands at nx-x-1, so with nx=8 entry 1 goes to 7; values are copied
				// unchanged, not conjugated.
				if (y < ny_in-1 && x < nx_in-1) {
					System.arraycopy(r[x+1][y+1], 0, real[nx-x-1][ny-y-1], 0, nz_in);
					System.arraycopy(i[x+1][y+1], 0, imag[nx-x-1][ny-y-1], 0, nz_in);
					System.arraycopy(r[x][y+1], 0, real[x][ny-y-1], 0, nz_in);
					System.arraycopy(i[x][y+1], 0, imag[x][ny-y-1], 0, nz_in);
					System.arraycopy(r[x+1][y], 0, real[nx-x-1][y], 0, nz_in);
					System.arraycopy(i[x+1][y], 0, imag[nx-x-1][y], 0, nz_in);
				}
			}
		}

		// Plane z+1 is copied to nz_out-1-z, so with nz_out=8 plane 1 goes to 7; this reads the xy
		// mirror written above, so the two passes must run in this order.
		for (z = 0; z < nz_in-1; z++) {
			for (y = 0; y < ny_in; y++) {
				for (x = 0; x < nx_in; x++) {
					real[nx-1-x][ny-1-y][nz_out-1-z] =  real[nx-1-x][ny-1-y][z+1];
					real[nx-1-x][y][nz_out-1-z] =  real[nx-1-x][y][z+1];
					real[x][y][nz_out-1-z] =  real[x][y][z+1];
					real[x][ny-1-y][nz_out-1-z] =  real[x][ny-1-y][z+1];
					imag[nx-1-x][ny-1-y][nz_out-1-z] =  imag[nx-1-x][ny-1-y][z+1];
					imag[nx-1-x][y][nz_out-1-z] =  imag[nx-1-x][y][z+1];
					imag[x][y][nz_out-1-z] =  imag[x][y][z+1];
					imag[x][ny-1-y][nz_out-1-z] =  imag[x][ny-1-y][z+1];
				}
			}
		}
	}

	//returns a new FourierSpace of depth 2*nz-2 whose upper z values
	//are filled with the mirrored complex conjugate
	public FourierSpace fillSym() {

		// The depth copied comes from the arrays, while the new depth 2*nz-2 comes from the field;
		// with nz=5 the new depth is 8.
		int nz = real[0][0].length;
		int nz2 = 2*this.nz - 2;
		FourierSpace fourier = new FourierSpace(nx,ny,nz2);

		for (int y = 0; y < ny; y++) {
			for (int x = 0; x < nx; x++) {
				System.arraycopy(real[x][y], 0, fourier.real[x][y], 0, nz);
				System.arraycopy(imag[x][y], 0, fourier.imag[x][y], 0, nz);
			}
		}
		// Planes 1..nz-3 are mirrored with a negated imaginary part; with nz=5, planes 1, 2 and 3
		// go to 7, 6 and 5.
		for (int z = 0; z < nz-2; z++) {
			for (int y = 0; y < ny; y++) {
				for (int x = 0; x < nx; x++) {
					fourier.real[x][y][nz2-1-z] = real[nx-x-1][ny-1-y][z+1];
					fourier.imag[x][y][nz2-1-z] = -imag[nx-1-x][ny-1-y][z+1];
				}
			}
		}
		return fourier;
	}

	/**
	 * Copies within this object's own arrays, mirroring column x+1 to nx-x-1 (with nx=8, column 1
	 * to 7) and row y+1 to ny-y-1, for both parts in place.
	 */
	public void fillHalf(float[][][] r, float [][][] i) {
		for (int y = 0; y < ny-1; y++) {
			for (int x = 0; x < nx-1; x++) {
				System.arraycopy(real[x+1][y], 0, real[nx-x-1][y], 0, nz);
				System.arraycopy(real[x+1][y+1], 0, real[nx-x-1][ny-y-1], 0, nz);
				System.arraycopy(real[x][y+1], 0, real[x][ny-y-1], 0, nz);
				System.arraycopy(imag[x+1][y], 0, imag[nx-x-1][y], 0, nz);
				System.arraycopy(imag[x+1][y+1], 0, imag[nx-x-1][ny-y-1], 0, nz);
				System.arraycopy(imag[x][y+1], 0, imag[x][ny-y-1], 0, nz);
			}
		}
	}

	//make a new FourierSpace with the same values but
	//nz->nz+1
	public FourierSpace half() {
		// The extra top plane z=nz stays at Java's default of zero.
		FourierSpace fourier = new FourierSpace(nx,ny,nz+1);

		for (int y = 0; y < ny; y++) {
			for (int x = 0; x < nx; x++) {
				System.arraycopy(real[x][y], 0, fourier.real[x][y], 0, nz);
				System.arraycopy(imag[x][y], 0, fourier.imag[x][y], 0, nz);
			}
		}
		return fourier;
	}

	/**
	 * Displays the real and imaginary parts as two separate stacks, one slice per z, rather than
	 * combining them.
	 */
	public void showModulus(String rtitle) {
		ImageStack res1;
		ImageStack res2;

		res1 = new ImageStack(nx, ny);
		res2 = new ImageStack(nx, ny);

		// The two buffers are refilled for every slice before that slice is added.
		ImageAccess tmp1a = new ImageAccess(nx, ny);
		ImageAccess tmp1b = new ImageAccess(nx, ny);
		
		int nz = real[0][0].length;
		for (int z = 0; z < nz; z++) {
			for (int y = 0; y < ny; y++) {
				for (int x = 0; x < nx; x++) {
					tmp1a.putPixel(x,y,real[x][y][z]);
					tmp1b.putPixel(x,y,imag[x][y][z]);
				}	
			}
		
			res1.addSlice("Slice #"+z, tmp1a.createFloatProcessor().convertToFloat());
			res2.addSlice("Slice #"+z, tmp1b.createFloatProcessor().convertToFloat());
		}
			
		ImagePlus ip = new ImagePlus(rtitle+" Real", res1);
		ImagePlus ip1 = new ImagePlus(rtitle+" Imag", res2);
		ip.show("");
		ip1.show("");
	}

	/**
	 * Returns a new space with the same real values and negated imaginary values; f is not
	 * changed.
	 */
	static public FourierSpace complexConjugate(FourierSpace f) {
		FourierSpace g = new FourierSpace(f.nx, f.ny, f.nz);
		int nz = g.real[0][0].length;
		for (int z = 0; z < nz; z++) {
			for (int y = 0; y < f.ny; y++) {
				for (int x = 0; x < f.nx; x++) {
					g.real[x][y][z] = f.real[x][y][z];
					g.imag[x][y][z] = -f.imag[x][y][z];
				}
			}
		}	
		return g;
	}

	//inverse FFT along z of the real part
	public void inverseZ() {
		// The imaginary input is set to zero, so only the real part is transformed, but both parts
		// of the result are stored.
		double [] rez = new double [nz];
		double [] imz = new double [nz];
	
		FFT1D fft = new FFT1D(nz);
	
		for (int x = 0; x < nx; x++) {
			for (int y = 0; y < ny; y++) {
				for (int z = 0; z < nz; z++) {
					rez[z] = real[x][y][z];
					imz[z] = 0;
				}
				fft.inverse(rez, imz, nz, 0);
				for (int z = 0; z < nz; z++) {
					real[x][y][z] = (float)rez[z];
					imag[x][y][z] = (float)imz[z];
				}
			}
		}
	}

	//FFT in x and y of each slice, result stored in real/imag
	public void transformXY(Object [] s) {

		//FFT
		float[][][] real1 = new float [nx][ny][nz];
		// Unlike transform, there is no z pass, and the column pass writes straight into real and
		// imag.
		float[][][] imag1 = new float [nx][ny][nz];

		//in x,y
		for (int z = 0; z < nz; z++) {
			float [] rex = new float [nx];
			float [] imx = new float [nx];
			for (int y = 0; y < ny; y++) {
				System.arraycopy(s[z], nx*y, rex, 0, nx);
				for (int x = 0; x < nx; x++)
					imx[x] = 0;
				DeconvolutionFFT.doFFT1D(rex, imx);
				for (int x = 0; x < nx; x++) {
					real1[x][y][z] = rex[x];
					imag1[x][y][z] = imx[x];
				}
			}

			rex = new float [ny];
			imx = new float [ny];
			for (int x = 0; x < nx; x++) {
				for (int y = 0; y < ny; y++) {
					rex[y] = real1[x][y][z];
					imx[y] = imag1[x][y][z];
				}
				DeconvolutionFFT.doFFT1D(rex, imx);
				for (int y = 0; y < ny; y++) {
					real[x][y][z] = rex[y];
					imag[x][y][z] = imx[y];
				}
			}
		}
	}

	public void showHalfModulus(String rtitle) {
		ImageStack res1;
		ImageStack res2;

		// The stacks are sized to the non-negative frequency range, so with nx=256 the width is
		// 129.
		int nx1 = nx/2+1;
		int ny1 = ny/2+1;	

		res1 = new ImageStack(nx1, ny1);
		res2 = new ImageStack(nx1, ny1);

		ImageAccess tmp1a = new ImageAccess(nx1, ny1);
		ImageAccess tmp1b = new ImageAccess(nx1, ny1);
		
		// With a depth of 8 this shows 5 slices.
		int nz = real[0][0].length/2+1;
		for (int z = 0; z < nz; z++) {
			for (int y = 0; y < ny; y++) {
				for (int x = 0; x < nx; x++) {
					tmp1a.putPixel(x,y,real[x][y][z]);
					tmp1b.putPixel(x,y,imag[x][y][z]);
				}	
			}
		
			res1.addSlice("Slice #"+z, tmp1a.createFloatProcessor().convertToFloat());
			res2.addSlice("Slice #"+z, tmp1b.createFloatProcessor().convertToFloat());
		}
			
		ImagePlus ip = new ImagePlus(rtitle+" Real", res1);
		ImagePlus ip1 = new ImagePlus(rtitle+" Imag", res2);
		ip.show("");
		ip1.show("");
	}

}
