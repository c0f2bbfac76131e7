import ij.ImagePlus;
import ij.ImageStack;

/**
 * Separable 3D orthonormal Daubechies-4 wavelet transform of a 32-bit stack, with periodic
 * boundaries, in Mallat layout: each level splits x, y and z of the low cube that the level
 * before left into a low half [0,n/2) and a high half [n/2,n). Each dimension must be
 * divisible by 2^level, except a single slice, which is split in x and y only. The input's
 * pixels are left as they are.
 */
public class WaveDaub4 {

	private static final double S3 = Math.sqrt(3);
	private static final double N = 4*Math.sqrt(2);
	//low-pass h and high-pass g
	private static final double [] H = {(1+S3)/N, (3+S3)/N, (3-S3)/N, (1-S3)/N};
	private static final double [] G = {H[3], -H[2], H[1], -H[0]};

	public static ImagePlus analysis(ImagePlus imp, int level) {
		float [][] v = copy(imp);
		for (int l = 0; l < level; l++)
			transform(v, imp.getWidth(), imp.getWidth()>>l, imp.getHeight()>>l, v.length>>l, true);
		return image(v, imp.getWidth(), imp.getHeight(), "Analysis");
	}

	public static ImagePlus synthesis(ImagePlus imp, int level) {
		float [][] v = copy(imp);
		for (int l = level-1; l >= 0; l--)
			transform(v, imp.getWidth(), imp.getWidth()>>l, imp.getHeight()>>l, v.length>>l, false);
		return image(v, imp.getWidth(), imp.getHeight(), "Synthesis");
	}

	//one level on the cube [0,sx) x [0,sy) x [0,sz): axes x, y, z in analysis, z, y, x in synthesis
	private static void transform(float [][] v, int nx, int sx, int sy, int sz, boolean analysis) {
		sz = Math.max(sz, 1);
		for (int a = 0; a < 3; a++) {
			int axis = analysis ? a : 2-a;
			int dx = axis == 0 ? 1 : 0;
			int dy = axis == 1 ? 1 : 0;
			int dz = axis == 2 ? 1 : 0;
			int n = axis == 0 ? sx : axis == 1 ? sy : sz;
			if (n == 1)
				continue;
			double [] in = new double [n];
			double [] out = new double [n];
			for (int z = 0; z < (dz == 1 ? 1 : sz); z++)
				for (int y = 0; y < (dy == 1 ? 1 : sy); y++)
					for (int x = 0; x < (dx == 1 ? 1 : sx); x++) {
						for (int i = 0; i < n; i++)
							in[i] = v[z+dz*i][x+dx*i+nx*(y+dy*i)];
						filter(in, out, analysis);
						for (int i = 0; i < n; i++)
							v[z+dz*i][x+dx*i+nx*(y+dy*i)] = (float)out[i];
					}
		}
	}

	//analysis: low half then high half of out; synthesis: the transpose
	private static void filter(double [] in, double [] out, boolean analysis) {
		int n = in.length;
		int h = n/2;
		for (int i = 0; i < n; i++)
			out[i] = 0;
		for (int i = 0; i < h; i++)
			for (int k = 0; k < 4; k++) {
				int j = (2*i+k) % n;
				if (analysis) {
					out[i] += H[k]*in[j];
					out[i+h] += G[k]*in[j];
				} else
					out[j] += H[k]*in[i]+G[k]*in[i+h];
			}
	}

	private static float [][] copy(ImagePlus imp) {
		ImageStack stack = imp.getStack();
		float [][] v = new float [stack.getSize()][];
		for (int z = 0; z < v.length; z++)
			v[z] = ((float [])stack.getPixels(z+1)).clone();
		return v;
	}

	private static ImagePlus image(float [][] v, int nx, int ny, String title) {
		ImageStack stack = new ImageStack(nx, ny);
		for (int z = 0; z < v.length; z++)
			stack.addSlice("", v[z]);
		return new ImagePlus(title, stack);
	}
}
