/*
 * Holds fixed stage data as constants: two Micro3D vectors that differ only in the sign of x, two
 * texture names left null, two routes of two-value rows, and four anchor tables of three-value
 * rows.
 */
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class StageConfig {

	public static final Vector3D vectorRight 
		= new Vector3D(711,0,4033);
	public static final Vector3D vectorLeft
		= new Vector3D(-711,0,4033);

	
	public static final String hoopTexture = null;
	public static final String mineTexture = null;
	
	/**
	 * Each route row holds two values; the first two rows of orbitAltRoute are equal.
	 */
	public static final int[][] orbitAltRoute = {
			{ 7000,10000},
			{ 7000,10000},
			{-7000,10000},
			{-7000, 3000},
			{ 7000, 3000}
	};
	/**
	 * The fourteen rows are the same seven rows given twice in a row.
	 */
	public static final int[][] circlerRoute = {
			{ 7000, 5000},
			{    0, 5000},
			{    0,10000},
			{    0, 5000},
			{-7000, 5000},
			{    0, 5000},
			{    0, 1000},
			{ 7000, 5000},
			{    0, 5000},
			{    0,10000},
			{    0, 5000},
			{-7000, 5000},
			{    0, 5000},
			{    0, 1000},
	};


	/**
	 * In every anchor table the third value rises from row to row, so each table is in ascending
	 * order of that value.
	 */
	public final static int[][] noseGunAnchors = {
			{     10000,      10000, 1486528},
			{    -10000,      10000, 1536528},
			{    -10000,       3000, 1586528},
			{     10000,       3000, 1686528},
	};	

	/**
	 * The last two rows share x and y and differ only in their third value.
	 */
	public final static int twinGunAnchors[][] = {
			{ 8000, 6846, 1354526},
			{-8000, 6846, 1374482},
			{    0, 6846, 1394554},
			{ 8000, 9846, 1414551},
			{ 8000, 6846, 1439175},
			{-8000, 6846, 1459131},
			{    0, 6846, 1479203},
			{ 8000, 9846, 1499200},
			{ 8000, 6846, 1524476},
			{-8000, 6846, 1544432},
			{    0, 6846, 1564504},
			{ 8000, 9846, 1584501},
			{ 8000, 6846, 1604530},
			{-8000, 6846, 1624486},
			{    0, 6846, 1644558},
			{    0, 6846, 1694558}
	};	

	public static final int[][]bellyGunAnchors = {
			{     8000,    19600,  758368},
			{    -8000,    19600,  800000},
			{    -8000,        0,  850000},
			{     8000,        0,  926208}
	};
	
	public static final int sideGunAnchors [][] = {
			{7000 , 0, 822211},
			{-7000 , 0, 886170},
			{7000 , 0, 953605},
			{-7000 , 0, 1023638},
			{7000 ,  0, 1089956}
	};
	
}
