import ij.IJ;
import ij.ImagePlus;
import ij.process.ImageConverter;

/**
 * Deconvolves a TIFF stack with a TIFF PSF by ForWaRD and saves the result as a TIFF.
 * Arguments: stack.tif psf.tif noiseLevel2 levels out.tif. The PSF has the stack's size,
 * sums to 1 and has its peak at voxel (0,0,0).
 */
public class ForwardExample {

	public static void main(String [] args) {
		if (args.length < 5) {
			System.out.println("usage: ForwardExample stack.tif psf.tif noiseLevel2 levels out.tif");
			return;
		}
		ImagePlus stack = open(args[0]);
		ImagePlus psf = open(args[1]);
		if (stack == null || psf == null)
			return;

		FourierSpace psfFourier = new FourierSpace(psf.getWidth(), psf.getHeight(), psf.getStackSize());
		psfFourier.transform(psf.getStack().getImageArray());
		ImagePlus result = DeconvolutionWavelets.forward(stack.getStack().getImageArray(), psfFourier,
			Double.parseDouble(args[2]), Integer.parseInt(args[3]));

		IJ.saveAsTiff(result, args[4]);
		System.out.println("wrote " + args[4] + ": " + result.getWidth() + " x " + result.getHeight()
			+ " x " + result.getStackSize());
	}

	//opens a TIFF as 32-bit, or says that it cannot
	private static ImagePlus open(String path) {
		ImagePlus imp = IJ.openImage(path);
		if (imp == null)
			System.out.println("cannot open " + path);
		else if (imp.getBitDepth() != 32)
			new ImageConverter(imp).convertToGray32();
		return imp;
	}
}
