import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Obstacle
{
	private Image[] frames = null;
	private int kind = -1;
	public int speedKept = 0;
	public int speed = 0;
	public int mode = 0;
	public int sound = -1;
	public int extent = -1;

	// size thresholds in percent, one per image frame
	private static int[] scaleSteps = new int[]{100,75,56,42,31,23};
	// values for internal drawing
	private static int originX, originY;
	private static int zoom;

	/**
	 * Image based obstacle.
	 */
	public Obstacle(String fileName, int speedKept1, int speed1, int mode1, int sound1)
	{
		frames = RacingCanvas.loadImages(fileName);
		speedKept = speedKept1;
		speed = speed1;
		mode = mode1;
		sound = sound1;
		// Half the first frame's width as a percent of groundWidth. A 40 px frame on a 200 px
		// ground gives 4000/200 = 20, then 10.
		extent =
			(frames[0].getWidth() * 100/RacingCanvas.groundWidth >> 1);
	}

	/**
	 * Pixel-drawn obstacles.
	 */
	public Obstacle(int kind1, int speedKept1, int speed1, int mode1, int sound1)
	{
		kind = kind1;
		speedKept = speedKept1;
		speed = speed1;
		mode = mode1;
		sound = sound1;

		// extent defined by hand when no images for the obstacle are used
		switch (kind)
		{
			case 3: // wall, 120x80 px
				extent = 60;
				break;
			case 4: // tower, 80x60 px
				extent = 40;
				break;
			case 5: // poles
				extent = 2;
				break;
		}
	}

	public final void draw(int x, int y, int zoom1)
	{
		if (frames != null)
		{
			// zoom1 must be nonzero. The loop picks the smallest frame whose threshold still
			// covers size: 20 selects frame 5 and 76 selects frame 0. Sizes above 100 also fall
			// back to frame 0.
			int size = 38000/zoom1;
			// pick the image frame matching the distance
			int frame = 0;
			for (int i = scaleSteps.length - 1; i >= 0; i--)
			{
				if (size <= scaleSteps[i])
				{
					frame = i;
					break;
				}
			}
			RacingCanvas.graphics.drawImage(frames[frame], x, y,
				Graphics.BOTTOM | Graphics.HCENTER);
		}
		else
		{
			// fillScaledRect reads these statics, so they must be set before any shape is drawn.
			originX = x;
			originY = y;
			zoom = zoom1;

			// shapes drawn per kind
			switch (kind)
			{
				case 0:
					// checkered stripes
					for (int j = 0; j < 3; j++)
					{
						for (int i = 0; i < 7; i++)
						{
							RacingCanvas.graphics.setColor((j + i)%2 != 0
								? 0xFFFFFF : 0);
							// 16px wide, 6 px high
							fillScaledRect(-45 + i*15,
								-70 + 1*15/3 * j, 16, 6);
						}
					}
					RacingCanvas.graphics.setColor(0x778888);
					// tubes, 4px wide, 70px high
					fillScaledRect(-55, -70, 4, 70);
					fillScaledRect(55, -70, 4, 70);
					break;
				case 1:
					// bar with two blocks and a gap
					RacingCanvas.graphics.setColor(0x333333);
					fillScaledRect(0, -80, 340, 20);
					RacingCanvas.graphics.setColor(0);
					fillScaledRect(-110, -62, 120, 62);
					fillScaledRect( 110, -62, 120, 62);
					break;
				case 2:
					RacingCanvas.graphics.setColor(0xFFC338);
					// block, 110x15
					fillScaledRect(0, -70, 110, 15);
					RacingCanvas.graphics.setColor(0x778888);
					// tubes, 4x70px
					fillScaledRect(-55, -70, 4, 70);
					fillScaledRect(55, -70, 4, 70);
					break;
				case 3: // wall, 120x80 px
					RacingCanvas.graphics.setColor(0x776666);
					fillScaledRect(0, -80, 120, 80);
					break;
				case 4: // tower, 80x60 px
					RacingCanvas.graphics.setColor(0x777788);
					fillScaledRect(0, -60, 80, 60);
					break;
				case 5: // poles
					RacingCanvas.graphics.setColor(0xaaaaaa);
					fillScaledRect(0, -60, 4, 60);
					break;
			}
		}
	}

	/**
	 * Fill a rectangle. Simple method for drawing obstacles. Coordinates are
	 * relative to the obstacle's base point and are scaled by the zoom.
	 */
	private void fillScaledRect(int x, int y, int w, int h)
	{
		// x is the rectangle's center and y its top, both relative to the base point. Multiplying
		// before dividing keeps precision: with groundWidth 176 and zoom 380, each unit becomes
		// 1.76 px.
		int xt = originX + (x - w/2) * RacingCanvas.groundWidth * 380/zoom/100;
		int yt = originY + y * RacingCanvas.groundWidth * 380/zoom/100;
		int wt = w * RacingCanvas.groundWidth * 380/zoom/100;
		int ht = h * RacingCanvas.groundWidth * 380/zoom/100;
		RacingCanvas.graphics.fillRect(xt, yt, wt, ht);
	}

	/**
	 * Checks if the given position coincides with the obstacle.
	 *
	 * @param px position-X to test against
	 * @param carX center position of the tested object
	 * @param width width of object
	 *
	 * @return true if crashed, false otherwise
	 */
	public final boolean collidesWith(int px, int carX, int width)
	{
		int left = carX - (width >> 1);
		int right = carX + (width >> 1);
		// obstacles with a known extent
		if (extent != -1)
		{
			// check for overlap between the two intervals
			if (left < px + extent && right > px - extent)
			{
				return true;
			}
			return false;
		}
		else
		{
			// fixed-area obstacles
			switch (kind)
			{
				case 1: // obstacle with a gap in the middle
					// px is not used here. The car collides unless it lies wholly within -50 to
					// 50. Kinds 0 and 2 never collide.
					if (right > 50 || left < -50)
					{
						return true;
					}
					break;
			}
		}
		return false;
	}

	public final int computeStep(int obstacleX, int playerPosX, int lateralShift)
	{
		int mv = 0;

		if (mode == 0) // follow the player
		{
			mv = (obstacleX <= playerPosX) ? speed : -speed;
		}
		else if (mode == 1) // opposite side of screen
		{
			mv = (playerPosX <= 0) ? speed : -speed;
		}
		else if (mode == 2) // cluttering
		{
			if (lateralShift == 0) // not moving sideways
			{
				// With no sideways shift, this moves toward the player one unit slower, never
				// below 0. Unknown modes return 0.
				mv = (obstacleX <= playerPosX) ?
					Math.max(0, speed - 1) : -Math.max(0, speed - 1);
			}
			else
			{
				// push along the sideways movement
				mv = (lateralShift <= 0) ? -speed : speed;
			}
		}
		return mv;
	}

}
