/*
 * Holds the single player racer's energy, speed, heading (angle) and animation state, advanced
 * once per tick. update() sets the placing from Runner.currentLane, forces a crash when the angle
 * leaves its allowed band, then dispatches on state: most states call accelerate, decelerate,
 * brake or boost and updatePhysics. updatePhysics turns energy into speeds, steers the angle, and
 * walks RoadRenderer.curveData through straight (phase 0) and curve (phase 1) segments.
 * renderState() draws the sprite and ends several states once their animation finishes, so both
 * methods together drive the state machine. loadRacer must run before animating, since it assigns
 * the sprite that setAnim and drawSprite dereference.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player {
	/**
	 * loadRacer reads only column 0 of row 0 or 1 (speedScale) and column 1 of row 0 (stepSize)
	 * from this table.
	 */
	private static Player instance = new Player();	private static short[][] levelParams = {
      {  80,  20, 10, 1}, {120,  50, 12, 2},
      { 200, 55, 12, 3}, {230,  60, 12, 4},
      { 250,  65, 12, 5} };
	/**
	 * Receives the per-tick distanceOffset, fgOffset and bgOffset changes and the updateCurve
	 * calls.
	 */
	RoadRenderer helper = RoadRenderer.getInstance();
  short speedScale;
  short stepSize;  
  boolean boosted;
  short bonusBase;
  short strength;
  short lift;
  short baseSpeed;   
  short velocity;
  short distance;  
  /**
   * accelerate caps energy at maxEnergy, but boost adds 5 per tick with no cap.
   */
  short energy, maxEnergy;
  private short baseRate;
  public short ceiling;
  private short threshold;
  private int hits;  
  short angle; 
  short phase;  
  /**
   * Static index into RoadRenderer.curveData, which alternates a straight's timer target with a
   * signed curve length whose sign gives the curve direction.
   */
  static short levelIndex = 0; 
  short target, timer; 
  short segmentLength, remaining; 
  int fraction; 
  /**
   * 2^14 - 1 = 16383, the low 14 bits used as the fixed-point remainder on curves.
   */
  final int fractionMask;  
  private short recovery; 
  private int animType; 
  public int placing;
  public int cookies; 
  public int misses;
  int waitTicks;
  /**
   * update accepts angles from margin - 15 to 360 - margin + 15, i.e. -2 to 362.
   */
  static byte margin = 13; 
  Sprite sprite;
  Image image;
  public int direction;
  public boolean animDone; 
  public int frame; 
  public byte frameTick;
  public int frameId; 
  public int animId;     
  public int state;
  public boolean hitFlag;  
  public boolean resetPending;  
  public boolean idle;
  public int stateTicks;
  public static int lastAnim;   
  public static int animTicks;
	private boolean needsReset;  
	/**
	 * Entries pair a resource path with its MIME type.
	 */
	String[] musicFiles =
	    new String[] { "/bgm.mid", "audio/midi",
	                   "/ok.mid", "audio/midi"
	                   };
	                   
  private Player() {
    this.bonusBase = 20; 
    this.baseRate = 30; 
    // 30 * 20 = 600.
    this.ceiling = (short)(baseRate * 20); 
    this.phase = 0; 
    this.fraction = 0; 
    // Masks a fixed-point remainder to 14 bits, matching the >> 14 step in updatePhysics.
    this.fractionMask = RoadRenderer.pow(2, 14) - 1; 
    this.recovery = 150; 
    this.placing = 6; 
    this.cookies = 0; 
    this.misses = 0;
  }  
  public final static Player getInstance() { return instance; }  
  /**
   * Types 0, 3 and 4 share image 0 and the rest use image 1. Modes 0 and 1 give speedScale 80, so
   * maxEnergy 1600 and threshold 60; other modes give 120, 2400 and 100. stepSize is always 20.
   */
  final void loadRacer(int animType) throws Exception {
  	this.animType = animType;
    this.sprite = GameEngine.actorSheets[animType];
    
    if(this.animType == 0 || 
    		this.animType == 3 ||
    		this.animType == 4 ) {
      this.image = GameEngine.actorImages[ 0 ];
    } else { this.image = GameEngine.actorImages[ 1 ]; }

    if(GameEngine.gameMode == 0 || 
    GameEngine.gameMode == 1) {
      this.speedScale = levelParams[0][0];
    } else { this.speedScale = levelParams[1][0]; }

    this.stepSize = levelParams[0][1];
    this.maxEnergy = (short)(speedScale * 20);
    this.threshold = (short)(speedScale - 20); 
    // reset runs last so the track position starts from the values just set.
    this.reset(); 
  }  
  /**
   * Clears any pending effect or hit first, then puts the racer on the first straight: index 0,
   * target curveData[0], and the first curve's length from curveData[1]. The timer starts at 2890,
   * just 110 short of the 3000 mark that updatePhysics watches. The angle starts at 180, the
   * middle of the band update() accepts.
   */
  public final void reset() {
  	if(this.resetPending) {
	    this.resetPending = false;
	    GameEngine.mainEffect.state = 0;
	  }// end if   
    	  	
	  if(this.hitFlag) {
	    this.hitFlag = false;
	    GameEngine.mainEffect.state = 0;
	    GameEngine.overtakeFlag = false;
	    GameEngine.effectTimer = 0;
	    GameEngine.effectTicks = 0;
	  }// end if 
	  
    this.energy = 0; 
    this.strength = 0; 
    levelIndex = 0; 
    this.phase = 0; 
    this.target = RoadRenderer.curveData[levelIndex];
    this.timer = 2890;
    this.segmentLength = (short)Math.abs(RoadRenderer.curveData[levelIndex + 1]);
    this.remaining =  segmentLength;
    
    this.angle = 180;
    this.idle = false; 
    lastAnim = 0;
    this.cookies = 0;
    this.misses = 0;
    this.waitTicks = 0;
    this.placing = 6;    
    this.animDone = false;
    this.frame = 0; this.frameTick = 0; this.frameId = 0; this.animId = 0;
  	}// end reset()  
  /**
   * Restarts only on a real change of animation or when priority is set, so calling it every tick
   * with the same id keeps the current frame running.
   */
  public final void setAnim(int animType, boolean priority) {
    if (animType != this.animId || priority) {
      this.animDone = false; this.animId = animType; 
      this.frame = 0; this.frameTick = 0;     
      this.frameId = this.sprite.getFrameTile(this.animId, this.frame);
    }// end if
  }// end setAnim()
  /**
   * Bit 1 selects direction 1 (lowers the angle on straights) and bit 2 selects direction 2
   * (raises it). Both keys held, or a single key at zero energy, leaves the previous direction in
   * place. Only states 1, 5 and 9 respond.
   */
  public final void applyInput(int keys) {
    switch (this.state) {
    case 0: 
    {
      return;
    }// end case 0
    case 1: 
    {
      if ((keys & 1) == 0 && (keys & 2) == 0) {
        this.direction = 0;
        return;
      }// end if 
      if (((keys & 1) != 0 && (keys & 2) == 0) || ((keys & 1) == 0 && (keys & 2) != 0)) {
        if ((keys & 1) != 0 && this.energy != 0) {
          this.direction = 1;
        } else if ((keys & 2) != 0 && this.energy != 0) {
          this.direction = 2;
        }// end if    
      }// end if
      break;    
    }// end case 1
    case 5: 
    {
      if ((keys & 1) == 0 && (keys & 2) == 0) {
        this.direction = 0;
        return;
      }// end if 
      if (((keys & 1) != 0 && (keys & 2) == 0) || ((keys & 1) == 0 && (keys & 2) != 0)) {
        if ((keys & 1) != 0 && this.energy != 0) {
          this.direction = 1;
        } else if ((keys & 2) != 0 && this.energy != 0) {
          this.direction = 2; return;
        }// end if    
      }// end if 
      break;    
    }// end case 5
    case 9: 
    {
      if ((keys & 1) == 0 && (keys & 2) == 0) {
        this.direction = 0;
        return;
      }// end if 
      if (((keys & 1) != 0 && (keys & 2) == 0) || ((keys & 1) == 0 && (keys & 2) != 0)) {
        if ((keys & 1) != 0 && this.energy != 0) {
          this.direction = 1;
        } else if ((keys & 2) != 0 && this.energy != 0) {
          this.direction = 2; return;
        }// end if    
      }// end if 
      break;    
    }// end case 9
    default: {
    }// end default  
    }// end switch 
  }// end applyInput()  
  /**
   * Used every tick in state 9.
   */
  private void boost() { this.energy += 5; }//end boost()
  /**
   * Adds stepSize only while at or below the cap, then clamps: with stepSize 20, 1590 becomes 1610
   * and is cut to 1600.
   */
  private void accelerate() {
    if (this.energy <= this.maxEnergy) {
      this.energy += this.stepSize;
      if (this.energy > this.maxEnergy) {
        this.energy = this.maxEnergy;
      }// end if    
    }// end if 
  }// end accelerate()  
  /**
   * Removes an eighth of the energy each tick, so 1600 drops to 1400.
   */
  private void decelerate() {
    this.recovery = (short)(this.energy >> 3); 
    this.energy -= this.recovery;
    if (this.energy < 0) {
      this.energy = 0;
    }// end if 
  }// end decelerate()  
  /**
   * State 12 waits for energy to reach exactly 0, which this clamp guarantees.
   */
  private void brake() {
    this.energy -= 100; 
    if (this.energy < 0) {
      this.energy = 0;
    }// end if 
  }// end brake()
  /**
   * Strength is energy / 20 plus bonusBase when boosted, and lift is strength / 2 + 25. For
   * example, 1600 energy unboosted gives strength 80 and lift 65. On curves the velocity is cut by
   * the angle quarter, mirrored by curve sign: on a positive curve angle 200 gives 65 * 3 / 4 =
   * 48.
   */
  private void updatePhysics() {
    if (this.energy <= 0) {
      this.strength = 0; 
      this.lift = 0; 
      this.baseSpeed = 0; 
      this.velocity = 0;
    } else { 
      this.strength = (short)((this.energy / 20) + (this.boosted ? this.bonusBase : 0));
      this.lift = (short)((this.strength >> 1) + 25); 
      this.baseSpeed = lift;
      if (phase == 1) { 
        if (RoadRenderer.curveData[levelIndex] > 0) {
          if (angle >= 90) {
            if (angle < 180) {
              this.velocity = (short)((baseSpeed * 7) / 8);
            } else if (angle < 270) {
              this.velocity = (short)((baseSpeed * 3) / 4);
            } else { this.velocity = (short)(baseSpeed >> 1); }
          } else { this.velocity = baseSpeed; } 
        } else if (angle <= 270) {
          if (angle > 180) {
            this.velocity = (short)((baseSpeed * 7) / 8);
          } else if (angle > 90) {
            this.velocity = (short)((baseSpeed * 3) / 4);
          } else { this.velocity = (short)(baseSpeed >> 1); } 
        } else { this.velocity = baseSpeed; }
      } else { this.velocity = baseSpeed; }
      // Counts ticks spent at or above the strength threshold.
      if(this.strength >= this.threshold) { this.hits++; }
    }// end if    
    // The road scroll uses the uncut baseSpeed, while distance uses the curve-reduced velocity.
    helper.distanceOffset += baseSpeed;
    this.distance += this.velocity;

    // States 10 and 8 skip steering because update() turns the angle directly in those states.
    if (this.state != 10) {
      if (this.state != 8) {
      	if(phase == 0) {
	      // Turn rate grows with energy and is clamped to 5..12, so 800 energy turns 8 per tick.
	      int turn = this.energy / 100; 
	      if (turn > 12) { turn = 12; } else if (turn < 5) { turn = 5; }
	      if (this.direction == 2) {
	        this.angle += turn;
	      } else if (this.direction == 1) {
	        this.angle -= turn;
	      } 
      	} else if(phase == 1) {
      		// With no input the racer drifts with the curve's sign by energy / 160, clamped to
      		// 3..8.
      		int turn = this.energy / 160; 
      		if(turn > 8) { turn = 8; } 
      		else if(turn < 3) { turn = 3; }
      		
      		if (this.direction == 0) {
            if (RoadRenderer.curveData[levelIndex] > 0) {
            	this.angle += turn;
            } else this.angle -= turn;
          } else if (this.direction == 1) {
          	if(RoadRenderer.curveData[levelIndex] > 0) {
	          	// At 1600 energy, steering with direction 1 on a positive curve gives 16 - 10 = 6.
	          	// On a negative curve it gives 16 + 10 = 26, capped at 14. Direction 2 is not
	          	// clamped and gives 26 or 6.
	          	turn = (this.energy / 100) - (this.energy / 160);
	          	if(turn < 3) { turn = 3; }
	            this.angle -= turn; 
          	} else {
          		turn = (this.energy / 100) + (this.energy / 160);
          		if(turn > 14) { turn = 14; }
          		this.angle -= turn;
          	}
          } else {
          	if(RoadRenderer.curveData[levelIndex] > 0) {
            	this.angle += (this.energy / 100) + (this.energy / 160);
          	} else this.angle += (this.energy / 100) - (this.energy / 160);
          }
      	}
      } 
    }// end if

    // Publishes the heading to the renderer every tick, whatever the state.
    RoadRenderer.cameraHeight = this.angle;  
      if(phase == 0) {
      		// Comparing the old and new timer catches the single tick that crosses 3000 on index
      		// 0. Each crossing uses one wait (1 in modes 2 and 3, otherwise 2) before boosting
      		// ends and sub-state 3 is set. In mode 1 the count never rises, so that branch is
      		// never reached.
      		int oldTimer = this.timer;
      		this.timer += this.baseSpeed; 
      		if(levelIndex == 0 && oldTimer < 3000 && this.timer >= 3000) {
      			int maxWaits;
      			if(GameEngine.gameMode == 2 || 
      			GameEngine.gameMode == 3) {
      			  maxWaits = 1;
      			} else { maxWaits = 2; }
      			
      			if(this.waitTicks < maxWaits) {
      				if(GameEngine.gameMode != 1) {
      				  this.waitTicks++;
      				}
      			} else {
      			  this.boosted = false;
				  GameEngine.setSubState(3);
      			}
      		}    		
	      // change angle from straight to curve?
	      if(this.timer > this.target) { 
	      	// if so, adjust all states based on direction of curve
	      	levelIndex++; this.phase = 1;
	      	// calculate first fractional distance of new position from 1.16-bit fixed integer
	      	this.fraction = (this.timer - this.target) << 16; this.timer = 0;
	      	// scale by the current angle and keep only the fractional bits
	      	this.fraction = (short)(this.fraction / (750 + this.angle)) & this.fractionMask;
	      }// end if     	 
      }// end if 
      
      // curve coasting
      if (this.phase == 1) {
        // calculate next fractional distance from 1.16-bit fixed integer
        int distance = this.baseSpeed << 16; 
        // For example, baseSpeed 65 at angle 180 gives 65 * 65536 / 930 = 4580 per tick, plus the
        // carried remainder. This local shadows the distance field.
        distance = (distance / (750 + this.angle)) + this.fraction; // keep fractions simple
        // Above 40, remaining drops by 1 per 16384 units, so 4580 per tick takes four ticks to
        // remove 1 and keeps 1936. Within the last 40 it switches to >> 10 and drops 4 per tick,
        // finishing the curve 16 times faster.
        if (this.remaining > 40) { 
          this.remaining -= (distance >> 14); 
          this.fraction = distance & fractionMask; 
        } else { 
          this.remaining -= (distance >> 10); 
          this.fraction = distance & 0x3ff; // keeps the low 10 bits
        }// end else
        // control default lateral drift on curve based on actual directionality and current strength
        int centrifugalASpeed = (this.strength >> 6) + 1; 
        // Foreground drift is strength / 64 + 1 toward the curve's sign (2 at strength 80), and
        // background drift is strength / 128 + 1 (1), so the background moves slower.
        if (RoadRenderer.curveData[levelIndex] > 0) {
          helper.fgOffset += centrifugalASpeed; 
        } else helper.fgOffset -= centrifugalASpeed;

        int centrifugalBSpeed = (this.strength >> 7) + 1; 
        if (RoadRenderer.curveData[levelIndex] > 0) {
          helper.bgOffset += centrifugalBSpeed; 
        } else helper.bgOffset -= centrifugalBSpeed;
        
        // When the curve is used up, the index wraps to 0 from the last entry, otherwise it moves
        // to the next straight and loads that straight's target and following curve length. The
        // renderer is told about the upcoming curve; while still curving it gets the current index
        // and remaining.
        if (this.remaining < 0) {
        	
          if (levelIndex == (RoadRenderer.curveData.length - 1)) { 
            levelIndex = 0;
          } else levelIndex++;
          // change angle from curve to straight
          this.phase = 0; 
          this.target = RoadRenderer.curveData[levelIndex]; 
          this.segmentLength = (short)Math.abs(RoadRenderer.curveData[levelIndex + 1]); 
          this.remaining = segmentLength;
          helper.updateCurve(levelIndex + 1, segmentLength);
        } else {
        	helper.updateCurve(levelIndex, remaining); 
        } 
      }// end if    
  }// end updatePhysics()  
  /**
   * Lane -1 counts as first place; otherwise placing is 6 - lane.
   */
  final void update() {
  	if(Runner.currentLane == -1) {
      this.placing = 1;
  	} else this.placing = 6 - Runner.currentLane; 
  	
  	// Inside the band, a pending hit whose effect timer reached 1 becomes state 6. Outside it, the
  	// racer crashes into state 3 unless a respawn is already pending, and any effect flags are
  	// cleared as in reset.
  	if((this.angle >= (margin - 15)) && (this.angle <= (360 - margin + 15))) {
      if(this.hitFlag && GameEngine.effectTimer == 1) {
        this.hitFlag = false;
        GameEngine.effectTimer = 0;
        this.state = 6;
      }
  	} else if(!this.needsReset) {
      this.state = 3;

      if(resetPending) {
        this.resetPending = false;
        GameEngine.mainEffect.state = 0;
      }// end if      
      if(this.hitFlag) {
        this.hitFlag = false;
        GameEngine.mainEffect.state = 0;
        GameEngine.overtakeFlag = false;
        GameEngine.effectTimer = 0;
        GameEngine.effectTicks = 0;
      }// end if
  	}

    switch (this.state) {
    case 1: 
    {
      // Physics runs before accelerate, so new energy only affects speed on the next tick.
      updatePhysics();
      if (this.direction == 0) {
        this.setAnim(0, false);
      } else if (this.direction == 1) {
        this.setAnim(4, false);
      } else if (this.direction == 2) { 
        this.setAnim(8, false);
      }// end else if    
      accelerate();
      break;
    }// end case 1
    case 2: 
    {
      // renderState switches to state 5 once animation 17 finishes.
      this.idle = false; this.setMode(3);
      stop();
      this.setAnim(17, false);
      break;
    }// end case 2
    case 3: 
    {
      this.idle = false; this.setMode(3);
      decelerate(); 
      updatePhysics();
      // renderState moves to state 5 when the crash animation ends, marks needsReset and counts a
      // miss.
      if(this.angle >= Actor.thresholdsA[4]) {
        this.setAnim(15, false);
      } else { this.setAnim(14, false); }
      break;
    }// end case 3
    case 4: 
    {
      this.idle = false; this.setMode(3);
      this.setAnim(16, false);
      // finished the current animation sequence? 
      if (this.animDone) {
        this.state = 5;
      } else { decelerate(); updatePhysics(); } // continue stunned 
      break;
    }// end case 4
    case 5: 
    {
      if (this.needsReset) {
        // On the first respawn tick, the angle jumps to a free lane found by findTarget.
        this.angle = (short)findTarget(GameEngine.actorList);
        needsReset = false;
      }// end if 
      if (this.direction == 0) {
        this.setAnim(0, false);
      } else if (this.direction == 1) {
        this.setAnim(4, false);
      } else if (this.direction == 2) { 
        this.setAnim(8, false);
      }// end else if    
      accelerate(); updatePhysics();
      // stateTicks is cleared only on leaving, so the state lasts 32 ticks. renderState draws only
      // on even ticks, which makes the racer blink.
      if(this.stateTicks > 30) {
        this.stateTicks = 0; this.state = 1;
      } else this.stateTicks++; 
      break;
    }// end case 5
    case 6: 
    {
      this.idle = false; this.setMode(3);
      stop();
      break;
    }// end case 6
    case 0: 
    {
      // No break: state 0 zeroes energy, then shares state 13's forced restart of animation 0.
      this.energy = 0; 
    }// end case 0
    case 13: 
    {
      this.setAnim(0, true);
      break;
    }// end case 13
    case 8: 
    {
      this.setMode(4); updatePhysics();
      // Turns 10 per tick toward the current lane racer's side; renderState returns to state 1
      // when the animation ends.
      if (GameEngine.racers[Runner.currentLane].turnLeft) {
        this.angle += 10;
        this.setAnim(19, false); 
      } else {
        this.angle -= 10;     
        this.setAnim(18, false);
      }// end else
      break;
    }// end case 8
    case 9: 
    {      
      updatePhysics();
      if (this.direction == 0) {
        this.setAnim(0, false);
      } else if (this.direction == 1) {
        this.setAnim(4, false);
      } else if (this.direction == 2) { 
        this.setAnim(8, false);
      }// end else
      boost();
      break;
    }// end case 9
    case 10: 
    {
      // Same pattern as state 8 at 5 per tick, with overlay mode 1.
      setMode(1); updatePhysics();
      if (GameEngine.racers[Runner.currentLane].turnLeft) {
        this.angle += 5;
        this.setAnim(12, false); 
      } else {
        this.angle -= 5;     
        this.setAnim(13, false);
      }// end else
      break;
    }// end case 10
    case 11: 
    {
      this.idle = false; 
      this.setMode(3);
      if(GameEngine.racers[Runner.currentLane].turnLeft) {
        this.angle += 5;
      }// end if
      else {
        this.angle -= 5;
      }
      this.setAnim(16, false);      
      // finished the current animation sequence? 
      if (this.animDone) {
        this.state = 5;
      } else { decelerate(); updatePhysics(); }  // continue stunned     
	  break;
    }// end case 11    
    case 12: 
    {
      this.direction = 0;
      brake();
      // Brakes 100 per tick until energy is 0, then parks in state 13 and signals sub-state 4.
      updatePhysics();
      if (this.energy == 0) {
        this.state = 13;
        GameEngine.setSubState(4);
      }// end if
      break;
    }// end case 12
    default: {
    }// end default
    }// end switch
  } // end update()  
  private void stop() { 
    this.strength = 0; 
    this.energy = 0; 
    this.lift = 0; 
    this.baseSpeed = 0; 
    this.velocity = 0; 
  }// end stop()
  /**
   * Catches only a cpu in state 1, airborne at altitude 40 or below, whose 32-wide span around its
   * angle overlaps the player's span from angle - 12 to angle + 13.
   */
  public final boolean canCatch(Runner cpu) {
    if(cpu.state != 1) return false;
    else if((cpu.altitude <= 40) && !cpu.grounded) {
      if(overlaps(cpu.angle - 16, 32, this.angle - 12, 25)) {
        return true;
      }// end if
    }// end if
    else return false;
    return false;
  }// end canCatch()  
  /**
   * Same span test as canCatch, but requires the cpu to be grounded or at yOffset 0.
   */
  public final boolean isInReach(Runner cpu) {
    if((cpu.yOffset == 0) || cpu.grounded) {
      if(overlaps(cpu.angle - 16, 32, this.angle - 12, 25)) {
        return true;
      }// end if
    }// end if
    else return false;
    return false;
  }// end isInReach()    
  /**
   * Searches thresholdsA outward from the middle, checking above and then below at each step, for
   * a value no nearby actor uses. With 9 entries it tries 4, 4, 5, 3, 6, 2 and so on. It returns
   * 100 when actorList[0] is null or every candidate is taken.
   */
  private int findTarget(Actor[] actorList) {
    int baseIndex = Actor.thresholdsA.length / 2;
    int targetX = 100;
    for(int i = 0; i <= baseIndex && actorList[0] != null; i++) {
      if(differs(Actor.thresholdsA[baseIndex + i], 
      actorList[0].laneAngle, actorList[1].laneAngle, actorList[2].laneAngle)) {
        return Actor.thresholdsA[baseIndex + i];
      } else if(differs(Actor.thresholdsA[baseIndex - i], 
      actorList[0].laneAngle, actorList[1].laneAngle, actorList[2].laneAngle)) {
        return Actor.thresholdsA[baseIndex - i];
      }// end else
    }// end for
    return targetX;
  }// end findTarget()  
  /**
   * Records which overlay render draws and restarts its 30-tick display window, but only when the
   * mode changes.
   */
  public static void setMode(int aMode) {
  	if(lastAnim == aMode) {
      return;
  	} else {
      lastAnim = aMode;
      animTicks = 0;
  	}// end else
  }// end setMode()
  /**
   * Draws overlay frame 10 * animType + 5 + lastAnim, so type 2 in mode 3 uses frame 28. It falls
   * back to mode 0 after 30 ticks.
   */
  public final void render(Graphics g) {
    animTicks++;
    if(animTicks > 30) lastAnim = 0;
    GameEngine.menuSprites.drawFrame(g, GameEngine.menuBackdrop, 70, 320, false, false, 10 * animType + 5 + lastAnim);    
    g.setClip(0, 0, 240, 320);
  }  
  /**
   * True only when targetX matches none of the three positions.
   */
  private static boolean differs(int targetX, int positionA, int positionB, int currentX) {
    if(targetX != positionA && targetX != positionB && targetX != currentX) {
      return true;
    }// end if
    else return false;      
  }// end differs()
  /**
   * Draws at a fixed screen spot and restores the full 240x320 clip. When GameEngine is in state 2
   * the frame does not advance. Each frame lasts its stored tick delay; wrapping past the last
   * frame sets animDone, which update and renderState use to end states.
   */
  private void drawSprite(Graphics graphics) {
    try { this.sprite.drawFrame(graphics, this.image, 120, 270, false, false, this.frameId);
      graphics.setClip(0, 0, 240, 320);

      if(GameEngine.getState() == 2) return;

      // process animation tick counter
      this.frameTick++; 
      // expired? 
      if (this.frameTick >= this.sprite.frameParts[this.animId][(this.frame << 1) + 1]) {
        this.frame++; 
        if (this.frame > (this.sprite.partCounts[this.animId] - 1)) {
          this.frame = 0; 
          // requested animation finished!
          this.animDone = true;
        }// end if 
      this.frameId = this.sprite.getFrameTile(this.animId, this.frame);
      this.frameTick = 0; 
      }// end if  
      
    }// end try
    catch(Exception e) { e.printStackTrace(); }// end catch
  }// end drawSprite()
  /**
   * Besides drawing, ends states 2 and 3 into 5 and states 8 and 10 into 1 once their animation is
   * done. State 6 draws nothing.
   */
  final void renderState(Graphics graphics) {
    switch (this.state) {
    case 0: 
    {
      drawSprite(graphics); break;
    }// end case 0
    case 1: 
    {
      drawSprite(graphics); break;
    }// end case 1
    case 2: 
    {
      if(this.animDone) { 
        drawSprite(graphics); this.state = 5; 
      }// end if 
      else { drawSprite(graphics); } break;     
    }// end case 2
    case 3: 
    {
      if (this.animDone) {
        this.state = 5; drawSprite(graphics);
        this.needsReset = true; this.misses++;
      } else drawSprite(graphics); break;    
    }// end case 3
    case 4: 
    {
      drawSprite(graphics);
      break;
    }// end case 4
    case 5: 
    {
      if (((this.stateTicks % 2) == 0)) {
        drawSprite(graphics); 
      }// end if
      break;
    }// end case 5
    case 6: 
    {
      break;
    }// end case 6
    case 13: 
    {
      drawSprite(graphics);
      break;
    }// end case 13
    case 8: 
    {
      if (this.animDone) {
        this.state = 1;
        drawSprite(graphics); 
        this.animDone = false;
      } else drawSprite(graphics); break;
    }// end case 8
    case 9: 
    {
      drawSprite(graphics);
      break;
    }// end case 9
    case 10: 
    {
      if(this.animDone) { 
        this.state = 1;
        drawSprite(graphics); 
        this.animDone = false;
      } else drawSprite(graphics); break;
    }// end case 10
    case 11: 
    {
      drawSprite(graphics);
      break;
    }// end case 11
    case 12: 
    {
      drawSprite(graphics);
      break;
    }// end case 12
    default: {
    }// end default
    }// end switch
  }// end renderState()   
  /**
   * Only actors with position in (-20, 40] are tested. The actor's width centred on laneAngle is
   * checked against the player's span from angle - 12 to angle + 13.
   */
  public final boolean overlapsTarget(Actor actor) {
    if((actor.position <= 40) && (actor.position > -20)) {
      int otherX =  actor.laneAngle - (actor.width/2);
      int otherY = this.angle - 12;
      int otherWidth = actor.width;
      int otherHeight = 25;
      if(overlaps(otherX, otherWidth, otherY, otherHeight)) {
        return true;
      }// end if
    }// end if
    else return false;      
    return false;
  }// end overlapsTarget()  
  /**
   * Closed one-dimensional test where touching counts: spans 100..132 and 132..157 overlap.
   */
  private static boolean overlaps(int aX, int aW, int bX, int bW) {
    if((aX + aW) >= (bX) && (aX) <= (bX + bW)) return true;
    else return false;
  }// end overlap()
}// end class
