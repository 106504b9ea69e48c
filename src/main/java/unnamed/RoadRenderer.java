/*
 * Draws a pseudo-3D road on a 240-pixel-wide view, splitting the ground from screen row 269 up to
 * 180 into 90 rows, each mapped through shared tables to a world distance and a width factor.
 * loadCurveData must run before setup, because setup ends in applyState, which reads curveData.
 * setup fills the static tables once, builds pre-scaled one-pixel road strips from the level's
 * road images, loads scenery and colours, then sets the curve geometry from a Player. Each frame,
 * drawBackground paints sky, scrolling scenery and ground, drawRoad bends each row's edges along
 * straight, circular-arc or angled parts, and drawHazard overlays a turn sign.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RoadRenderer {
    private static final RoadRenderer instance = new RoadRenderer();
    public Image[][] roadTiles;
    /**
     * Indexed by screen row with 0 at the bottom: the world distance that row shows,
     * 140*i/(100-i), so 0 at row 0, 140 at row 50 and 1132 at row 89.
     */
    static short[] distances = null;
    /**
     * drawRoad stores each row's unscaled left-edge offset here.
     */
    static short[] angles = null;
    /**
     * Per-row width factor where 256 means 1:1, applied with >>8.
     */
    static short[] scales = null;
    private short speed;
    /**
     * Sideways drift at distance i along a circle of radius 750, 750 - sqrt(750² - i²), which is 0
     * at i = 0.
     */
    private short[] leftCurve;
    /**
     * Same as leftCurve for a circle of radius 1110.
     */
    private short[] rightCurve;
    /**
     * Shifts both road edges, which sit at -cameraHeight and 360 - cameraHeight before scaling;
     * the default 180 puts them at -180 and 180 around screen column 120.
     */
    static short cameraHeight = 180;
    public short leftOffset;
    private short rightOffset;
    /**
     * Track entries from loadCurveData; drawHazard compares entry levelIndex with a travelled
     * distance and reads entry levelIndex+1's sign as turn direction and its magnitude as
     * sharpness.
     */
    static short[] curveData = null;
    /**
     * Picks, through colorIndexTable, which pair of laneColors the edge strips use.
     */
    byte colorIndex;
    public Image fgImage;
    private short fgWidth;
    /**
     * Left x of the foreground scenery; applyState centres it and drawBackground wraps it by
     * fgWidth.
     */
    short fgOffset;
    public Image bgImage;
    private short bgWidth;
    short bgOffset;
    private int[] laneColors;
    /**
     * Maps colorIndex to a laneColors slot; one stripe band uses that slot and the other band uses
     * the next one.
     */
    private short[] colorIndexTable;
    /**
     * Distance past the curve start at which the left edge's circular arc ends; set by
     * updateCurve.
     */
    private short leftLimit;
    private short rightLimit;
    /**
     * Sideways drift of the left edge at the end of its arc, from which the straight exit
     * continues.
     */
    private short leftAmplitude;
    private short rightAmplitude;
    /**
     * Added to each row's distance to choose its stripe band, so changing it moves the bands along
     * the road.
     */
    short distanceOffset;
    private final short wrapMask;
    /**
     * Turn magnitude above which drawRoad paints coloured edge strips.
     */
    private byte curveThreshold;
    /**
     * Reset by each drawRoad to one past the farthest row distance; in phase 1 it drops to the
     * nearest row whose outer edge lies on the straight exit.
     */
    static int nearestDistance;
    /**
     * Quarter wave for 0..90 degrees; sin and cos add 32768, so entry 0 yields 0 and entry 90
     * yields 65535, and callers scale with >>16.
     */
    private short[] sineTable;
    /**
     * Tangent for 0..88 degrees with 1024 as 1.0 (entry 45), used with >>10.
     */
    private short[] tanTable;
    /**
     * One row per level: the two road images whose first pixel row becomes strip sets 0 and 1.
     */
    public static final String[][] roadImagePaths = {
        {"/res/sea_road1.png", "/res/sea_road2.png"},
        {"/res/park_road1.png", "/res/park_road2.png"},
        {"/res/sha_road1.png", "/res/sha_road2.png"},
        {"/res/city_road1.png", "/res/city_road2.png"},
        {"/res/lipin_road1.png", "/res/lipin_road2.png"},
        {"/res/ice_road1.png", "/res/ice_road2.png"}
    };
    /**
     * One row per level: the foreground image, then the background image.
     */
    public static final String[][] fgImagePaths = {
        {"/res/sea_fg.png", "/res/sea_bg.png"},
        {"/res/park_fg.png", "/res/park_bg.png"},
        {"/res/sha_fg.png", "/res/sha_bg.png"},
        {"/res/city_fg.png", "/res/city_bg.png"},
        {"/res/lipin_fg.png", "/res/lipin_bg.png"},
        {"/res/ice_fg.png", "/res/ice_bg.png"}
    };

    private static int skyColor;
    private static int groundColor;
    /**
     * Indexed by level, like groundColors.
     */
    private static final int[] skyColors = {58879, 2134527, 15362331, 396127, 874, 2127802};
    private static final int[] groundColors = {16382344, 7388420, 15835458, 1847635, 16367936, 5280973};

	private RoadRenderer() {
		speed = 1;
		leftCurve = null;
		rightCurve = null;
		fgWidth = 320;
		bgWidth = 320;
		laneColors = new int[] { 8593152, 9013641, 8593152, 9013641, 16241159, 14540253 };
		colorIndexTable = new short[] { 2, 0, 0, 0, 0, 0, 0, 0, 0, 4, 2 };
		distanceOffset = 0;
		// 2^8 - 1 = 255.
		wrapMask = (short) (pow(2, 8) - 1);
		curveThreshold = 50;
		sineTable = new short[] { -32768, -31624, -30481, -29338, -28197, -27056, -25918, -24781, -23647, -22516, -21388,
				-20263, -19143, -18026, -16914, -15806, -14704, -13607, -12517, -11432, -10354, -9282, -8218, -7161,
				-6113, -5072, -4039, -3016, -2001, -996, -1, 985, 1960, 2925, 3879, 4821, 5753, 6672, 7579, 8475, 9357,
				10227, 11083, 11927, 12756, 13572, 14374, 15161, 15934, 16692, 17435, 18162, 18874, 19571, 20251, 20915,
				21563, 22194, 22809, 23406, 23987, 24550, 25096, 25624, 26134, 26627, 27101, 27557, 27995, 28414, 28815,
				29197, 29559, 29903, 30228, 30534, 30820, 31087, 31335, 31563, 31771, 31960, 32129, 32279, 32408, 32518,
				32607, 32677, 32727, 32757, 32767 };
		tanTable = new short[] { 0, 18, 36, 54, 72, 90, 108, 126, 144, 162, 181, 199, 218, 236, 255, 274, 294, 313,
				333, 353, 373, 393, 414, 435, 456, 477, 499, 522, 544, 568, 591, 615, 640, 665, 691, 717, 744, 772, 800,
				829, 859, 890, 922, 955, 989, 1024, 1060, 1098, 1137, 1178, 1220, 1265, 1311, 1359, 1409, 1462, 1518,
				1577, 1639, 1704, 1774, 1847, 1926, 2010, 2100, 2196, 2300, 2412, 2534, 2668, 2813, 2974, 3152, 3349,
				3571, 3822, 4107, 4435, 4818, 5268, 5807, 6465, 7286, 8340, 9743, 11704, 14644, 19539, 29324 };
	}

	public static RoadRenderer getInstance() {
		return instance;
	}

	/**
	 * level indexes the per-level path and colour arrays, while applyState takes its curve entry
	 * from the static Player.levelIndex.
	 */
	public final void setup(Player state, int level) throws Exception {
		initTables();
		loadRoadImages(level);
		loadLevelImages(level);
		applyState(state);
	}

	/**
	 * -(320 - 240) / 2 = -40 centres each 320-wide scenery image on the 240-wide view.
	 */
	public final void applyState(Player state) {
		updateCurve(Player.levelIndex + 1, state.segmentLength);
		bgOffset = (short) (-(bgWidth - 240) / 2);
		fgOffset = (short) (-(fgWidth - 240) / 2);
		cameraHeight = state.angle;
		distanceOffset = 0;
	}

	/**
	 * Layout: a short and two bytes that are skipped, the colour byte, a count byte, then that
	 * many big-endian shorts. Any failure, such as a short buffer or a negative count, closes the
	 * stream and is rethrown as a plain Exception after the cause is printed.
	 */
	public final void loadCurveData(byte[] data) throws Exception {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		try {
			dis.readShort();
			dis.readByte();
			dis.readByte();
			colorIndex = dis.readByte();
			byte dataLength = dis.readByte();
			curveData = new short[dataLength];
			
			for (int i = 0; i < curveData.length; i++) {
				curveData[i] = dis.readShort();
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				dis.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			throw new Exception("decode road data failed");
		}
	}

	/**
	 * Its body runs once per process because distances is static; each arc table is sized to the
	 * smaller of its radius and the farthest row distance + 1 (1133), so 750 and 1110 entries.
	 */
	private void initTables() throws Exception {
		if (distances == null) {
			int tableSize = 90;
			distances = new short[90];
			angles = new short[90];
			
			try {
				for (short i = 0; i < tableSize; i++) {
					distances[i] = (short) (140 * i / (100 - i));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			scales = new short[90];
			for (short i = 0; i < 90; i++) {
				// Perspective divide: row 0 gives 35840/140 - 1 = 255 and row 89 gives 35840/1272
				// - 1 = 27.
				scales[i] = (short) (35840 / (distances[i] + 140) - speed);
			}
			
			leftCurve = new short[Math.min(750, distances[89] + 1)];
			int radiusSq = 562500;
			for (int i = 0; i < leftCurve.length; i++) {
				// 562500 is 750²; the smallest argument sqrt gets here is 562500 - 749² = 1499.
				leftCurve[i] = (short) (750 - sqrt(radiusSq - i * i));
			}
			
			rightCurve = new short[Math.min(1110, distances[89] + 1)];
			radiusSq = 1232100;
			for (int i = 0; i < rightCurve.length; i++) {
				rightCurve[i] = (short) (1110 - sqrt(radiusSq - i * i));
			}
		}
	}

	/**
	 * Builds 160 strips per set with widths 40, 42 .. 358, stored at (width-40)/2, by
	 * nearest-neighbour shrinking of a 360-pixel source row. Existing strip images are redrawn
	 * rather than recreated, so a later level overwrites the same Image objects.
	 */
	private void loadRoadImages(int level) throws Exception {
		if (roadTiles == null) {
			roadTiles = new Image[2][160];
		}
		
		int[] leftRegion = new int[360];
		int[] rightRegion = new int[360];
		Image leftImage = Image.createImage(roadImagePaths[level][0]);
		// Requires each road image to be at least 360 pixels wide; only its top row is read.
		leftImage.getRGB(leftRegion, 0, 360, 0, 0, 360, 1);
		Image rightImage = Image.createImage(roadImagePaths[level][1]);
		rightImage.getRGB(rightRegion, 0, 360, 0, 0, 360, 1);
		
		for (int width = 40; width < 360; width += 2) {
			if (roadTiles[0][(width - 40) / 2] == null) {
				roadTiles[0][(width - 40) / 2] = Image.createImage(width, 1);
			}
			
			int[] scaledLeft = resizeColors(leftRegion, 360, 1, width, 1);
			roadTiles[0][(width - 40) / 2].getGraphics().drawRGB(scaledLeft, 0, width, 0, 0, width, 1, false);
			
			if (roadTiles[1][(width - 40) / 2] == null) {
				roadTiles[1][(width - 40) / 2] = Image.createImage(width, 1);
			}
			
			int[] scaledRight = resizeColors(rightRegion, 360, 1, width, 1);
			roadTiles[1][(width - 40) / 2].getGraphics().drawRGB(scaledRight, 0, width, 0, 0, width, 1, false);
		}
	}

	private void loadLevelImages(int level) throws Exception {
		fgImage = Image.createImage(fgImagePaths[level][0]);
		bgImage = Image.createImage(fgImagePaths[level][1]);
		groundColor = groundColors[level];
		skyColor = skyColors[level];
	}

	/**
	 * Arc length and exit drift for each edge from the turn angle, in 65536ths: at 30 degrees sin
	 * gives 32767 and cos gives 56755, so leftLimit = 750*32767>>16 = 374 and leftAmplitude = 750
	 * - 649 = 101. A positive entry gives the left edge the 750 radius and the right edge 1110; a
	 * negative one swaps them. sin never exceeds 65535, so the limits stay at most 749 and 1109,
	 * keeping drawRoad's arc lookups inside the tables.
	 */
	public final void updateCurve(int curveIndex, short segmentLength) {
		
		if (curveData[curveIndex] > 0) {
			leftLimit = (short) (750 * sin(segmentLength) >> 16);
			rightLimit = (short) (1110 * sin(segmentLength) >> 16);
			leftAmplitude = (short) (750 - (750 * cos(segmentLength) >> 16));
			rightAmplitude = (short) (1110 - (1110 * cos(segmentLength) >> 16));
		} else {
			rightLimit = (short) (750 * sin(segmentLength) >> 16);
			leftLimit = (short) (1110 * sin(segmentLength) >> 16);
			rightAmplitude = (short) (750 - (750 * cos(segmentLength) >> 16));
			leftAmplitude = (short) (1110 - (1110 * cos(segmentLength) >> 16));
		}
	}

	/**
	 * yPos 0 puts the background's bottom at 120 and anything else at 180; the foreground always
	 * rests at 180. When a layer scrolls fully past an edge it is shifted back by its width, and a
	 * second copy covers the side a single copy would leave bare: bgOffset 100 draws copies at
	 * -220 and 100.
	 */
	public final void drawBackground(Graphics g, int yPos) {
		int y = yPos == 0 ? 120 : 180;

		g.setColor(skyColor);
		g.fillRect(0, 0, 240, 200);
		
		if (bgOffset > 240) {
			bgOffset -= bgWidth;
			g.drawImage(bgImage, bgOffset, y, Graphics.BOTTOM | Graphics.LEFT);
		} else if (bgOffset > 0) {
			g.drawImage(bgImage, bgOffset - bgWidth, y, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(bgImage, bgOffset, y, Graphics.BOTTOM | Graphics.LEFT);
		} else if (bgOffset < -bgWidth) {
			bgOffset += bgWidth;
			g.drawImage(bgImage, bgOffset, y, Graphics.BOTTOM | Graphics.LEFT);
		} else if (bgOffset < bgWidth - 240) {
			g.drawImage(bgImage, bgOffset, y, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(bgImage, bgOffset + bgWidth, y, Graphics.BOTTOM | Graphics.LEFT);
		} else {
			g.drawImage(bgImage, bgOffset, y, Graphics.BOTTOM | Graphics.LEFT);
		}

		if (fgOffset > 240) {
			fgOffset -= fgWidth;
			g.drawImage(fgImage, fgOffset, 180, Graphics.BOTTOM | Graphics.LEFT);
			if (fgOffset > 0) {
				g.drawImage(fgImage, fgOffset - fgWidth, 180, Graphics.BOTTOM | Graphics.LEFT);
			}
		} else if (fgOffset > 0) {
			g.drawImage(fgImage, fgOffset - fgWidth, 180, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(fgImage, fgOffset, 180, Graphics.BOTTOM | Graphics.LEFT);
		} else if (fgOffset < -fgWidth) {
			fgOffset += fgWidth;
			g.drawImage(fgImage, fgOffset, 180, Graphics.BOTTOM | Graphics.LEFT);
			if (fgOffset < fgWidth - 240) {
				g.drawImage(fgImage, fgOffset + fgWidth, 180, Graphics.BOTTOM | Graphics.LEFT);
			}
		} else if (fgOffset < fgWidth - 240) {
			g.drawImage(fgImage, fgOffset, 180, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(fgImage, fgOffset + fgWidth, 180, Graphics.BOTTOM | Graphics.LEFT);
		} else {
			g.drawImage(fgImage, fgOffset, 180, Graphics.BOTTOM | Graphics.LEFT);
		}
		
		// Painted last so the ground wins rows 180..199, which the sky fill also covers.
		g.setColor(groundColor);
		g.fillRect(0, 180, 240, 90);
	}

	/**
	 * For each of the 90 rows, bottom to top, computes unscaled edge offsets, scales them by the
	 * row's factor and draws the pre-scaled strip of matching width, then optional edge strips and
	 * dashes. In phase 0 the curve starts at world distance target and timer is the distance
	 * travelled; in phase 1 distances count from the curve's start and remaining is the exit
	 * angle.
	 */
	public final void drawRoad(Graphics g, Player state) {
		short phase = state.phase;
		short levelIndex = Player.levelIndex;
		short curveStart = state.target;
		short travelled = state.timer;
		short segmentLength = state.segmentLength;
		short curveLeft = state.remaining;
		// One past any row distance, so an unchanged value means no row was found.
		nearestDistance = distances[distances.length - 1] + 1;
		
		for (short i = 0; i < 90; i++) {
			int renderMode = -1;
			int leftHazard = 0;
			int rightHazard = 0;
			
			if (phase == 0) {
				// On level 0, rows within 15 of world distance 3000 get dashes, and the two sides
				// of 3000 start them half a period apart.
				if (levelIndex == 0 && Math.abs(distances[i] + travelled - 3000) < 15 && distances[i] + travelled >= 3000) {
					renderMode = 1;
				} else if (levelIndex == 0 && Math.abs(distances[i] + travelled - 3000) < 15 && distances[i] + travelled < 3000) {
					renderMode = 0;
				}
				
				// Rows before the curve start stay straight; their edge strip depends on the
				// previous turn entry, which wraps to the last entry on level 0, and only while
				// the row's total distance is within the farthest row distance.
				if (distances[i] + travelled < curveStart) {
					if (travelled + distances[i] <= distances[distances.length - 1]) {
						if ((levelIndex != 0 && Math.abs(curveData[levelIndex - 1]) > curveThreshold) ||
							(levelIndex == 0 && Math.abs(curveData[curveData.length - 1]) > curveThreshold)) {
							leftHazard = 1;
						}
					}
					leftOffset = (short) (-cameraHeight);
				} else if (distances[i] + travelled - curveStart <= leftLimit) {
					if (Math.abs(curveData[levelIndex + 1]) > curveThreshold) {
						leftHazard = 1;
					}
					if (curveData[levelIndex + 1] > 0) {
						leftOffset = (short) (-cameraHeight - leftCurve[distances[i] + travelled - curveStart]);
					} else {
						leftOffset = (short) (-cameraHeight + rightCurve[distances[i] + travelled - curveStart]);
					}
				} else {
					if (Math.abs(curveData[levelIndex + 1]) > curveThreshold) {
						leftHazard = 1;
					}
					// Distance past the arc end times the exit slope: 100 units at 45 degrees adds
					// 100*1024>>10 = 100.
					int dist = (((distances[i] - leftLimit) - (curveStart - travelled)) * tan(segmentLength)) >> 10;
					if (curveData[levelIndex + 1] > 0) {
						leftOffset = (short) (-cameraHeight - leftAmplitude - dist);
					} else {
						leftOffset = (short) (-cameraHeight + leftAmplitude + dist);
					}
				}
				
				if (travelled + distances[i] < curveStart) {
					if (travelled + distances[i] <= distances[distances.length - 1]) {
						if ((levelIndex != 0 && Math.abs(curveData[levelIndex - 1]) > curveThreshold) ||
							(levelIndex == 0 && Math.abs(curveData[curveData.length - 1]) > curveThreshold)) {
							rightHazard = 1;
						}
					}
					// The straight road is 360 units wide, the width of the widest source strip.
					rightOffset = (short) (360 - cameraHeight);
				} else if (distances[i] + travelled - curveStart <= rightLimit) {
					if (Math.abs(curveData[levelIndex + 1]) > curveThreshold) {
						rightHazard = 1;
					}
					if (curveData[levelIndex + 1] > 0) {
						rightOffset = (short) (360 - cameraHeight - rightCurve[distances[i] + travelled - curveStart]);
					} else {
						rightOffset = (short) (360 - cameraHeight + leftCurve[distances[i] + travelled - curveStart]);
					}
				} else {
					if (Math.abs(curveData[levelIndex + 1]) > curveThreshold) {
						rightHazard = 1;
					}
					int dist = (((distances[i] - rightLimit) - (curveStart - travelled)) * tan(segmentLength)) >> 10;
					if (curveData[levelIndex + 1] > 0) {
						rightOffset = (short) (360 - cameraHeight - rightAmplitude - dist);
					} else {
						rightOffset = (short) (360 - cameraHeight + rightAmplitude + dist);
					}
				}
			} else if (phase == 1) {
				// No travelled term: inside the curve, row distance is already measured from the
				// curve's start.
				if (distances[i] <= leftLimit) {
					if (Math.abs(curveData[levelIndex]) > curveThreshold) {
						leftHazard = 1;
					}
					if (curveData[levelIndex] > 0) {
						leftOffset = (short) (-cameraHeight - leftCurve[distances[i]]);
					} else {
						leftOffset = (short) (-cameraHeight + rightCurve[distances[i]]);
					}
				} else {
					if (Math.abs(curveData[levelIndex]) > curveThreshold) {
						leftHazard = 1;
					}
					int dist = ((distances[i] - leftLimit) * tan(curveLeft)) >> 10;
					if (curveData[levelIndex] > 0) {
						leftOffset = (short) (-cameraHeight - leftAmplitude - dist);
						if (nearestDistance > distances[i]) {
							nearestDistance = distances[i];
						}
					} else {
						leftOffset = (short) (-cameraHeight + leftAmplitude + dist);
					}
				}
				
				if (distances[i] <= rightLimit) {
					if (Math.abs(curveData[levelIndex]) > curveThreshold) {
						rightHazard = 1;
					}
					if (curveData[levelIndex] > 0) {
						rightOffset = (short) (360 - cameraHeight - rightCurve[distances[i]]);
					} else {
						rightOffset = (short) (360 - cameraHeight + leftCurve[distances[i]]);
					}
				} else {
					if (Math.abs(curveData[levelIndex]) > curveThreshold) {
						rightHazard = 1;
					}
					int dist = ((distances[i] - rightLimit) * tan(curveLeft)) >> 10;
					if (curveData[levelIndex] > 0) {
						rightOffset = (short) (360 - cameraHeight - rightAmplitude - dist);
					} else {
						if (nearestDistance > distances[i]) {
							nearestDistance = distances[i];
						}
						rightOffset = (short) (360 - cameraHeight + rightAmplitude + dist);
					}
				}
			}

			angles[i] = leftOffset;
			// Edge x relative to column 120; at row 0 with cameraHeight 180: -180*255>>8 = -180
			// and 180*255>>8 = 179, width 359, selecting strip 159.
			int x = (leftOffset * scales[i]) >> 8;
			int x2 = (rightOffset * scales[i]) >> 8;
			int maxStep = x2 - x;
			
			// Clamping keeps (maxStep-40)/2 within 0..159; row 89's 37-pixel road uses the
			// 40-pixel strip.
			if (maxStep < 40) {
				maxStep = 40;
			}
			
			if (maxStep >= 360) {
				maxStep = 358;
			}
			
			// Bit 7 of distance plus offset alternates bands every 128 units; one band draws strip
			// set 1 with the higher colour slot, the other set 0 with the base slot.
			if ((((distanceOffset + distances[i]) >> 7) & 1) == 0) {
				g.drawImage(roadTiles[1][(maxStep - 40) / 2], 120 + x, 270 - i - 1, 0);
				int stepX = -1;
				if (leftHazard != 0) {
					// Edge strip length follows road width: 15 at 360 pixels, 1 at 40.
					stepX = 15 * maxStep / 360;
					g.setColor(laneColors[colorIndexTable[colorIndex] + 1]);
					g.drawLine(120 + x, 270 - i - 1, 120 + x + stepX, 270 - i - 1);
				}
				if (rightHazard != 0) {
					if (stepX == -1) {
						stepX = 15 * maxStep / 360;
					}
					g.setColor(laneColors[colorIndexTable[colorIndex] + 1]);
					g.drawLine(120 + x2 - stepX - 2, 270 - i - 1, 120 + x2 - 2, 270 - i - 1);
				}
			} else {
				try {
					g.drawImage(roadTiles[0][(maxStep - 40) / 2], 120 + x, 270 - i - 1, 0);
				} catch (Exception e) {
				}
				int stepX = -1;
				if (leftHazard != 0) {
					stepX = 15 * maxStep / 360;
					g.setColor(laneColors[colorIndexTable[colorIndex]]);
					g.drawLine(120 + x, 270 - i - 1, 120 + x + stepX, 270 - i - 1);
				}
				if (rightHazard != 0) {
					if (stepX == -1) {
						stepX = 15 * maxStep / 360;
					}
					g.setColor(laneColors[colorIndexTable[colorIndex]]);
					g.drawLine(120 + x2 - stepX - 2, 270 - i - 1, 120 + x2 - 2, 270 - i - 1);
				}
			}

			// Masking drops multiples of 256, which leaves bit 7 of every sum and so the band
			// pattern unchanged: 1001 becomes 233.
			if (distanceOffset > 1000) {
				distanceOffset = (short) (distanceOffset & wrapMask);
			}

			if (renderMode == 0) {
				g.setColor(16777215);
				for (int stepX = 15; stepX < 350; stepX += 30) {
					// Dashes 15 units long every 30 units from the left edge, scaled per row, each
					// end clipped to the right edge x2.
					g.drawLine(120 + ((leftOffset + stepX) * scales[i] >> 8), 270 - i - 1,
							120 + Math.min(x2, ((leftOffset + stepX) + 15) * scales[i] >> 8), 270 - i - 1);
				}
			} else if (renderMode == 1) {
				g.setColor(16777215);
				for (int stepX = 30; stepX < 360; stepX += 30) {
					g.drawLine(120 + ((leftOffset + stepX) * scales[i] >> 8), 270 - i - 1,
							120 + Math.min(x2, ((leftOffset + stepX) + 15) * scales[i] >> 8), 270 - i - 1);
				}
			}
		}
	}

	/**
	 * Shows a 48x48 turn sign at (120, 100) when the engine state is 1, levelIndex is even and
	 * entry levelIndex is under 3000 ahead of timer. Entry levelIndex+1 selects the source region
	 * by magnitude (above 70 uses x 0, else x 48) and the transform by sign; 6 and 7 are the
	 * Sprite rotate-270 and mirror-rotate-90 transforms.
	 */
	public final void drawHazard(Graphics g, Player state) {
		if (GameEngine.getState() == 1 && (Player.levelIndex & 1) == 0 && 
			curveData[Player.levelIndex] - state.timer < 3000) {
			
			short cornerDir = curveData[Player.levelIndex + 1];
			if (cornerDir > 0) {
				if (Math.abs(cornerDir) > 70) {
					g.drawRegion(GameEngine.raceShowImage, 0, 49, 48, 48, 6, 120, 100, Graphics.VCENTER | Graphics.HCENTER);
				} else {
					g.drawRegion(GameEngine.raceShowImage, 48, 49, 48, 48, 6, 120, 100, Graphics.VCENTER | Graphics.HCENTER);
				}
			} else {
				if (Math.abs(cornerDir) > 70) {
					g.drawRegion(GameEngine.raceShowImage, 0, 49, 48, 48, 7, 120, 100, Graphics.VCENTER | Graphics.HCENTER);
				} else {
					g.drawRegion(GameEngine.raceShowImage, 48, 49, 48, 48, 7, 120, 100, Graphics.VCENTER | Graphics.HCENTER);
				}
			}
		}
	}

	/**
	 * Nearest-neighbour resize in 16.16 fixed point, sampling the source at each destination
	 * pixel's centre and clamping to its bounds. Shrinking 360 to 40 gives scaleX 7281, so x 0
	 * samples 4 and x 39 samples 355. The result holds newWidth*newHeight pixels followed by the
	 * width and the height.
	 */
	private static int[] resizeColors(int[] colors, int oldWidth, int oldHeight, int newWidth, int newHeight)
			throws NullPointerException, IllegalArgumentException {
		int[] newColors = new int[newWidth * newHeight + 2];
		int scaleX = (newWidth << 16) / oldWidth;
		int scaleY = (newHeight << 16) / oldHeight;

		for (int y = 0; y < newHeight; y++) {
			for (int x = 0; x < newWidth; x++) {
				int oldY = ((y << 16) + (1 << 15)) / scaleY;
				int oldX = ((x << 16) + (1 << 15)) / scaleX;
				
				if (oldY < 0) {
					oldY = 0;
				}
				if (oldY >= oldHeight) {
					oldY = oldHeight - 1;
				}
				if (oldX < 0) {
					oldX = 0;
				}
				if (oldX >= oldWidth) {
					oldX = oldWidth - 1;
				}
				
				newColors[y * newWidth + x] = colors[oldY * oldWidth + oldX];
			}
		}

		newColors[newWidth * newHeight] = newWidth;
		newColors[newWidth * newHeight + 1] = newHeight;
		return newColors;
	}

    /**
     * Folds the angle into 0..359 and reflects it onto the quarter table: 0 gives 0 and 90 gives
     * 65535.
     */
    private int sin(int angle) {
        int tempAngle;
        if ((tempAngle = angle % 360) < 0) {
            tempAngle += 360;
        }
        if (tempAngle <= 90) {
            return sineTable[tempAngle] + 32768;
        } else if (tempAngle < 180) {
            return sineTable[180 - tempAngle] + 32768;
        } else if (tempAngle < 270) {
            return -sineTable[tempAngle - 180] + 32768;
        } else {
            return -sineTable[360 - tempAngle] + 32768;
        }
    }

    /**
     * Reads the same quarter table backwards: cos(0) gives 65535 and cos(90) gives 0.
     */
    private int cos(int angle) {
        int tempAngle;
        if ((tempAngle = angle % 360) < 0) {
            tempAngle += 360;
        }
        if (tempAngle <= 90) {
            return sineTable[90 - tempAngle] + 32768;
        } else if (tempAngle < 180) {
            return -sineTable[tempAngle - 90] + 32768;
        } else if (tempAngle < 270) {
            return -sineTable[270 - tempAngle] + 32768;
        } else {
            return sineTable[tempAngle - 270] + 32768;
        }
    }

    /**
     * Angles outside 0..88 throw, so a segmentLength or remaining beyond that range aborts
     * drawRoad.
     */
    private int tan(int angle) {
        if (angle <= 88 && angle >= 0) {
            return tanTable[angle];
        } else {
            throw new ArithmeticException("tan():angle > 88 or angle <0");
        }
    }

    /**
     * Integer Newton iteration started at n/2 and run a fixed 32 times.
     */
    private static int sqrt(int n) {
        if (n < 0) {
            throw new ArithmeticException("sqrt():number < 0");
        }
        if (n == 0) {
            return 0;
        }
        int tempRoot;
        tempRoot = n >> 1;
        for (int i = 0; i < 32; i++) {
            tempRoot = (tempRoot + n / tempRoot) >> 1;
        }
        if (tempRoot < 0) {
            throw new ArithmeticException("sqrt():overflow");
        }
        return tempRoot;
    }

    /**
     * Repeated multiplication; exp of 0 or less returns 1.
     */
    public static int pow(int base, int exp) {
        int result = 1;
        for (int i = 0; i < exp; i++) {
            result *= base;
        }
        return result;
    }
}
