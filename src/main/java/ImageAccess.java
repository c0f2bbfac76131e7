import ij.process.FloatProcessor;

/**
 * A float image of nx x ny pixels, written pixel by pixel and handed out as a FloatProcessor.
 */
public class ImageAccess {

	private int nx, ny;
	private float [] pixels;

	public ImageAccess(int nx, int ny) {
		this.nx = nx;
		this.ny = ny;
		pixels = new float [nx*ny];
	}

	//a position outside the image is ignored
	public void putPixel(int x, int y, double value) {
		if (x >= 0 && x < nx && y >= 0 && y < ny)
			pixels[x+nx*y] = (float)value;
	}

	//returns a copy, so later putPixel calls leave the processor as it is
	public FloatProcessor createFloatProcessor() {
		return new FloatProcessor(nx, ny, pixels.clone());
	}
}
