/*
 * Simulates one racing car per instance. Input from the player, from a playback stream or from a
 * steering AI is turned into steering and velocity by applyInput. physicsStep then moves the car,
 * bounces it, resolves contact with scenery and other cars, and ends timed action states. Track
 * progress comes from static helpers that search the waypoint triples in GameMidlet.trackPath and
 * return their results through the static pathX, pathY, nearestTrackPos and nearestIndex fields,
 * so a caller must read those fields right after the call. checkLap turns progress into lap counts
 * and lap times, and the paint methods draw from the screenX, screenY and jumpHeight values that
 * physicsStep sets.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Vehicle entity: position, steering, velocity, held item, and physics/state.
 */
public final class Vehicle {
	/**
	 * Race progress as trackPos plus lapBase; it is only ever raised, and getPosition ranks cars
	 * by comparing it.
	 */
	public int lapIndex = -1;
	public int lapsLeft = 0;
	/**
	 * Grows by trackLength on each counted lap, so lapIndex keeps rising across the finish line
	 * instead of falling back to zero.
	 */
	public int lapBase = 0;
	/**
	 * sendEvent plays sounds only while this is 0; its low four bits are also packed into the
	 * spawn value for item 13.
	 */
	public int lastPlace;
	public int pauseTicks;
	public short objectId;
	/**
	 * Holds the trackPath index of the last matched waypoint, not a lane, and seeds the next
	 * waypoint search; 5 is the index of the first waypoint.
	 */
	public int targetLane;
	/**
	 * Progress value read from the last matched waypoint; checkLap compares each new value against
	 * it before it is overwritten.
	 */
	public int trackPos;
	public int aiLevel;
	public int heading;
	public int speed;
	/**
	 * Counts AI calls without a steering correction; once it passes maxStraight, a correction is
	 * forced even for small heading errors.
	 */
	public int stuckCount;
	/**
	 * Progress distance ahead of trackPos at which the AI picks its target point.
	 */
	public int patience;
	/**
	 * While nonzero, the AI aims from its current tile with wider tolerances and always adds its
	 * aim offsets.
	 */
	public int driftTimer;
	public int aimX;
	public int aimY;
	public boolean finished;
	public boolean recording;
	public boolean onShortcut = false;
	public int noProgress;
	public int actionTimer = 0;
	public byte animFrame;
	public byte baseFrame;
	/**
	 * -1 means no item; applyInput clears it after any use.
	 */
	public int heldItem;
	/**
	 * Finishing order taken from raceClock, or -1 while still racing.
	 */
	public int rank = -1;
	/**
	 * Either 0 or 16; selects one half of the 32-entry overlay tables.
	 */
	public byte frameOffset;
	public byte carType = 0;
	/**
	 * Each table is indexed by carType; maxSpeedTable scales thrust in applyInput.
	 */
	public static final short[] maxSpeedTable = { 80, 93, 83, 77, 72, 67 };
	/**
	 * Added to the zoom-level lane offset to set how quickly velocity closes on its target.
	 */
	public static final short[] accelTable = { 1, 1, 0, 1, 2, 4 };
	/**
	 * Range of the random aim offsets that resetAi draws.
	 */
	public static final short[] gripTable = { 70, 110, 80, 70, 60, 50 };
	/**
	 * Action 6 sets this to 1 | 0x2580, which is bit 0 plus a countdown of 300 physics steps in
	 * bits 5 and up.
	 */
	public short powerFlags = 0;
	/** Per action state: fall acceleration, bounce strength, movement scale. */
	public static short[][] stateParams = {
		    {2, 8,  2},
		    {3, 8,  3},
		    {0, 10, 0},
		    {3, 12, 2},
		    {1, 5,  3},
		    {2, 8,  2},
		    {2, 8,  2},
		    {0, 5,  0},
		    {0, 5,  0},
		    {2, 8,  2},
		    {2, 8,  2},
		    {2, 8,  1},
		};
	public short actionState = 0;
	public byte shortcutFlag = 0;
	public boolean drawDirty = false;
	public boolean showBoost;
	/**
	 * Static counter that hands out finishing ranks; every constructor resets it to 0.
	 */
	public static int raceClock = 0;
	/**
	 * While positive, items cannot be used; it counts down only on calls that do not use an item.
	 */
	public int slipTimer = 0;
	/**
	 * While positive, applyInput forces fire on every call, and each item use removes one count.
	 */
	public int boostTimer = 0;
	public int doneFlag = 0;
	/**
	 * Number of checkLap calls to skip after a lap has been counted.
	 */
	public int lapCooldown = 0;
	/**
	 * Set to 1 on entering inLapZone and to 2 on leaving it; a lap counts only in state 2, which
	 * stops repeated counts.
	 */
	public byte lapGateState;
	/**
	 * Counts consecutive checkLap calls in which the track position did not change; an AI car is
	 * moved back onto the track after 400.
	 */
	public int idleTicks = 0;
	/**
	 * Static output of interpolateTrack, shared by every car.
	 */
	public static int pathX;
	public static int pathY;
	/**
	 * Static outputs of findNearestPoint, set to -1 when no candidate waypoint qualified.
	 */
	public static int nearestTrackPos;
	public static int nearestIndex;
	/**
	 * A trackPath waypoint index found by nearestWaypoint, and the point an AI car is reset to
	 * when it gets stuck.
	 */
	public int prevDistance;
	public int lastGap;
	public int bestDistance;
	/**
	 * World position scaled by 32; posX >> 5 is the coordinate that is compared with trackPath,
	 * the zone grid and the camera.
	 */
	public int posX;
	public int posY;
	public int velX = 0;
	public int velY = 0;
	/**
	 * Kept in 0..511 by masking; >> 4 gives the 32-step heading and >> 5 gives the 16-step overlay
	 * angle.
	 */
	public short steerAngle = 0;
	/**
	 * Height above the ground; each step adds vertSpeed to it, and a bounce starts when it is
	 * below 5 and falling.
	 */
	public int downForce;
	public int vertSpeed;
	public short screenX;
	public short screenY;
	/**
	 * Copy of downForce used for painting, set to 0 on the frame of a bounce.
	 */
	public int jumpHeight;
	/**
	 * Counts down from 30; while positive it overrides speed, and at 30 it snaps the heading to
	 * turnDir.
	 */
	public short turnTimer = 0;
	public byte turnDir = 0;
	public int hopFrames;
	/**
	 * While positive, action 2 is refused and the bounce strength is taken from row 2 of
	 * stateParams.
	 */
	public int itemCooldown = 0;
	/**
	 * Four chained points that drag behind or tether the car in states 9 and 10; triggerAction
	 * seeds them at an object position.
	 */
	public int[] trailX = { -1, -1, -1, -1 };
	public int[] trailY = { -1, -1, -1, -1 };
	public byte brakeTimer = 0;
	/**
	 * Object slot used by states 9 and 10; the object is removed when state 9 ends.
	 */
	public int itemSlot;
	/**
	 * Indexed by (steerAngle >> 5) + frameOffset; a value of 99 marks angles that have no overlay.
	 */
	public static final byte[] overlayFrames = { 0, 1, 2, 3, 99, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 3, 99, 4, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27 };
	public static final byte[] overlayDx = { 8, 7, 6, 3, 0, -3, -6, -7, -8, -7, -6, -3, 0, 3, 6, 7, 8, 7, 6, 3, 0, -3, -6, -7, -8, -7, -6, -3, 0, 3, 6, 7 };
	public static final byte[] overlayDy = { 5, 6, 8, 10, 99, 10, 8, 6, 5, 4, 3, 1, 0, 1, 3, 4, 4, 5, 7, 9, 99, 9, 7, 5, 4, 4, 3, 1, 0, 1, 3, 4 };
	/**
	 * Three images per animFrame, picked by spriteIndex at index animFrame * 3 + spriteIndex.
	 */
	public static Image[] carImages;
	public static Image[] overlayImages;
	/**
	 * x and y anchor pairs per sprite index; the y anchor is doubled when the car is drawn.
	 */
	public static byte[] carAnchors;
	public static byte[] overlayAnchors;
	/**
	 * Times in milliseconds from System.currentTimeMillis.
	 */
	public long startTime;
	public long lapStart;
	public long lapTicks;
	public long bestLap;
	public long lastLap;
	public long pauseTime;
	public long finishTime;
	public boolean newBest;
	/** While set, the race timer is frozen at pauseTime. */
	public boolean timerFrozen;
	public boolean inLapZone = false;
	private boolean crossedLine = false;
	/**
	 * Set when a lap is counted, and cleared once the overlay is drawn and the lap sound is
	 * started.
	 */
	public boolean pendingVoice = false;

	/**
	 * One vehicle entity. Player or AI, with physics and collision state.
	 */
	public Vehicle(int aiLevel, byte carType, byte animFrame) {
		// aiLevel chooses the control source in update: 1 is live input, 2 is the steering AI and
		// 3 is playback.
		this.carType = carType;
		this.aiLevel = aiLevel;
		this.animFrame = animFrame;
		baseFrame = animFrame;
		heldItem = -1;
		if (aiLevel == 1) {
			frameOffset = 0;
		} else {
			frameOffset = 16;
		}
		// raceClock is static, so creating any car restarts the finishing ranks of all cars at 0.
		raceClock = 0;
		recording = false;
		prevDistance = 5;
		lastGap = 1000;
		targetLane = 5;
		trackPos = 0;
		rank = -1;
		lapIndex = -1;
		noProgress = 0;
		boostTimer = 0;
		slipTimer = 0;
		lapCooldown = 0;
		pauseTicks = 0;
		lastPlace = -1;
		// Cruise speed for the AI, between 240 and 240 plus the range of randomInt(50); the AI
		// later nudges it toward a target.
		speed = 240 + GameMidlet.randomInt(50);
		stuckCount = 0;
		driftTimer = 0;
		velY = 0;
		velX = 0;
		lapsLeft = GameMidlet.challengeLaps;
		// Leaves the timer frozen; resetTimer or setTimerFrozen(false) has to start it.
		initTimer();
		finished = false;
		resetAi();
	}

	/**
	 * Main entity update: handles player or AI steering and interpolation.
	 */
	public final void update() {
		// Only aiLevel 2 runs the AI branch; levels 1 and 3 go to the input path below, and any
		// other level does nothing.
		if (aiLevel != 1 && aiLevel != 3) {
			if (aiLevel == 2) {
				int tileX = posX / 32;
				int tileY = posY / 32;
				byte input = 0;
				// The AI does its own progress matching here instead of calling snapToTrack,
				// because it reuses pos for aiming.
				findNearestPoint(tileX, tileY, targetLane, trackPos);
				int pos;
				if ((pos = nearestTrackPos) == -1) {
					pos = trackPos;
				} else {
					// checkLap has to run before trackPos is overwritten, since it compares the
					// new position with the old one.
					checkLap(pos);
					trackPos = pos;
					targetLane = nearestIndex;
				}
				// Item use: input 16 alone, or 24 (fire plus boost display) when the remainder of
				// the random draw is within 2 of zero.
				if (heldItem > 0 && GameMidlet.randomInt(10) <= 1) {
					int draw = GameMidlet.random.nextInt();
					input = 16;
					if (GameMidlet.abs(draw % 10) < 3) {
						input = 24;
					}
				}
				// stuck for too long: put the car back on the nearest waypoint
				if (idleTicks > 400) {
					// Waypoint coordinates are stored unscaled, so the shift by 5 converts them
					// back into posX units.
					posX = GameMidlet.trackPath[prevDistance - 5] << 5;
					posY = GameMidlet.trackPath[prevDistance - 4] << 5;
					idleTicks = 0;
				}
				// When not firing, not boosting and not blocked by slipTimer, the AI shows boost
				// (bit 0x10).
				if ((input & 8) == 0 && boostTimer == 0 && slipTimer <= 0) {
					input |= 0x10;
				}
				if (lapIndex < pos + lapBase) {
					lapIndex = pos + lapBase;
				}
				if (driftTimer > 0) {
					driftTimer--;
				}
				if (driftTimer == 0) {
					// look ahead along the current velocity
					tileX = (posX + (velX << 3)) / 32;
					tileY = (posY + (velY << 3)) / 32;
				}
				interpolateTrack(pos + patience, targetLane);
				int dx = tileX - pathX;
				int dy = tileY - pathY;
				int lead;
				// lead is the first driver's lapIndex minus this car's; the aim offsets are added
				// when this car is ahead or drifting.
				if ((lead = GameMidlet.drivers[0].lapIndex - lapIndex) < 0 || driftTimer != 0) {
					dx += aimX;
					dy += aimY;
				}
				// Negating the offset gives the heading from the car toward the target point.
				int angle = angleTo(-dx, -dy);
				int result = angle - getHeading();
				// Wraps the heading error into -16..16 on the 32-step circle; for example, a
				// target of 2 and a heading of 30 give -28, then +4, so the car steers left.
				if (result > 16) {
					result = result - 32;
				} else if (result < -16) {
					result = result + 32;
				}
				if (result == 0) {
					applyInput((byte) 0);
					stuckCount++;
				} else {
					int tolerance;
					int maxStraight;
					int targetSpeed;
					// The further the first driver is ahead, the higher targetSpeed is and the
					// tighter the steering tolerance; a car more than 20 ahead slows toward 170.
					if (lead > 150) {
						tolerance = 1;
						maxStraight = 5;
						targetSpeed = 290;
					} else if (lead > -20) {
						tolerance = 1;
						maxStraight = 5;
						targetSpeed = 256;
					} else {
						tolerance = 3;
						maxStraight = 7;
						targetSpeed = 170;
					}
					// speed changes only by GameMidlet.sign of the gap per call, and not while a
					// forced turn holds speed.
					if (turnTimer == 0) {
						speed += GameMidlet.sign(targetSpeed - speed);
					}
					if (driftTimer != 0) {
						tolerance = 4;
						maxStraight = 8;
					}
					// Small errors are ignored for up to maxStraight calls in a row, which keeps
					// the AI from steering on every call.
					if (GameMidlet.abs(result) <= tolerance && stuckCount <= maxStraight) {
						applyInput((byte) 0);
						stuckCount++;
					} else {
						stuckCount = 0;
						// Bit 1 raises steerAngle through addSteer and bit 2 lowers it, which
						// matches the sign of the heading error.
						if (result > 0) {
							input |= 1;
						}
						if (result < 0) {
							input |= 2;
						}
						applyInput(input);
					}
				}
				// Occasionally draws new aim offsets and patience so the racing line varies.
				if (GameMidlet.randomInt(20) == 1) {
					resetAi();
				}
			}
			return;
		}
		if (aiLevel == 1) {
			applyInput(GameMidlet.inputFlags);
		} else {
			applyInput(GameMidlet.nextPlaybackByte());
		}
		// Playback and player cars update progress after moving; only the AI matches progress
		// before steering.
		snapToTrack();
	}

	/** Apply steering/throttle input to movement and trigger item use. */
	public final void applyInput(byte inputFlags) {
		// The raw input is recorded before the finished override below, so playback sees what was
		// pressed.
		if (recording) {
			GameMidlet.recordDriverInput(inputFlags);
		}
		if (finished) {
			// A finished car gets only bit 4, which sets thrust to 0, so its velocity blends down
			// toward zero.
			inputFlags = 4;
		}
		boolean isPlayer = this == GameMidlet.drivers[0];
		if (lapsLeft <= 0 && !finished) {
			finished = true;
			// The first car to finish takes rank 0, and the shared counter then moves on for the
			// next one.
			rank = raceClock++;
			finishRace();
			if (isPlayer && GameMidlet.messageStep == 0) {
				GameMidlet.messageStep = 1;
			}
		}
		boolean left = (inputFlags & 1) != 0;
		boolean right = (inputFlags & 2) != 0;
		boolean brake = (inputFlags & 4) != 0;
		// Fire is ignored unless GameMidlet.multiDriver is set, except that boostTimer forces it
		// further down.
		boolean fire = (inputFlags & 8) != 0 && GameMidlet.multiDriver;
		showBoost = (inputFlags & 0x10) != 0;
		int steerDir = 1;
		// In state 5 steering is reversed, always for drivers[0] and on about one call in three
		// for other cars.
		if (actionState == 5 && (GameMidlet.drivers[0] == this || GameMidlet.drivers[0] != this && GameMidlet.randomInt(3) == 0)) {
			steerDir = -1;
		} else if (actionState == 10 || actionState == 9) {
			if (GameMidlet.drivers[0] != this) {
				fire = GameMidlet.randomInt(3) == 0;
			}
			if (fire) {
				// Firing in states 9 or 10 sets shortcutFlag, which loosens the tether pull in
				// physicsStep.
				shortcutFlag = 1;
			}
		}
		if (left) {
			// Steering per call is scaled by frameDelay, so the turn rate follows the frame
			// timing.
			addSteer(GameMidlet.frameDelay * steerDir);
		}
		if (right) {
			addSteer(-GameMidlet.frameDelay * steerDir);
		}
		if (boostTimer > 0 && slipTimer <= 0) {
			fire = true;
		}
		// Items fire only when slipTimer is not positive; otherwise the else branch counts
		// slipTimer down.
		if (fire && slipTimer <= 0) {
			if (heldItem != -1) {
				switch (heldItem) {
				case 9:
					triggerAction(1, -1);
					slipTimer = 20;
					break;
				case 13:
					GameMidlet.spawnObject(objectId, (byte) 13, 2, posX / 32, posY / 32,
							(long) (lastPlace & 0xf | (targetLane & 0xfff) << 4));
					slipTimer = 10;
					break;
				default:
					break;
				}
				heldItem = -1;
				if (boostTimer > 0) {
					boostTimer--;
				}
			}
		} else if (slipTimer > 0) {
			slipTimer--;
		}
		heading = getHeading();
		if (turnTimer > 0) {
			// The heading is set once at the start of the turn, speed stays at 512, and it drops
			// to 256 on the last call.
			if (turnTimer == 30) {
				setHeading(turnDir << 5);
			}
			if (turnTimer == 1) {
				speed = 256;
			} else {
				speed = 512;
			}
			turnTimer--;
		}
		int newVelX = velX;
		int newVelY = velY;
		// Right after a head-on scenery hit, velocity is left unchanged for pauseTicks calls so
		// the bounce is not cancelled.
		if (pauseTicks > 0) {
			pauseTicks--;
		} else {
			// Clearing the low bit picks the x,y pair in rotationTable, so only 16 directions are
			// used for thrust.
			int dir = heading & ~1;
			// Multiplying by 164 and shifting by 14 divides by about 100; for example, speed 256
			// and max 80 give 256 * 80 * 164 >> 14 = 205 before the lane-width factor.
			int thrust = !brake ? (speed * maxSpeedTable[carType] * 164 >> 14) * GameMidlet.laneWidths[GameMidlet.zoomLevel] * 164 >> 14 : 0;
			if (onShortcut) {
				thrust = thrust * 3 >> 2;
			}
			int targetVelX = GameMidlet.rotationTable[dir] * thrust >> 8;
			int targetVelY = GameMidlet.rotationTable[dir + 1] * thrust >> 8;
			int diffX = targetVelX - newVelX;
			int diffY = targetVelY - newVelY;
			int grip = accelTable[carType] + GameMidlet.laneOffsets[GameMidlet.zoomLevel];
			// Velocity closes about (5 + grip) percent of the gap each call; for example, grip 1
			// and a gap of 1000 give 1000 * 6 * 164 >> 14 = 60.
			newVelX += diffX * (5 + grip) * 164 >> 14;
			newVelY += diffY * (5 + grip) * 164 >> 14;
			// doneFlag makes sure the finish message is printed only once.
			if (finished && doneFlag == 0) {
				int player;
				for (player = 0; player < GameMidlet.drivers.length && GameMidlet.drivers[player] != this; player++) {
				}
				System.out.println("player " + player + "has finished the race");
				doneFlag = 1;
			}
		}
		velX = newVelX;
		velY = newVelY;
	}

	/**
	 * Randomize AI aim/drift values for natural racing lines.
	 */
	public final void resetAi() {
		// In game modes 2 and 3 the AI gets fixed values, with a long drift and a long look-ahead.
		if (GameMidlet.gameMode == 3 || GameMidlet.gameMode == 2) {
			driftTimer = 35;
			aimY = 35;
			aimX = 35;
			patience = 80;
			return;
		}
		short str = gripTable[carType];
		// On a draw of 1 from randomInt(16), a drift starts with offsets spread over the full
		// gripTable width; otherwise the offsets use half that width. For example, str 110 gives
		// randomInt(55) - 27.
		if (GameMidlet.randomInt(16) == 1) {
			driftTimer = 25 + GameMidlet.randomInt(35);
			aimX = GameMidlet.randomInt(str) - str / 2;
			aimY = GameMidlet.randomInt(str) - str / 2;
		} else {
			aimX = GameMidlet.randomInt(str / 2) - str / 4;
			aimY = GameMidlet.randomInt(str / 2) - str / 4;
		}
		// The car aims between 70 and 70 plus the range of randomInt(40) progress units ahead.
		patience = 70 + GameMidlet.randomInt(40);
	}

	/** Track progress update for player and playback cars. */
	public final void snapToTrack() {
		// The search starts at targetLane and reads the static results right after, before any
		// other car can overwrite them.
		findNearestPoint(posX / 32, posY / 32, targetLane, trackPos);
		int pos;
		if ((pos = nearestTrackPos) == -1) {
			pos = trackPos;
		} else {
			checkLap(pos);
			trackPos = pos;
			targetLane = nearestIndex;
		}
		// lapIndex is raised only, so a failed match, which keeps the old trackPos, never lowers
		// the ranking.
		if (lapIndex < pos + lapBase) {
			lapIndex = pos + lapBase;
		}
	}

	/**
	 * Update lap counters and trigger lap-complete voice/HUD events.
	 */
	public final void checkLap(int currentPos) {
		// Entering the zone and then leaving it moves the gate from 0 to 1 to 2.
		if (inLapZone && lapGateState == 0) {
			lapGateState = 1;
		}
		if (!inLapZone && lapGateState == 1) {
			lapGateState = 2;
		}
		if (lapCooldown != 0) {
			lapCooldown--;
		} else {
			// a large backwards jump in track position means the line was crossed
			if ((crossedLine = currentPos - trackPos < -100 | crossedLine) && lapGateState == 2) {
				lapCooldown = 50;
				lapsLeft--;
				System.out.println("new_lap");
				crossedLine = false;
				// The lap sound is queued for each lap that leaves laps to go, and also for the
				// player's final lap.
				if (lapsLeft > 0 || this == GameMidlet.drivers[0]) {
					pendingVoice = true;
				}
				if (lapsLeft > 0) {
					// Only laps before the last update the lap timer here; the final lap is timed
					// by finishRace, which applyInput calls.
					updateLapTimer();
					if (GameMidlet.drivers[0] == this) {
						String format;
						if (newBest) {
							format = GameMidlet.getWrappedText(1, 7, 2, GameMidlet.screenWidth);
						} else {
							format = GameMidlet.getWrappedText(1, 8, 2, GameMidlet.screenWidth);
						}
						GameMidlet.hudText = formatTimeText(format, lastLap);
						GameMidlet.hudTimer = 50;
					}
				}
				lapBase += GameMidlet.trackLength;
			}
			// A gate pass without a line crossing is dropped, so the zone must be entered again.
			if (lapGateState == 2) {
				lapGateState = 0;
			}
		}
		// Called before trackPos is updated, so equal values mean no progress since the last call.
		if (trackPos == currentPos) {
			idleTicks++;
			prevDistance = nearestWaypoint(posX >> 5, posY >> 5, prevDistance, trackPos);
			int distance;
			// Counts jumps of 9 or more between the nearest waypoint and the matched one, skipping
			// gaps near the full length of the array and repeats of the same gap.
			if ((distance = Math.abs(prevDistance - targetLane)) >= 9 && distance <= GameMidlet.trackPath.length - 12 && distance != lastGap) {
				noProgress++;
			}
			// bestDistance holds the previous nearestWaypoint result, so any forward step clears
			// the count.
			if (prevDistance > bestDistance) {
				noProgress = 0;
			}
			lastGap = distance;
			bestDistance = prevDistance;
		} else {
			noProgress = 0;
			idleTicks = 0;
		}
		// After three such jumps, drivers[0] gets HUD text 13 for 30 updates.
		if (noProgress > 2 && !finished && GameMidlet.drivers[0] == this) {
			GameMidlet.hudText = GameMidlet.getWrappedText(1, 13, 2, GameMidlet.screenWidth);
			GameMidlet.hudTimer = 30;
		}
	}

	/**
	 * Convert a screen dx/dy vector to the 32-step heading used by assets.
	 */
	public static final int angleTo(int mx, int my) {
		// my is flipped so that positive means up, which sets the quadrant tests below.
		my = -my;
		if (mx == 0) {
			if (my > 0) {
				return 8;
			}
			return 24;
		}
		if (my == 0) {
			if (mx > 0) {
				return 0;
			}
			return 16;
		}
		// Tangent scaled by 1024; for example, mx = my = 10 gives i = 1024, which is bucket 4, so
		// the heading is 4 out of 32.
		int i = (mx << 10) / my;
		if (mx < 0 && my < 0) {
			return 16 + angleBucket(i);
		}
		if (i < 0) {
			if (mx < 0) {
				return 16 - angleBucket(-i);
			}
			// Both the x-positive and y-negative case fold into 24..32, and the mask turns 32 into
			// 0.
			return 32 - angleBucket(-i) & 0x1f;
		}
		return angleBucket(i);
	}

	/**
	 * Buckets normalized tangent values into coarse heading steps (0-8).
	 */
	public static final int angleBucket(int vLength) {
		// A large ratio means x dominates, which gives bucket 0; the result is always even,
		// matching the x,y pairs in rotationTable.
		if (vLength > 10434) {
			return 0;
		}
		if (vLength > 1914) {
			return 2;
		}
		if (vLength > 840) {
			return 4;
		}
		if (vLength > 310) {
			return 6;
		}
		return 8;
	}

	/**
	 * Interpolate the track point at the given progress, searching from waypoint j.
	 */
	public static final void interpolateTrack(int progress, int j) {
		int k;
		// Near the start of a lap, a search index left far along the path is sent back to the
		// first waypoint, so the forward scan does not wrap through a whole lap.
		if ((k = progress % GameMidlet.trackLength) < 100 && j > 20) {
			j = 5;
		}
		// l is one past the last valid waypoint index; waypoints are (x, y, progress) triples, and
		// index j names the triple that ends at j - 3.
		int l = GameMidlet.pointCount * 3 + 5;
		short later;
		// Scans forward until the waypoint ending at j reaches the progress value, so the target
		// lies between waypoint j - 3 and waypoint j.
		while ((later = GameMidlet.trackPath[j]) < k) {
			j += 3;
			if (j >= l) {
				j = 5;
			}
		}
		short earlier = GameMidlet.trackPath[j - 3];
		int span = later - earlier;
		int into = k - earlier;
		short x0 = GameMidlet.trackPath[j - 5];
		// Linear interpolation between two waypoints. Consecutive progress values must differ,
		// since span is a divisor. Example: progress 100 to 200, x 10 to 30, k = 150 gives x = 20.
		int x = x0 + (GameMidlet.trackPath[j - 2] - x0) * into / span;
		short y0 = GameMidlet.trackPath[j - 4];
		int y = y0 + (GameMidlet.trackPath[j - 1] - y0) * into / span;
		pathX = x;
		pathY = y;
	}

	/**
	 * Find nearest waypoint to (x, y) among the next three, not behind progress.
	 */
	public static final void findNearestPoint(int x, int y, int idx, int progress) {
		// Checks the three waypoints from idx onward; a waypoint is accepted only if it is not
		// behind progress, or if it sits more than trackLength - 200 behind it, which covers a lap
		// wrap.
		int bestDist = 100000000;
		int l = GameMidlet.pointCount * 3 + 5;
		short nearestPos = -1;
		int bestPos = -1;
		for (int i = 0; i < 3; i++) {
			// Steps back one triple if idx has run past the array end.
			if (idx > GameMidlet.trackPath.length) {
				idx -= 3;
			}
			short wx = GameMidlet.trackPath[idx - 5];
			short wy = GameMidlet.trackPath[idx - 4];
			int dist = (x - wx) * (x - wx) + (y - wy) * (y - wy);
			if (dist < bestDist) {
				short trk = GameMidlet.trackPath[idx - 3];
				// Squared distance only needs to be compared, so no square root is taken.
				if (trk >= progress || progress - trk >= GameMidlet.trackLength - 200) {
					nearestPos = trk;
					bestPos = idx;
					bestDist = dist;
				}
			}
			idx += 3;
			if (idx >= l) {
				idx = 5;
			}
		}
		nearestTrackPos = nearestPos;
		nearestIndex = bestPos;
	}

	/** Pick the nearest of the waypoints around idx and return its index. */
	public static final int nearestWaypoint(int x, int y, int idx, int trackTime) {
		// Compares the waypoint at idx and the next three, then returns an index shifted back one
		// triple from the best, so the search window trails by one waypoint.
		int bestDist = 100000000;
		int l = GameMidlet.pointCount * 3 + 5;
		int start = idx;
		int bestIdx = 0;
		for (int n = 0; n < 4; n++) {
			short wx = GameMidlet.trackPath[idx - 5];
			short wy = GameMidlet.trackPath[idx - 4];
			int dist = (x - wx) * (x - wx) + (y - wy) * (y - wy);
			if (dist < bestDist) {
				bestDist = dist;
				bestIdx = n;
			}
			idx += 3;
			if (idx >= l) {
				idx = 5;
			}
		}
		int k;
		// Indices below the first waypoint wrap to near the array end, and indices past the end
		// wrap to 5.
		if ((k = start + (bestIdx * 3 - 3)) < 5) {
			k = GameMidlet.trackPath.length - 4;
		} else if (k > GameMidlet.trackPath.length - 4) {
			k = 5;
		}
		return k;
	}

	/** Place the car at a grid location with a heading and a random initial hop. */
	public final void placeAt(int x, int y, int h) {
		// Grid coordinates are scaled by 32 into posX units, and h << 5 sets steerAngle so that h
		// is the 16-step angle.
		posX = x * 32;
		posY = y * 32;
		steerAngle = (short) (h << 5);
		downForce = 0;
		// Starts a bounce from 1 to 8 thirds of the state's bounce strength, or of row 2 while
		// itemCooldown is set.
		vertSpeed = (1 + GameMidlet.randomInt(8)) * stateParams[itemCooldown > 0 ? 2 : actionState][1] / 3;
		hopFrames = 0;
	}

	/** Movement, scenery and car collisions, action timers and bouncing. */
	public final void physicsStep(boolean updateScreen) {
		// Vertical motion runs only while the race is active: column 0 of stateParams pulls
		// vertSpeed down, and downForce integrates it.
		if (GameMidlet.raceActive) {
			vertSpeed -= stateParams[actionState][0];
			downForce += vertSpeed;
		}
		// State 3 always, and state 11 on every fourth actionTimer value, add a random jolt of
		// steering.
		if (actionState == 3 || actionState == 11 && (actionTimer & 3) == 0) {
			addSteer(GameMidlet.randomInt(80) - 40);
		}
		// Per-step move is velocity * column 2 * 6 / 16; for example, a factor of 2 and velX 100
		// give 75.
		int mx = velX * stateParams[actionState][2] * 6 >> 4;
		int my = velY * stateParams[actionState][2] * 6 >> 4;
		int h = steerAngle >> 4;
		int dir = h & ~1;
		// hx and hy are the heading vector shrunk by 32. The two side probes sit perpendicular to
		// it, one on each side.
		int hx = GameMidlet.rotationTable[dir] >> 5;
		int hy = GameMidlet.rotationTable[dir + 1] >> 5;
		int cx = mx + posX >> 5;
		int cy = my + posY >> 5;
		int leftX = cx + -hy;
		int leftY = cy + hx;
		int rightX = cx + hy;
		int rightY = cy + -hx;
		// probe points: center, left and right side of the car
		int[] probeX = { cx, leftX, rightX };
		int[] probeY = { cy, leftY, rightY };
		int[] probeKind = { 0, 1, 1 };
		counter: for (int i = 0; i < probeX.length; i++) {
			// The zone grid uses cells 128 units wide in the >> 5 coordinates; a cell list ends at
			// -1 or at its array end.
			int col = probeX[i] >> 7;
			int row = probeY[i] >> 7;
			short[] zone;
			if (col >= 0 && row >= 0 && col < GameMidlet.zoneCols && row < GameMidlet.zoneRows
					&& (zone = GameMidlet.zoneLists[col + row * GameMidlet.zoneCols]) != null) {
				for (int j = 0; j < zone.length && zone[j] != -1; j++) {
					int entry = zone[j];
					// Entries of 1024 or more point to the same spawn, offset by 1024.
					if (entry >= 1024) {
						entry -= 1024;
					}
					int e = entry * 3;
					int sid = GameMidlet.scenerySpawns[e + 0];
					int sx = GameMidlet.scenerySpawns[e + 1];
					int sy = GameMidlet.scenerySpawns[e + 2];
					byte sw = GameMidlet.sceneryWidths[sid - 1];
					int left = sx - 3;
					int top = sy;
					int right = sx + sw + 3;
					int bottom = sy + sw + 2;
					// Scenery ids 2, 3 and 4, and ids above 10, have no collision; the box is
					// widened by 3 on each side and by 2 at the bottom.
					if (sid != 2 && sid != 3 && sid != 4 && sid <= 10 && probeX[i] > left && probeX[i] < right
							&& probeY[i] > top && probeY[i] < bottom) {
						switch (probeKind[i]) {
						case 0:
							// A center hit reverses velocity, replaces this step's move with a
							// nudge of 10 against the travel direction, and pauses thrust for two
							// calls.
							mx = -GameMidlet.sign(velX) * 10;
							my = -GameMidlet.sign(velY) * 10;
							velX = -velX;
							velY = -velY;
							pauseTicks = 2;
							break;
						case 1: {
							// A side hit keeps 3/4 of the speed, then works out which box face was
							// crossed: bit 1 for a vertical face and bit 2 for a horizontal one.
							velX = velX * 3 >> 2;
							velY = velY * 3 >> 2;
							int carX = posX >> 5;
							int carY = posY >> 5;
							int faces = 0;
							if (mx < 0 && probeX[i] <= right && carX >= right - 3
									|| mx > 0 && probeX[i] >= left && carX <= left + 3) {
								faces = 1;
							}
							if (my < 0 && probeY[i] <= bottom && carY >= bottom - 3
									|| my > 0 && probeY[i] >= top && carY <= top + 3) {
								faces |= 2;
							}
							switch (faces) {
							case 1:
								// On a vertical face, the x speed is moved into y so the car
								// slides along the face.
								my += GameMidlet.sign(my) * Math.abs(mx);
								mx = 0;
								velY += GameMidlet.sign(velY) * Math.abs(velX);
								velX = 0;
								break;
							case 2:
								mx += GameMidlet.sign(mx) * Math.abs(my);
								my = 0;
								velX += GameMidlet.sign(velX) * Math.abs(velY);
								velY = 0;
								break;
							case 3:
								// A corner hit undoes the move that is added after the probes, so
								// the car stays where it is.
								posX -= mx;
								posY -= my;
								break;
							default:
								break;
							}
							break;
						}
						default:
							break;
						}
						// Only the first hit per step is handled.
						break counter;
					}
				}
			}
		}
		if (actionState == 10 || actionState == 9) {
			int dx = posX - trailX[0];
			int dy = posY - trailY[0];
			int diff = shortcutFlag == 1 ? 600 : 1000;
			// tooFar compares the Euclidean distance from the car to the trail head with four
			// times 1000, or 600 after firing.
			boolean tooFar = GameMidlet.math_sqrt(dx * dx + dy * dy) > diff * trailX.length;
			for (int l4 = trailX.length - 1; l4 >= 0; l4--) {
				dx = trailX[l4] - (l4 == trailX.length - 1 ? posX : trailX[l4 + 1]);
				dy = trailY[l4] - (l4 == trailX.length - 1 ? posY : trailY[l4 + 1]);
				int dist = GameMidlet.abs(dx) + GameMidlet.abs(dy);
				if (l4 == 0 && tooFar) {
					brakeTimer = 20;
				}
				// Each trail point except the head is pulled an eighth of the way toward the next
				// one, or toward the car for the last point, when the Manhattan gap is over 300.
				if (dist > 300 && l4 != 0) {
					trailX[l4] -= dx >> 3;
					trailY[l4] -= dy >> 3;
				} else if (dist > 250 && actionState == 9) {
					trailX[l4] -= dx >> 4;
					trailY[l4] -= dy >> 4;
				}
			}
			for (int l5 = 0; l5 < trailX.length; l5++) {
				if (l5 == trailX.length - 1) {
					dx = posX - trailX[0];
					dy = posY - trailY[0];
					int distt = GameMidlet.abs(dx) + GameMidlet.abs(dy);
					// In normal operation the car drifts slowly toward the trail head; once
					// tooFar, or while brakeTimer runs, it is pulled in much harder.
					if (!tooFar && brakeTimer <= 0) {
						if (distt > 250) {
							posX -= dx >> (shortcutFlag == 1 ? 6 : 4);
							posY -= dy >> (shortcutFlag == 1 ? 6 : 4);
						}
					} else {
						posX -= dx >> (actionState == 9 ? 4 : 3);
						posY -= dy >> (actionState == 9 ? 4 : 3);
						if (actionState == 9 && brakeTimer > 10) {
							trailX[0] -= trailX[0] - trailX[2] >> 2;
							trailY[0] -= trailY[0] - trailY[2] >> 2;
						}
						brakeTimer--;
						// State 10 is not counted down by the general timer, so it ends only after
						// brakeTimer has passed 19 three times.
						if (brakeTimer == 19 && actionState == 10) {
							actionTimer--;
						} else if (brakeTimer == 1) {
							shortcutFlag = 0;
						}
					}
				} else {
					dx = trailX[l5 + 1] - trailX[l5];
					dy = trailY[l5 + 1] - trailY[l5];
					int distt = GameMidlet.abs(dx) + GameMidlet.abs(dy);
					if (distt > 250) {
						trailX[l5 + 1] -= dx >> 3;
						trailY[l5 + 1] -= dy >> 3;
					}
				}
			}
		}
		posX += mx;
		posY += my;
		// shield: bits 5 and up count down, bit 0 marks it active
		if (powerFlags >> 5 > 0) {
			// Keeps the low four bits and lowers the count by one; for example, 0x2581 becomes 1 |
			// 299 << 5.
			powerFlags = (short) (powerFlags & 0xf | (powerFlags >> 5) - 1 << 5);
		} else if ((powerFlags & 1) > 0 && powerFlags >> 5 == 0) {
			powerFlags &= 0xfffe;
			sendEvent((byte) 9, false);
		}
		// The end-of-state branch runs on the call after actionTimer reaches 0, and again on every
		// call in state 0, which is why itemCooldown counts down there.
		if (actionTimer > 0) {
			if (actionState != 10) {
				actionTimer--;
			}
		} else {
			switch (actionState) {
			// Case 2 sets an upward bounce and then falls through to restore the base frame.
			case 2:
				vertSpeed = 25;
				sendEvent((byte) 13, false);
				// falls through
			case 8:
			case 11:
				animFrame = baseFrame;
				break;
			case 4:
				GameCanvasScreen.stopAllTracks();
				break;
			case 7:
				sendEvent((byte) 10, false);
				animFrame = baseFrame;
				break;
			case 9:
				GameMidlet.removeObject(itemSlot);
				break;
			default:
				break;
			}
			if (itemCooldown > 0) {
				itemCooldown--;
			}
			actionState = 0;
			if (GameMidlet.drivers[0] == this) {
				frameOffset = 0;
			} else {
				frameOffset = 16;
			}
		}
		// A bounce happens on landing (low and falling), and on every step in state 11; states 2,
		// 7 and 8 never bounce.
		if (GameMidlet.raceActive && actionState != 2 && actionState != 8 && actionState != 7
				&& (downForce < 5 && vertSpeed < 0 || actionState == 11)) {
			if (!finished) {
				onShortcut = GameMidlet.sampleTerrain(posX >> 5, posY >> 5) == 1;
				short t = stateParams[itemCooldown > 0 ? 2 : actionState][1];
				// The bounce is set to 5/2 of the strength, or 4/2 on terrain kind 1; for example,
				// strength 8 gives 20 or 16.
				vertSpeed = (onShortcut ? 4 : 5) * t >> 1;
				if (!onShortcut && GameMidlet.randomInt(10) < 3 || actionState == 11) {
					GameMidlet.spawnObject(GameMidlet.objectHead, (byte) 102, 4, posX - velX >> 5, posY - velY >> 5, 0L);
				}
			} else {
				// A finished car bounces back at half speed, so the bounce dies out.
				vertSpeed = -vertSpeed / 2;
			}
			downForce = 0;
			drawDirty = true;
		}
		if (GameMidlet.rivalsEnabled && actionState != 7 && actionState != 8) {
			int length = GameMidlet.drivers.length;
			// A shield doubles the collision diameter from 448 to 896 units.
			int radius = (powerFlags & 1) > 0 ? 896 : 448;
			for (int n = 0; n < length; n++) {
				Vehicle other;
				if ((other = GameMidlet.drivers[n]) != this) {
					long dx = posX - other.posX;
					long dy = posY - other.posY;
					int otherRadius = (other.powerFlags & 1) > 0 ? 896 : 448;
					long reach = otherRadius + radius >> 1;
					long overlap;
					// Overlap is the squared center distance minus the squared reach, and a
					// negative value means the cars touch. Only this car is pushed here, by the
					// square root of the depth, away from the other car.
					if ((overlap = dx * dx + dy * dy - reach * reach) < 0L) {
						if (other.actionState != 7 && actionState != 4 && actionState != 2 && other.actionState != 2) {
							int angle = angleTo((int) -dx, (int) -dy);
							long push = GameMidlet.math_sqrt(-overlap);
							long pushX = GameMidlet.rotationTable[angle] * -push >> 8;
							long pushY = GameMidlet.rotationTable[angle + 1] * -push >> 8;
							velX = (int) (velX + pushX);
							velY = (int) (velY + pushY);
							sendEvent((byte) 1, false);
						}
						// A car in state 4 sends anything it touches into state 11, and a shielded
						// car sends unshielded cars that are not in state 4 into state 7.
						if (actionState == 4) {
							other.triggerAction(11, -1);
						}
						if ((powerFlags & 1) > 0 && (other.powerFlags & 1) == 0 && other.actionState != 4) {
							other.triggerAction(7, -1);
						}
					}
				}
			}
		}
		if (updateScreen) {
			if (hopFrames > 0) {
				// The hop animation advances only while the world is drawn, stepping through eight
				// frames by the low three bits.
				if (GameMidlet.drawingWorld) {
					hopFrames--;
				}
				switch (hopFrames & 7) {
				case 0: animFrame = baseFrame; break;
				case 1: animFrame = 3; break;
				case 2: animFrame = 1; break;
				case 3: animFrame = 2; break;
				case 4: animFrame = 3; break;
				case 5: animFrame = 0; break;
				case 6: animFrame = 3; break;
				case 7: animFrame = 2; break;
				default: break;
				}
			}
			// Screen position is relative to the camera, and the paint methods rely on it being
			// set here.
			jumpHeight = drawDirty ? 0 : downForce;
			screenX = (short) ((posX >> 5) - GameMidlet.camX);
			screenY = (short) ((posY >> 5) - GameMidlet.camY);
		}
	}

	/** Apply action start/transition timings and effects for this car state. */
	public final void triggerAction(int action, int slot) {
		int i = -1;
		switch (action) {
		case 1:
			actionState = 1;
			// i is the sound event that is sent after the switch; it stays -1 for actions that
			// make no sound.
			actionTimer = 100;
			i = 2;
			break;
		case 2:
			// Ignored while already in state 2 or while itemCooldown runs, and it also starts that
			// cooldown.
			if (actionState != 2 && itemCooldown == 0) {
				actionState = 2;
				vertSpeed = 0;
				downForce = 0;
				actionTimer = 80;
				itemCooldown = 15;
				hopFrames = 0;
				i = 5;
			}
			break;
		case 3:
			actionState = 3;
			actionTimer = 100;
			break;
		case 4:
			actionState = 4;
			actionTimer = 400;
			frameOffset = 16;
			// Sizes the hop animation so that it spans the 400-step state in painted frames.
			hopFrames = 400 / GameCanvasScreen.updatesPerPaint;
			sendEvent((byte) 16, true);
			break;
		case 5:
			actionState = 5;
			actionTimer = 100;
			break;
		case 6:
			powerFlags = 1;
			// Adds to the shield any countdown already in progress rather than restarting it, and
			// leaves actionState unchanged.
			powerFlags |= 0x2580;
			break;
		case 7:
			actionState = 7;
			vertSpeed = 0;
			downForce = 0;
			actionTimer = 30;
			i = 8;
			break;
		case 8:
			actionState = 8;
			animFrame = 3;
			vertSpeed = 0;
			actionTimer = 30;
			break;
		case 9:
			itemSlot = slot;
			for (int i2 = 0; i2 < trailX.length; i2++) {
				// Every trail point starts at the object's position, scaled into posX units.
				trailX[i2] = GameMidlet.objectX[slot] << 5;
				trailY[i2] = GameMidlet.objectY[slot] << 5;
			}
			actionState = 9;
			actionTimer = 100;
			i = 11;
			break;
		case 10:
			itemSlot = slot;
			for (int i2 = 0; i2 < trailX.length; i2++) {
				trailX[i2] = GameMidlet.objectX[slot] << 5;
				trailY[i2] = GameMidlet.objectY[slot] << 5;
			}
			actionState = 10;
			// State 10 counts down only through brakeTimer in physicsStep, so a timer of 3 means
			// three tether episodes.
			actionTimer = 3;
			i = 11;
			break;
		case 11:
			actionState = 11;
			animFrame = 4;
			actionTimer = 75;
			i = 1;
			break;
		default:
			break;
		}
		if (i > -1) {
			sendEvent((byte) i, false);
		}
	}

	/**
	 * Paint the car, its trail for states 9 and 10, and the heading overlay.
	 */
	public final void paintCar(Graphics dg) {
		// State 2 draws nothing; paintShadow skips it too.
		if (actionState == 2) {
			return;
		}
		if (actionState == 9 || actionState == 10) {
			int[] sX = new int[trailX.length];
			int[] sY = new int[trailX.length];
			for (int i = 0; i < sX.length; i++) {
				sX[i] = (trailX[i] >> 5) - GameMidlet.camX;
				sY[i] = (trailY[i] >> 5) - GameMidlet.camY;
			}
			// State 9 draws trail points from index 2 and state 10 from index 1; points nearer the
			// head are lifted less by jumpHeight.
			for (int i = actionState == 9 ? 2 : 1; i < sX.length; i++) {
				GameMidlet.zOrderInsert(sY[i] - GameMidlet.imageCenters[23], GameMidlet.objectImages[11],
						sX[i] - GameMidlet.imageCenters[22],
						sY[i] - GameMidlet.imageCenters[23] - (actionState == 9 ? jumpHeight / (4 * (sX.length - i) + 2)
								: jumpHeight / (3 * (sX.length - i) + 2)));
			}
		}
		int spriteIndex;
		if ((powerFlags & 1) > 0) {
			spriteIndex = 1;
		} else if (actionState == 7) {
			spriteIndex = 2;
		} else {
			spriteIndex = 0;
		}
		// Height lifts the sprite by a quarter of jumpHeight above its ground position.
		GameMidlet.zOrderInsert(screenY, carImages[animFrame * 3 + spriteIndex],
				screenX - carAnchors[spriteIndex * 2],
				screenY - (jumpHeight >> 2) - carAnchors[spriteIndex * 2 + 1] * 2);
		if (spriteIndex != 2) {
			int angle = steerAngle >> 5;
			// Overlay angle steps run 0..15, and frameOffset picks the table half; entries with a
			// frame or a y offset of 99 are skipped.
			switch (overlayFrames[angle + frameOffset]) {
			case 99:
				break;
			default: {
				if (overlayDy[angle + frameOffset] == 99) {
					break;
				}
				Image img2 = overlayImages[overlayFrames[angle + frameOffset]];
				if (GameMidlet.zOrderInsert(screenY, img2,
						screenX - overlayAnchors[overlayFrames[angle + frameOffset] * 2] + (spriteIndex == 0 ? (byte) 0 : overlayDx[angle + frameOffset]),
						screenY - (jumpHeight >> 2) - overlayAnchors[overlayFrames[angle + frameOffset] * 2 + 1] * 2
								- (spriteIndex == 0 ? (byte) 0 : overlayDy[angle + frameOffset]))
						&& pendingVoice) {
					pendingVoice = false;
					GameCanvasScreen.playTrack(14, false);
				}
				break;
			}
			}
			drawDirty = false;
		}
	}

	/**
	 * Draws a shadow image chosen by shield and height: high above the ground, lower, or on the
	 * ground.
	 */
	public final void paintShadow(Graphics dg) {
		if (actionState != 2) {
			int i;
			if ((powerFlags & 1) > 0) {
				i = 32;
			} else if (downForce > 60) {
				i = 31;
			} else if (downForce > 15) {
				i = 24;
			} else {
				i = 20;
			}
			dg.drawImage(GameMidlet.objectImages[i], screenX - GameMidlet.imageCenters[i * 2],
					screenY - GameMidlet.imageCenters[i * 2 + 1], 0);
		}
	}

	/** Camera x target, leading the car in its direction of travel. */
	public final int cameraTargetX() {
		int val;
		if (actionState != 9 && actionState != 10) {
			if (actionState != 7 && actionState != 2) {
				// The camera leads by half the velocity, or in states 7 and 2 it eases toward the
				// screen center; the offset is passed through GameMidlet.clamp with 65.
				val = velX >> 1;
			} else {
				val = screenX - GameMidlet.screenWidth / 2 >> 1;
			}
		} else {
			// States 9 and 10 lead against the velocity by a sixteenth.
			val = -velX >> 4;
		}
		return GameMidlet.clamp(val, 65) + posX / 32 - GameMidlet.centerX;
	}

	/** Camera y target, leading the car in its direction of travel. */
	public final int cameraTargetY() {
		int val;
		if (actionState != 9 && actionState != 10) {
			if (actionState != 7 && actionState != 2) {
				// Upward motion leads by half, and downward motion only by a quarter.
				if (velY < 0) {
					val = velY >> 1;
				} else {
					val = velY >> 2;
				}
			} else {
				val = screenY - GameMidlet.screenHeight / 2 >> 1;
			}
		} else {
			val = -velY >> 4;
		}
		return GameMidlet.clamp(val, 65) + posY / 32 - GameMidlet.centerY;
	}

	/**
	 * Returns the 32-step heading, 0..31, taken from the 9-bit steerAngle.
	 */
	public final int getHeading() {
		return steerAngle >> 4;
	}

	/**
	 * State 8 locks steering; the mask wraps the angle into 0..511, so negative steps wrap around
	 * too.
	 */
	public final void addSteer(int angle) {
		if (actionState == 8) {
			return;
		}
		this.steerAngle += angle;
		this.steerAngle &= 511;
	}

	/**
	 * Sets the angle directly, masked into 0..511, and is not blocked by state 8.
	 */
	public final void setHeading(int angle) {
		this.steerAngle = (short) angle;
		steerAngle &= 511;
	}

	/** Render a text string into an image with the given colors and font. */
	public static final Image renderText(String text, int bgColor, int displayColor, int font) {
		Image img = Image.createImage(GameMidlet.stringWidth(font, text), GameMidlet.getFontHeight(font));
		Graphics dg = img.getGraphics();
		dg.setFont(GameMidlet.fonts[font]);
		dg.setColor(bgColor);
		dg.fillRect(0, 0, GameMidlet.stringWidth(font, text), GameMidlet.getFontHeight(font));
		dg.setColor(displayColor);
		dg.drawString(text, 0, 0, 0);
		// Draws into a mutable image and returns an immutable copy of it.
		return Image.createImage(img);
	}

	/** Draw the held item icon in the bottom right corner. */
	public final void paintItemHud(Graphics dg) {
		// Only items 9 and 13 have icons, drawn over a frame image, 20 pixels from the right edge
		// and above the HUD.
		if (GameMidlet.multiDriver && (heldItem == 9 || heldItem == 13)) {
			Image image = GameMidlet.objectImages[heldItem == 9 ? 8 : 34];
			int x = GameMidlet.screenWidth - 20;
			int y = GameMidlet.screenHeight - GameMidlet.hudHeight - 21;
			dg.drawImage(GameMidlet.objectImages[33], x - 5, y - 7, 0);
			dg.drawImage(image, x, y, 0);
		}
	}

	public final int getPosition() {
		// A finished car returns its rank. Otherwise the place counts how many cars from index 1
		// onward have more progress; drivers[0] is never compared.
		int place = 0;
		if (rank != -1) {
			return rank;
		}
		for (int i = 1; i < GameMidlet.drivers.length; i++) {
			if (GameMidlet.drivers[i].lapIndex > lapIndex) {
				place++;
			}
		}
		return place;
	}

	/** Replace %h/%m/%s/%u/%l tokens with time and lap data, %% with %. */
	public static final String formatTimeText(String format, long lap) {
		String text = format;
		int s;
		// Each pass replaces one token, checked in the fixed order h, m, s, u, l, %%, and the loop
		// stops when none is found. For example, 83450 ms with %m:%s.%u gives 01:23.45.
		do {
			boolean noPad = false;
			int a = -1;
			if ((s = text.indexOf("%h")) != -1) {
				a = (int) (lap / 60L / 60L / 1000L % 24L);
			} else if ((s = text.indexOf("%m")) != -1) {
				a = (int) (lap / 60L / 1000L % 60L);
			} else if ((s = text.indexOf("%s")) != -1) {
				a = (int) (lap / 1000L % 60L);
			} else if ((s = text.indexOf("%u")) != -1) {
				a = (int) (lap / 10L % 100L);
			} else if ((s = text.indexOf("%l")) != -1) {
				a = GameMidlet.drivers[0].lapsLeft;
				noPad = true;
			} else if ((s = text.indexOf("%%")) != -1) {
				text = text.substring(0, s) + "%" + text.substring(s + 2);
			}
			if (a != -1) {
				// Values below 10 get a leading zero, except the lap count.
				text = text.substring(0, s) + (a < 10 && !noPad ? "0" : "") + a + text.substring(s + 2);
			}
		} while (s != -1);
		return text;
	}

	public final long getRaceTime() {
		// While frozen, the time stops at pauseTime.
		return (timerFrozen ? pauseTime : System.currentTimeMillis()) - startTime;
	}

	/**
	 * Re-initialises the timer, then starts the race and the first lap at the same instant.
	 */
	public final void resetTimer() {
		this.initTimer();
		this.timerFrozen = false;
		this.lapStart = this.startTime = System.currentTimeMillis();
		this.bestLap = -1L;
	}

	public final void setTimerFrozen(boolean flag) {
		if (timerFrozen != flag) {
			if (flag) {
				pauseTime = System.currentTimeMillis();
			} else {
				// Resuming shifts startTime and lapStart by the frozen time, so the race and lap
				// times leave out pauses.
				long frozen = System.currentTimeMillis() - this.pauseTime;
				startTime += frozen;
				lapStart += frozen;
			}
		}
		timerFrozen = flag;
	}

	public final void updateLapTimer() {
		// lapTicks counts every call, even one that returns early for a zero lap time.
		this.lapTicks += 1L;
		long lapTime;
		if ((lapTime = (this.timerFrozen ? this.pauseTime : System.currentTimeMillis()) - this.lapStart) == 0L) {
			return;
		}
		this.lastLap = lapTime;
		// The next lap starts where this one ended, so no time is lost between laps.
		this.lapStart += this.lastLap;
		// -1 means no best lap yet; for example, a best of 60000 and a lap of 58000 make 58000 the
		// new best.
		if (this.bestLap != -1L && this.bestLap <= this.lastLap) {
			this.newBest = false;
			return;
		}
		this.bestLap = this.lastLap;
		this.newBest = true;
	}

	/**
	 * Starts frozen with no lap or best lap; startTime equals pauseTime, so the race time reads 0
	 * until it is unfrozen.
	 */
	public final void initTimer() {
		pauseTime = startTime = System.currentTimeMillis();
		timerFrozen = true;
		newBest = false;
		lastLap = -1L;
		bestLap = -1L;
		lapTicks = 0L;
	}

	/**
	 * The last lap has to be timed before freezing, and freezing fixes pauseTime, so finishTime is
	 * pauseTime - startTime.
	 */
	public final void finishRace() {
		updateLapTimer();
		setTimerFrozen(true);
		finishTime = getRaceTime();
	}

	/**
	 * Events make sound only for a car whose lastPlace is 0.
	 */
	public final void sendEvent(byte event, boolean b) {
		if (lastPlace == 0) {
			GameCanvasScreen.playTrack(event, b);
		}
	}
}
