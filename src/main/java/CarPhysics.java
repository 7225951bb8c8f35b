/*
 * Advances one car along a looping track in fixed-point units where 1024 is one whole unit.
 * setInput moves the level that picks a speed limit and acceleration rate, or stores any other key
 * as the ongoing command. Each advance call then applies steering, bend pull, slide, hills,
 * braking or acceleration, and obstacle hits, using track tables held statically in RacingCanvas.
 * Passing the track end wraps trackProgress and adds a lap.
 */
import javax.microedition.lcdui.Canvas;

public final class CarPhysics {
    public int handling = 0;
    public int brakePower = 0;
    public int inputCommand = 0;
    public int steering = 0;
    public int lateralPos = 0;
    public int trackProgress = 0;
    public int slide = 0;
    public int level = 0;
    public int speed = 0;
    public int lapCount = 0;
    public int lastEventIndex = -1;
    public int gradient = 0;
    public int hillSegment = 0;
    public int gaugeLevel = 0;
    public short[] speedLimits = null;
    public short[] accelRates = null;

    public CarPhysics(int mode, byte[] settings) {
        if (mode == 0) {
            speedLimits = new short[] { 22, 45, 67, 89, 111, 134 };
            accelRates = new short[] { 30, 20, 15, 10, 5, 3 };
            handling = 10;
            brakePower = 40;
            // Settings tune the car: index 2 adds to handling and 1 to brakePower. Index 3 scales
            // limits by (tier + 17) / 17, and 0 scales rates by (tier + 18) / 18 before index 4 is
            // added; tier 3 turns the first limit into 22 * 20 / 17 = 25.
            if (settings != null) {
                handling   += settings[2] * 2;
                brakePower += settings[1] * 20;
                int gearboxTier = settings[3];
                for (int i = 0; i < speedLimits.length; ++i) {
                    speedLimits[i] = (short) (speedLimits[i] * (gearboxTier + 17) / 17);
                }
                int engineTier = settings[0];
                for (int i = 0; i < accelRates.length; ++i) {
                    accelRates[i] = (short) (accelRates[i] * (engineTier + 18) / 18 + settings[4]);
                }
            }
        } else if (mode == 1) {
            speedLimits = new short[] { 44, 68, 88, 106, 126, 147 };
            accelRates = new short[] { 40, 27, 20, 15, 8, 5 };
            handling = 14;
            brakePower = 80;
        }
    }

    public final void setInput(int input) {
        if (input == Canvas.UP) {
            if (level < speedLimits.length - 1) {
                ++level;
            }
        } else if (input == Canvas.DOWN) {
            if (level > 0) {
                --level;
            }
        } else {
            // Commands persist, so a held steer or brake keeps acting on every advance call until
            // another key replaces it.
            inputCommand = input;
        }
    }

    public final void advance(boolean forced) {
        int seg = trackProgress / 260;
        if (inputCommand == Canvas.LEFT) {
            if (steering > -8) {
                --steering;
            }
        } else if (inputCommand == Canvas.RIGHT) {
            if (steering < 8) {
                ++steering;
            }
        }
        // Steering stays within -8 to 8; full lock with handling 10 adds 8 * 10 * 1024 / 16 =
        // 5120, five units per call.
        lateralPos += steering * handling * 1024 / 16;
        int bendPull = -(RacingCanvas.trackBends[seg] * speed / 5 / 16);
        int lateralShift = bendPull + slide * 1024;
        // A collision slide applies in full once, then halves on each later call.
        slide = slide >> 1;
        lateralPos += lateralShift;
        lateralPos = Math.max(lateralPos, -90 * 1024);
        lateralPos = Math.min(lateralPos, 90 * 1024);
        // Adds the hill value of each segment passed since the previous call, wrapping around the
        // track, so gradient is the running sum of hill values reached.
        while (seg != hillSegment) {
            gradient += RacingCanvas.trackHills[hillSegment];
            hillSegment++;
            hillSegment %= RacingCanvas.trackLength;
        }
        // Friction is 1024, or half while sliding, less gradient * 16 / 12. A gradient of 12 gives
        // 1008, which scales both the limit and the acceleration.
        int frictionFactor = isSliding() ? 512 : 1024;
        frictionFactor -= gradient * 1024 / 64 / 12;
        int limit = speedLimits[level] * frictionFactor;

        if (inputCommand == Canvas.FIRE) {
            // Braking with brakePower 40 removes 4096 per call but stops at 10 units.
            speed -= brakePower * 1024 / 10;
            if (speed < 10 * 1024) {
                speed = 10 * 1024;
            }
        } else {
            int accel = accelRates[level] * frictionFactor / 10;
            if (speed < limit) {
                speed = Math.min(limit, speed + accel);
            } else if (speed > limit) {
                // Above the limit, such as after lowering the level, speed drops by at most two
                // units per call.
                speed = Math.max(limit, speed - 2 * 1024);
            }
        }
        trackProgress += speed / 1024;
        if (trackProgress >= RacingCanvas.trackLength * 260) {
            trackProgress -= RacingCanvas.trackLength * 260;
            lapCount++;
        }

        int obstacleAt;
        int lookAhead = speed / 1024 + 100;
        Obstacle hazard = null;

        // Check obstacles lying within the look-ahead distance.
        for (int i = 0; i < RacingCanvas.obstacleCount; ++i) {
            // The obstacle hit last is skipped, so one obstacle cannot slow the car on consecutive
            // calls.
            if (i != lastEventIndex) {
                obstacleAt = RacingCanvas.obstaclePos[i] * 260;
                if (obstacleAt >= trackProgress && obstacleAt < trackProgress + lookAhead) {
                    hazard = RacingCanvas.obstacles[RacingCanvas.obstacleKind[i]];
                    byte hazardLane = RacingCanvas.obstacleOffset[i];
                    int carWidth = 19;
                    if (hazard.collidesWith(hazardLane, lateralPos / 1024, carWidth)) {
                        lastEventIndex = i;
                        speed = speed * hazard.speedKept / 100;
                        slide = hazard.computeStep(hazardLane, lateralPos / 1024, lateralShift);
                        if (forced && hazard.sound != -1) {
                            RacingCanvas.queueEffect(hazard.sound);
                        }
                    }
                }
            }
        }
        // The gauge is speed in tenths of the current limit, capped at 9: 11 units against a limit
        // of 22 gives 5.
        gaugeLevel = Math.min(9, speed / 1024 * 10 / speedLimits[level]);
    }

    public final boolean isSliding() {
        return Math.abs(lateralPos / 1024) > 45;
    }
}
