package grid;

/** A projective transform: (x, y, 1) times the 3x3 matrix a11..a33, divided by the third column. */
public final class WarpTransform {
	public final float a11, a12, a13, a21, a22, a23, a31, a32, a33;

	public WarpTransform(float a11, float a12, float a13, float a21, float a22, float a23,
			float a31, float a32, float a33) {
		this.a11 = a11; this.a12 = a12; this.a13 = a13;
		this.a21 = a21; this.a22 = a22; this.a23 = a23;
		this.a31 = a31; this.a32 = a32; this.a33 = a33;
	}
}
