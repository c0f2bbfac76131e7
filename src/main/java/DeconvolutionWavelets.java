import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

/** Used for deconvolution by Wavelet shrinkage (see ForWaRD and WaRD) */
	
public class DeconvolutionWavelets {

	/** Function for forward deconvolution using
		2D Wavelet shrinkage and Wiener Filtering
		(see ForWaRD - Deconvolution).
		
		param stack stack of 2D images, that should be deconvoluted
		param psfImg the Fourier transform of the point spread function corresponding to the stack
		param noiseLevel2 regularization threshold of the Fourier shrinkage
		param level number of wavelet levels to process
		return deconvoluted stack*/

	public static ImagePlus forward(Object[] stack, FourierSpace psfImg, double noiseLevel2, int level){
		
		int nx = psfImg.nx; //size of the psf
		int ny = psfImg.ny; //size of the psf
		int nz = psfImg.nz;
		float[] stats = getStats(stack, nx, ny, nz);
		// stats[2] is 0 for a constant stack, and the float division then gives Infinity or NaN.
		float noiseLevel1=(float)(5.0*(nx*ny*nz*stats[1])/stats[2]); //noise level 

		//Forward
		FourierSpace inputFFT=new FourierSpace(psfImg.nx, psfImg.ny, psfImg.nz);
		inputFFT.transform(stack);
		// The regularization to is searched on the transformed input before it is shrunk in place.
		FourierShrink(inputFFT, psfImg, noiseLevel2, estimateTo(psfImg, inputFFT, stats));
		ImagePlus inputwiener=inputFFT.inverse("ForWaRD");

		//Backward
		double[] variances=scaleDependentVariance(psfImg, level, noiseLevel1);
		IJ.showStatus("Wavelets shrink");
		ImagePlus deconvoluted=WaveletShrink(inputwiener, variances, level, stats[1]);

		return deconvoluted;

	}

	/** Applies a regularized Wiener filter with the transfer function img2FM
		to img1FM (in place); coefficients with a power below noiseLevel2 are set to 0*/
	public static void FourierShrink(FourierSpace img1FM, FourierSpace img2FM, double noiseLevel2, float to) {
		
		float realR = 0;
		float imagR = 0;
		float realF1 = 0;
		float imagF1 = 0;
		float realF1MF0 = 0;
		float imagF1MF0 = 0;
		float denom = 0;
		float regularizedDenom = 0;
		float Faktor = 0;
		for(int k=0; k<img1FM.nz; k++){
			for(int i=0; i<img1FM.ny; i++){
				for(int j=0; j<img1FM.nx; j++) {
					/* psf */
					realR = (float)img2FM.real[j][i][k];
					imagR = (float)img2FM.imag[j][i][k];
					realF1 = (float)img1FM.real[j][i][k];
					imagF1 = (float)img1FM.imag[j][i][k];
					realF1MF0 = (float)(realR*realF1+imagR*imagF1);
					imagF1MF0 = (float)(imagF1*realR-realF1*imagR);
					denom = (float)(realR*realR+imagR*imagR);
					regularizedDenom = (float)(realR*realR+imagR*imagR+to);
					Faktor=(float)(denom/regularizedDenom);
					// Combined, the two factors give conj(psf)*input/(|psf|^2+to). Bins whose psf
					// power is below noiseLevel2 are zeroed, which also keeps a zero denom out of
					// the division as long as noiseLevel2 is positive.
					img1FM.real[j][i][k]=(float) (denom<(float)noiseLevel2 ? 0 : Faktor*realF1MF0/denom);
					img1FM.imag[j][i][k]=(float) (denom<(float)noiseLevel2 ? 0 : Faktor*imagF1MF0/denom);
				}
			}
		}
	}

	/** Finds the regularization parameter using an iterative bisection search */
	private static float estimateTo(FourierSpace impulseResponse, FourierSpace input, float[] stats) {

		float lowerBound=(float)0.0000001;
		float upperBound=(float)100000;
		float effectiveSize=(float)(upperBound-lowerBound);
		float epsilon=(float)0.2;
		float sign=1;
		float to=(lowerBound+upperBound)/(float)2, to1=0;
		float estimateError = estimateError(impulseResponse, input, to, stats);

		// Each pass probes the midpoint of the left half and then the right half, alternately, and
		// keeps whichever of to and the probe has the lower error. The search stops once the
		// bracket, starting at 1e-7..1e5, is at most 0.2 wide.
		while(effectiveSize>epsilon){
			sign=sign*(float)(-1);
			to1=sign==1? (lowerBound+to)/(float)2:(to+upperBound)/(float)2;
			float estA = estimateError(impulseResponse, input, to1, stats);

			if( to1>to){
				if (estA>estimateError) {
					upperBound=to1;
				}
				else{
					lowerBound=to;
					to=to1;
					estimateError = estA;
				}
			} else{
				if (estA>estimateError) {
					lowerBound=to1;
				}
				else{
					upperBound=to;
					to=to1;
					estimateError = estA;
				}
			}
			effectiveSize=upperBound-lowerBound;
		}
		return(to);
	}

	private static float estimateError(FourierSpace impulseResponse, FourierSpace input, float to, float[] stats) {

		float realA = 0;
		float imagA = 0;
		float realB = 0;
		float imagB = 0;

		int nxa = impulseResponse.nx;
		int nya = impulseResponse.ny;
		int nxb = input.nx;
		int nyb = input.ny;
		int nza = impulseResponse.nz;
		int nzb = input.nz;
		float sum = (float) 0.0;
		float sigma=nxa*nya*nza*stats[1]/stats[2];

		for (int k=0; k < nzb; k++)
			for (int j=0; j < nyb; j++)
				for(int i=0; i < nxb; i++) {
					realA = (float)input.real[i][j][k];
					imagA = (float)input.imag[i][j][k];
					realB = (float)impulseResponse.real[i][j][k];
					imagB = (float)impulseResponse.imag[i][j][k];
					float div=(float)(realA*realA+imagA*imagA);
					// Frequencies where the input power div is 0 contribute nothing, because the
					// second factor is then 0.
					sum += (float)(div == 0 ? realB*realB+imagB*imagB :
						(realB*(div/(div+(float)to))-realB)*(realB*(div/(div+(float)to))-realB)
						+(imagB*(div/(div+(float)to))-imagB)*(imagB*(div/(div+(float)to))-imagB))*
						(div == 0 ? 0 : (div/(div+(float)sigma)/(float)Math.sqrt(div)));
			}
		// Squared so that the search compares non-negative values.
		return (sum*sum);
	}

	/** Shrinkage of the noisy wavelet coefficients: coefficients below the
		scale dependent threshold are set to 0, the others are multiplied
		by x^2/(x^2+variance*noiseLevel)

		@param stackOrg ImagePlus with original stack 2D (+3rd dimension=level)
		@param variances array of doubles with the variance for the different levels
		@param level number of levels to process
		@param noiseLevel noise level of the stack

		@return ImagePlus with stack of deconvoluted 2D images */

	public static ImagePlus WaveletShrink(ImagePlus stackOrg, double[] variances, int level, float noiseLevel) {

		int maxlevel = level;//number of levels to process
		int nx = stackOrg.getWidth();
		int ny = stackOrg.getHeight();
		int nz = stackOrg.getStackSize(); 
		Object[] subbandsOrg;

		//Wavelet transform (Daub4) of stackOrg
		stackOrg = WaveDaub4.analysis(stackOrg, maxlevel);
		subbandsOrg = stackOrg.getStack().getImageArray();

		//Wiener thresholding of the wavelets subbands
		stackOrg = wienerThresholding(subbandsOrg, variances, nx, ny, nz, maxlevel, noiseLevel);

		//Inverse wavelet transform (Daub4) of stackOrg
		stackOrg = WaveDaub4.synthesis(stackOrg, maxlevel);

		return stackOrg;

	}

	/** Computes mean, noise sigma (median estimate) and sum of squared deviations of the stack*/

	public static float[] getStats(Object pixels[], int nx, int ny, int nz){

		int level1 = 1;
		float mean = 0;
		float sigma = 0;
		float sum=0;
		float dist=0;
		float[] stats=new float[3];

		ImageStack subbandsStackMain = new ImageStack(nx, ny);

		for (int j = 0; j < nz; j++){
			for(int i = 0; i < nx*ny; i++)
				sum= sum+((float[])pixels[j])[i];
			// The input pixel arrays become slices of the analysed stack; the sums above are taken
			// before the transform.
			subbandsStackMain.addSlice("", pixels[j]);
		}

		mean = sum/(nx*ny*nz);

		for (int j = 0; j < nz; j++)
			for(int i = 0; i < nx*ny; i++)
				dist= dist+(((float[])pixels[j])[i]-mean)*(((float[])pixels[j])[i]-mean);

		ImagePlus imp=new ImagePlus("", subbandsStackMain);

		imp = WaveDaub4.analysis(imp, level1);
		subbandsStackMain = imp.getStack();
		pixels = subbandsStackMain.getImageArray();
		subbandsStackMain=null;

		float[] list = new float[(int)(nx*ny/4)];

		getList(list, pixels, nx, ny, nz, 0);
		IJ.showStatus("Getting noise variance");
		float median1 = makeMedian(list);

		// getList overwrites every entry, so reusing the list that makeMedian sorted is fine.
		getList(list, pixels, nx, ny, nz, 1);
		float median2 = makeMedian(list);

		float median = (median1+median2)/2;
		// Median absolute deviation of the finest detail coefficients, scaled to a Gaussian sigma.
		// For example, a median of 0.6745 gives sigma 1.
		sigma = median/0.6745f;

		// Layout is [mean, noise sigma, sum of squared deviations]; forward and estimateError read
		// indices 1 and 2.
		stats[0]=mean;
		stats[1]=sigma;
		stats[2]=dist;

		return stats;

	}

	/** Need for the calculation of the noise variance*/

	private static void getList(float[] list, Object pixels[], int nx, int ny, int nz, int n){

		int nx1 = nx/2;
		int ny1 = ny/2;
		int nz1 = nz/2;

		for (int i=0; i < nx1; i++) {
			for (int j=0; j < ny1; j++) {
				// Reads the high-high quadrant of slice n+nz/2, or of the last slice if that is
				// past it, and stores absolute values row by row. For example, nx=ny=8 reads x
				// and y 4..7 into 16 entries.
				float value = ((float[])pixels[Math.min(n+nz1, nz-1)])[i+nx1+(j+ny1)*nx];
				list[i+nx1*j] = value >= 0 ? value : -value;
			}
		}
	}

	/** Wiener-thresholding routine*/

	public static ImagePlus wienerThresholding(Object[] subbandsOrg, double[] variances, int nx, int ny, int nz, int maxlevel, float noiseLevel1) {

		IJ.showStatus("Wiener thresholding");
		int krit = 0;
		float realS = 0;
		float tp = 0;
		float Sl2 = 0;

		ImageStack subbandsStackOrg = new ImageStack(nx, ny);
		int level1=0;
		krit = 2;

		/**Calculate the threshold in the case of a universal threshold*/
		double slog=Math.sqrt(2*Math.log(Math.sqrt(nx*ny*nz)));

		for(level1 = 0; level1 < maxlevel; level1++){

			/** fixed scale level dependent threshold tp[level1]*/

			tp = (float)(slog*variances[level1]);

			/**indices of the subband coefficients of the current level*/

			for(int k = nz/krit; k < 2*nz/krit; k++){
				for(int j = ny/krit; j < 2*ny/krit; j++){
					for(int i = nx/krit; i < 2*nx/krit; i++){
						realS = (float)(((float[])subbandsOrg[k])[i+nx*j]);
						//threshold
						((float[])subbandsOrg[k])[i+nx*j] = Math.abs(realS) > tp ? realS : 0;
						//deconvolution step
						Sl2 = (float)(realS*realS/(realS*realS+(float)variances[level1]*noiseLevel1));
						((float[])subbandsOrg[k])[i+nx*j] = (float)(((float[])subbandsOrg[k])[i+nx*j]*Sl2);

					}
				}
			}
			krit=krit*2;
		}

		for(int k = 0; k < nz; k++){
			subbandsStackOrg.addSlice("", subbandsOrg[k]);
		}

		return new ImagePlus("Shrinked", subbandsStackOrg);
	}

	/** Calculates the scale-dependent variances from the psf
		@param psfImg Fourier transform of the psf corresponding to the image
		@param level1 number of levels to be calculated
		@param noiseLevel1 regularization added to the power of the psf
		@return array of parameters (doubles) representing the level dependent variances*/

	public static double[] scaleDependentVariance(FourierSpace psfImg,
	    int level1, float noiseLevel1){

		int step=1;
		int stepNew=1;
		double phi1RT = 0;
		double phi1IT = 0;
		double xi = 0;
		double xiImp = 0;
		double vp = 0;
		double x = 0;
		double y = 0;
		double z = 0;

		double[] variances = new double[level1];
		for(int level=0; level < level1; level++)
			variances[level] = (float)0;
		// The sampling step doubles per level (1, 2, 4, ...), so level loop uses every 2^loop-th
		// frequency of each axis.
		for(int loop=0; loop < level1; loop++){
			for(int i=0; i < psfImg.nz; i=i+step){
				for(int j=0; j < psfImg.ny; j=j+step){
					for(int k=0; k < psfImg.nx; k=k+step) {

						x = 2*Math.PI*k/psfImg.nx;
						y = 2*Math.PI*j/psfImg.ny;
						z = 2*Math.PI*i/psfImg.nz;
						xi = Math.sqrt(x*x+y*y+z*z);

						/**Phi1 corresponds to h1 = {(1-sqrt(3))/4,(3-sqrt(3))/4,(3+sqrt(3))/4,(1+sqrt(3))/4}/sqrt2
						(the analysis filter in Fourier frequency)*/

						phi1RT = ((1-Math.sqrt(3))/4-Math.cos(xi)*(3-Math.sqrt(3))/4+Math.cos(2*xi)*(3+Math.sqrt(3))/4-Math.cos(3*xi)*(1+Math.sqrt(3))/4)/Math.sqrt(2); 
						phi1IT = (-Math.sin(-xi)*(3-Math.sqrt(3))/4+Math.sin(-2*xi)*(3+Math.sqrt(3))/4-Math.sin(-3*xi)*(1+Math.sqrt(3))/4)/Math.sqrt(2);

						vp = psfImg.real[k][j][i]*phi1RT-psfImg.imag[k][j][i]*phi1IT;

						xiImp = (psfImg.real[k][j][i]*psfImg.real[k][j][i]+psfImg.imag[k][j][i]*psfImg.imag[k][j][i]+(double)noiseLevel1);
						// Accumulates the power of psf times the Daub4 filter response, divided by
						// the squared regularized psf power.
						variances[loop]=variances[loop]+(vp*vp)/(xiImp*xiImp);
					}
				}
			}
			stepNew=2*stepNew;
			step=stepNew;

		}

		return(variances);
	}

	/** Calculates the median of an array of floats (by sorting the list and choose the appropriate middle value) */

	public static float makeMedian(float[] list){

		int len = list.length;
		float m = 0;
		int index, j;
		float t;

		// Sorts list in place, so callers lose the original order. The sort is quadratic in
		// length. An empty list reaches index -1 and throws.
		for(int i = 1; i < len; i++) {
			for(j = len-1; j >= i; j--) {
				if (list[j-1] > list[j]) {
					t = list[j-1];
					list[j-1] = list[j];
					list[j] = t;
				}
			}
		}
		if ( (len%2) == 1) {         // odd length
			index = (len-1)/2;
			m = list[index];
		} else {
			index = len/2 - 1;
			m = (list[index]+list[index+1])/2;
		}
		return(m);


	}

	/*** divides FourierSpace entrywise of FourierSpace sp1 by FourierSpace sp2.
		The result is returned and sp1 and sp2 are not changed.
		If any |sp2(k)|<eps (the absolute value of an entry of sp2)
		the corresponding entry of the result is set to 0.
	*/
	public static FourierSpace divideStable(FourierSpace sp1, FourierSpace sp2, float eps){

		FourierSpace quotient=new FourierSpace(sp1.nx, sp1.ny, sp1.nz);

		for(int i=0;i<sp1.nx;i++)
			for(int j=0;j<sp1.ny;j++)
				for(int k=0;k<sp1.nz;k++){
					float realA=sp1.real[i][j][k];
					float imagA=sp1.imag[i][j][k];
					float realB=sp2.real[i][j][k];
					float imagB=sp2.imag[i][j][k];
					float denominatorSquare=realB*realB+imagB*imagB;
					if(Math.sqrt(denominatorSquare)>=eps){
						// Multiplies by the conjugate of sp2 and divides by its power. Entries
						// with magnitude below eps are set to 0.
						quotient.real[i][j][k]=(realA*realB+imagA*imagB)/denominatorSquare;
						quotient.imag[i][j][k]=(imagA*realB-realA*imagB)/denominatorSquare;
					}
					else{
						quotient.real[i][j][k]=0;
						quotient.imag[i][j][k]=0;
					}

				}
		return quotient;
	}
}
