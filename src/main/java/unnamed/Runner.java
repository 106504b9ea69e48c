/*
 * Moves one steered racer through a per-frame state machine. configure picks its sprite sheet,
 * lane and tier, and reset loads its starting altitude, momentum and angle from the static tables.
 * update steers only in states 1 and 9, through planMove and chooseSteer, which probe
 * GameEngine.actorList for obstacles and targets. tick moves altitude by the racer's drift minus
 * the player's velocity and projects it to a screen column through the RoadRenderer tables. paint
 * picks an animation from state and depth and draws it. The static currentLane and pendingLane
 * pass the active slot between instances, and many states clear shared GameEngine effect fields.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Runner {

  // ── Setup ─────────────────────────────────────────────────────────────────

  /**
   * Sets up the racer: sprite sheet {@code sheet} and lane {@code lane}.
   */
  public final void configure(int sheet, int lane) {
    // reset indexes laneHeights and laneAngles with lane, so lane must be 0 to 4, and lane plus
    // GameEngine.trackIndex must be 0 to 9 for laneTiers.
    this.lane = lane;
    sprites = GameEngine.actorSheets[sheet];
    // Sheets 0, 3 and 4 draw from actorImages[0]; every other sheet index draws from
    // actorImages[1]. The sheet index is also kept as pose, which paintHud multiplies by 10 to
    // pick a HUD frame.
    if (sheet == 0 || sheet == 3 || sheet == 4) {
      spriteSheet = GameEngine.actorImages[0];
    } else {
      spriteSheet = GameEngine.actorImages[1];
    }
    pose = sheet;
    // laneTiers holds 0 to 9 in order, so the tier equals lane + trackIndex; for example lane 2 on
    // track 3 gives tier 5, which reset turns into speed 58 and maxAltitude 2300.
    difficulty = laneTiers[this.lane + GameEngine.trackIndex];  // difficulty curve along the lanes
    reset();
  }

  /**
   * Identity table from the lane-plus-track sum to a tier index used by tierMaxAltitudes,
   * tierSpeeds and the difficulty <= 5 checks in steering.
   */
  public static final int[] laneTiers = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
  /**
   * Per-tier ceiling that states 1 and 9 clamp altitude to.
   */
  public static final int[] tierMaxAltitudes = {
      2000, 2000, 2000, 2000, 2000, 2300, 2300, 2300, 2300, 2300 };
  /**
   * Per-tier base speed; reset stores 20 times this as momentum and maxMomentum, e.g. 48 gives
   * 960.
   */
  public static final short[] tierSpeeds = {
      48, 50, 52, 54, 56, 58, 60, 62, 64, 66 };
  /**
   * Starting angle and starting altitude per lane, both indexed by lane in reset.
   */
  public static final int[] laneAngles = { 60, 100, 160, 240, 300 };
  public static final int[] laneHeights = { 10, 10, 20, 30, 20 };

  /** Resets one run's state: altitude, speed, angle, animation. */
  public final void reset() {
    // Worked example for tier 3, lane 2: altitude 20, maxAltitude 2000, speed 54, momentum and
    // maxMomentum 1080, angle 160, state 0. In state 0 tick only projects the racer and holds
    // animation 0, and update does not steer.
    grounded = false;
    Runner.inAir = false;
    altitude = laneHeights[lane];
    maxAltitude = tierMaxAltitudes[difficulty];
    state = 0;

    speed = tierSpeeds[difficulty];
    // maxMomentum is copied from this value, so speedUp caps at the tier's base speed and surge at
    // twice it.
    momentum = (short) (speed * 20);
    maxMomentum = momentum;

    angle = laneAngles[lane];
    steerState = 0;

    animDone = false;
    frameIndex = 0;
    frameTick = 0;
    frameId = 0;
    animId = 0;

    // Both flags own GameEngine.mainEffect while set, so clearing either one also resets its
    // state; the steering branch additionally clears overtakeFlag and the effect timers.
    if (hopping) {
      hopping = false;
      GameEngine.mainEffect.state = 0;
    }
    if (steering) {
      steering = false;
      GameEngine.mainEffect.state = 0;
      GameEngine.overtakeFlag = false;
      GameEngine.effectTimer = 0;
      GameEngine.effectTicks = 0;
    }

    actionId = 0;
  }

  // ── Game loop ─────────────────────────────────────────────────────────────

  /**
   * Steering step: in states 1 and 9 calls {@link #planMove()}.
   */
  public final void update() {
    // Only states 1 and 9 steer; in every other state tick itself changes angle, if anything does.
    // Case 9 falls off the end of the switch after planMove.
    switch (state) {
    case 0:
      return;
    case 1:
      planMove();
      return;
    case 9:
      planMove();
    }
  }

  /** The runner's state step for one frame. */
  public final void tick() {
    // The empty branch accepts angles from Player.margin to 360 - Player.margin. Any angle outside
    // that range forces state 3 on this same tick, pushes altitude up by 20 and drops steering and
    // hopping together with their GameEngine effect state.
    if (angle >= Player.margin && angle <= 360 - Player.margin) {
    } else {
      state = 3;
      altitude += 20;
      if (steering) {
        steering = false;
        GameEngine.effectTimer = 0;
        GameEngine.mainEffect.state = 0;
        GameEngine.effectTicks = 0;
        GameEngine.overtakeFlag = false;
      }
      if (hopping) {
        hopping = false;
        GameEngine.mainEffect.state = 0;
      }
    }

    // A steering effect whose GameEngine.effectTimer has reached 1 ends here and sends the racer
    // to state 6, which stops it and hands over to state 13 on the next tick.
    if (steering && GameEngine.effectTimer == 1) {
      steering = false;
      GameEngine.effectTimer = 0;
      state = 6;
    }

    // overtakeFlag is cleared only for the racer in the active slot, and only when neither effect
    // is running.
    if (lane == currentLane && hopping == false && steering == false) {
      GameEngine.overtakeFlag = false;
    }

    switch (state) {
    case 0:
      // Projection used throughout tick: the first RoadRenderer.distances entry that altitude does
      // not exceed picks row i, yOffset becomes that row index, and screenX is 120 plus (angles[i]
      // + angle) * scales[i] shifted right by 8. For instance a sum of 200 with a scale of 128
      // gives 25600 >> 8 = 100, so screenX is 220. If altitude exceeds every entry, screenX and
      // yOffset keep their old values.
      for (int i = 0; i < RoadRenderer.distances.length; ++i) {
        if (altitude <= RoadRenderer.distances[i]) {
          this.screenX = 120 + ((RoadRenderer.angles[i] + angle) * RoadRenderer.scales[i] >> 8);
          yOffset = i;
          break;
        }
      }

      // Forced, so animation 0 restarts from its first frame on every tick in state 0.
      setAnim(0, true);
      return;
    case 1:
      speedUp();
      updateSpeed();
      // While the player is idle the racer copies the player's velocity into drift, so the next
      // line adds drift - velocity = 0 and altitude stays put.
      if (GameEngine.player.idle) {
        drift = GameEngine.player.velocity;
      }

      // With drift 52 and player velocity 40, altitude grows by 12 per tick until it is clamped at
      // maxAltitude.
      altitude += drift - GameEngine.player.velocity;
      if (altitude > maxAltitude) {
        altitude = maxAltitude;
      }

      // Inside the last distance the racer is visible. Beyond it the racer drops to state 9 below,
      // which keeps moving it but neither draws nor projects it, and clears inAir and the HUD
      // action.
      if (altitude <= RoadRenderer.distances[RoadRenderer.distances.length - 1]) {
        if (altitude > 0) {
          grounded = false;
          GameEngine.player.idle = false;

          for (int i = 0; i < RoadRenderer.distances.length; ++i) {
            if (altitude <= RoadRenderer.distances[i]) {
              this.screenX = 120 + ((RoadRenderer.angles[i] + angle) * RoadRenderer.scales[i] >> 8);
              yOffset = i;
              return;
            }
          }

          return;
        }

        // At altitude 0 or below the racer is drawn on row 0. Only the active slot's racer is
        // snapped to 0 and made grounded, which also marks the player idle. turnLeft records which
        // side of the player's angle it ended on, for states 8, 11 and 12.
        this.screenX = 120 + ((RoadRenderer.angles[0] + angle) * RoadRenderer.scales[0] >> 8);
        if (lane == currentLane) {
          yOffset = 0;
          altitude = 0;
          grounded = true;
          GameEngine.player.idle = true;
          if (angle > GameEngine.player.angle) {
            turnLeft = false;
          } else {
            turnLeft = true;
          }
        }

        // The racer in the pending slot instead uses its altitude, here 0 or below, as yOffset, so
        // drawSprite places it that many pixels below 270.
        if (lane == pendingLane) {
          yOffset = altitude;
        }
        return;
      }

      state = 9;
      Runner.inAir = false;
      actionId = 0;
      return;
    case 2:
      if (steering) {
        steering = false;
        GameEngine.effectTimer = 0;
        GameEngine.mainEffect.state = 0;
        GameEngine.effectTicks = 0;
        GameEngine.overtakeFlag = false;
      }

      // States 2, 3 and 4 share a pattern. Each sets HUD action 3, zeroes speed and momentum,
      // lowers altitude by 50 per tick and uses it directly as yOffset, and plays its animation
      // once; animDone, set by drawSprite after the last frame, moves the racer to state 13.
      setAction(3);
      this.stopMoving();
      altitude -= 50;
      yOffset = altitude;
      grounded = false;
      GameEngine.player.idle = false;
      setAnim(17, false);
      if (animDone) {
        state = 13;
      }
      return;
    case 3:
      if (steering) {
        steering = false;
        GameEngine.effectTimer = 0;
        GameEngine.mainEffect.state = 0;
        GameEngine.effectTicks = 0;
        GameEngine.overtakeFlag = false;
      }

      if (hopping) {
        hopping = false;
        GameEngine.mainEffect.state = 0;
      }

      setAction(3);
      this.stopMoving();
      altitude -= 50;
      yOffset = altitude;
      grounded = false;
      GameEngine.player.idle = false;
      // Animation 15 or 14 is picked by which side of thresholdsA[4] the angle is on; when it
      // ends, angle is set to exactly thresholdsA[4].
      if (angle >= Actor.thresholdsA[4]) {
        setAnim(15, false);
      } else {
        setAnim(14, false);
      }

      if (animDone) {
        angle = Actor.thresholdsA[4];
        state = 13;
      }
      return;
    case 4:
      if (steering) {
        steering = false;
        GameEngine.effectTimer = 0;
        GameEngine.mainEffect.state = 0;
        GameEngine.effectTicks = 0;
        GameEngine.overtakeFlag = false;
      }

      setAction(3);
      this.stopMoving();
      altitude -= 50;
      yOffset = altitude;
      grounded = false;
      setAnim(16, false);
      if (animDone) {
        state = 13;
      }
      return;
    case 5:
      return;
    case 6:
      // State 6 lasts one tick: it stops the racer, drops altitude by 50 and goes straight to
      // state 13, and paint draws nothing in it.
      this.stopMoving();
      altitude -= 50;
      yOffset = altitude;
      grounded = false;
      GameEngine.player.idle = false;
      state = 13;
      return;
    case 8:
      // States 8 and 12 turn the racer in place on row 0 by 6 or 3 per tick in the turnLeft
      // direction; paint returns them to state 1 once the animation has finished.
      setAction(4);
      if (turnLeft) {
        angle -= 6;
        setAnim(18, false);
      } else {
        angle += 6;
        setAnim(19, false);
      }

      this.screenX = 120 + ((RoadRenderer.angles[0] + angle) * RoadRenderer.scales[0] >> 8);
      return;
    case 9:
      speedUp();
      updateSpeed();
      altitude += drift - GameEngine.player.velocity;
      if (altitude > maxAltitude) {
        altitude = maxAltitude;
      }

      // State 9 moves the racer out of sight. Once altitude falls back within the last distance it
      // sets inAir and becomes state 1 on the same tick, and is projected if altitude is above 0.
      if (altitude > RoadRenderer.distances[RoadRenderer.distances.length - 1]) {
        return;
      }

      Runner.inAir = true;
      state = 1;
      if (altitude > 0) {
        for (int i = 0; i < RoadRenderer.distances.length; ++i) {
          if (altitude <= RoadRenderer.distances[i]) {
            this.screenX = 120 + ((RoadRenderer.angles[i] + angle) * RoadRenderer.scales[i] >> 8);
            yOffset = i;
            return;
          }
        }

        return;
      }
      return;
    case 10:
      // surge lets momentum climb to twice maxMomentum, and altitude is not clamped here. Once
      // altitude passes the last distance the racer goes to state 9 with altitude set to
      // maxAltitude, and the next speedUp there cuts momentum back to maxMomentum.
      surge();
      updateSpeed();
      altitude += drift - GameEngine.player.velocity;
      if (altitude <= RoadRenderer.distances[RoadRenderer.distances.length - 1]) {
        for (int i = 0; i < RoadRenderer.distances.length; ++i) {
          if (altitude <= RoadRenderer.distances[i]) {
            this.screenX = 120 + ((RoadRenderer.angles[i] + angle) * RoadRenderer.scales[i] >> 8);
            yOffset = i;
            return;
          }
        }

        return;
      }

      state = 9;
      altitude = maxAltitude;
      return;
    case 11:
      if (steering) {
        steering = false;
        GameEngine.effectTimer = 0;
        GameEngine.mainEffect.state = 0;
        GameEngine.effectTicks = 0;
        GameEngine.overtakeFlag = false;
      }

      setAction(4);
      if (!turnLeft) {
        angle += 8;
      } else {
        angle -= 8;
      }

      setAnim(16, false);
      // stopMoving then updateSpeed gives speed 0 and drift (0 >> 1) + 25 = 25, which stays for
      // later states until the next updateSpeed; this state itself lowers altitude by a fixed 50
      // per tick.
      this.stopMoving();
      this.updateSpeed();
      grounded = false;
      GameEngine.player.idle = false;
      altitude -= 50;
      // Above 0 the racer is projected by row; at 0 or below it sits on row 0 with yOffset set to
      // the raw altitude.
      if (altitude > 0) {
        for (int i = 0; i < RoadRenderer.distances.length; ++i) {
          if (altitude <= RoadRenderer.distances[i]) {
            this.screenX = 120 + ((RoadRenderer.angles[i] + angle) * RoadRenderer.scales[i] >> 8);
            yOffset = i;
            break;
          }
        }
      } else {
        yOffset = altitude;
        this.screenX = 120 + ((RoadRenderer.angles[0] + angle) * RoadRenderer.scales[0] >> 8);
      }

      if (animDone) {
        state = 13;
      }
      return;
    case 12:
      setAction(1);
      if (turnLeft) {
        angle -= 3;
        setAnim(13, false);
      } else {
        angle += 3;
        setAnim(12, false);
      }

      this.screenX = 120 + ((RoadRenderer.angles[0] + angle) * RoadRenderer.scales[0] >> 8);
      return;
    case 13:
      setAnim(0, false);
      // Only the racer in currentLane keeps moving in state 13, with altitude floored at -2500.
      // The one in pendingLane runs the branch further down, and any other racer only gets
      // animation 0.
      if (lane == currentLane) {
        speedUp();
        updateSpeed();
        altitude += drift - GameEngine.player.velocity;
        if (altitude < -2500) {
          altitude = -2500;
        }

        // Below -100 the active racer hands over: Player.setMode(2) is called and the slots shift.
        // With placing 2, pendingLane takes the old slot and currentLane becomes -1; otherwise
        // currentLane advances by one, e.g. 1 becomes 2 with pendingLane 1.
        if (altitude < -100) {
          Player.setMode(2);
          Runner.inAir = false;
          actionId = 0;
          if (GameEngine.player.placing == 2) {
            pendingLane = currentLane;
            currentLane = -1;
          } else {
            pendingLane = currentLane;
            ++currentLane;
          }
        } else if (altitude >= -200 && altitude < 0) {
          if (GameEngine.player.angle >= Actor.thresholdsA[4]) {
            angle = Actor.thresholdsA[0];
          } else {
            angle = Actor.thresholdsA[Actor.thresholdsA.length - 1];
          }

          this.screenX = 120 + ((RoadRenderer.angles[0] + angle) * RoadRenderer.scales[0] >> 8);
          if (altitude > -50 && altitude < 0) {
            yOffset = -20;
          } else if (altitude > -100) {
            yOffset = -35;
          } else {
            yOffset = altitude;
          }
        } else if (altitude >= 0) {
          Runner.inAir = true;
          this.setAction(2);
          Player.setMode(4);

          for (int i = 0; i < RoadRenderer.distances.length; ++i) {
            if (altitude <= RoadRenderer.distances[i]) {
              this.screenX = 120 + ((RoadRenderer.angles[i] + angle) * RoadRenderer.scales[i] >> 8);
              yOffset = i;
              break;
            }
          }

          if (altitude >= 50) {
            state = 1;
            return;
          }
        }

        return;
      }

      // The pending racer follows only while the player is moving; an idle player pins it at
      // -2500. When it reaches -100 it becomes currentLane. With placing 6 pendingLane is cleared
      // to -1; otherwise it steps down by one, e.g. pending 2 becomes current 2 and pending 1.
      if (lane == pendingLane) {
        if (!GameEngine.player.idle) {
          speedUp();
          updateSpeed();
          altitude += drift - GameEngine.player.velocity;
          if (altitude < -2500) {
            altitude = -2500;
          }
        } else {
          altitude = -2500;
        }

        if (altitude >= -100) {
          if (GameEngine.player.placing == 6) {
            currentLane = pendingLane;
            pendingLane = -1;
          } else {
            currentLane = pendingLane;
            --pendingLane;
          }
        }
      }
      return;
    case 14:
      grounded = false;
      GameEngine.player.idle = false;
      if (steering) {
        steering = false;
        GameEngine.effectTimer = 0;
        GameEngine.mainEffect.state = 0;
        GameEngine.effectTicks = 0;
        GameEngine.overtakeFlag = false;
      }

      if (hopping) {
        hopping = false;
        GameEngine.mainEffect.state = 0;
      }

      Runner.inAir = false;
      // State 14 uses no drift of its own: altitude only falls by the player's velocity, so the
      // racer recedes at the player's speed while inAir stays cleared.
      altitude += 0 - GameEngine.player.velocity;
      if (altitude > 0) {
        for (int i = 0; i < RoadRenderer.distances.length; ++i) {
          if (altitude <= RoadRenderer.distances[i]) {
            this.screenX = 120 + ((RoadRenderer.angles[i] + angle) * RoadRenderer.scales[i] >> 8);
            yOffset = i;
            break;
          }
        }
      } else {
        yOffset = altitude;
        this.screenX = 120 + ((RoadRenderer.angles[0] + angle) * RoadRenderer.scales[0] >> 8);
      }
      return;
    case 15:
      if (steering) {
        steering = false;
        GameEngine.effectTimer = 0;
        GameEngine.mainEffect.state = 0;
        GameEngine.effectTicks = 0;
        GameEngine.overtakeFlag = false;
      }

      if (hopping) {
        hopping = false;
        GameEngine.mainEffect.state = 0;
      }

      // Case 15 falls through to default; it only clears effects and inAir and leaves altitude and
      // position unchanged.
      Runner.inAir = false;
    default:
      break;
    }

  }

  // ── Speed / surge / acceleration ──────────────────────────────────────────

  private void stopMoving() {
    // drift is left untouched; callers that need it recomputed call updateSpeed afterwards, as
    // state 11 does.
    speed = 0;
    momentum = 0;
  }

  /** Builds momentum past the usual maximum (up to 2×max). */
  private void surge() {
    // Each call adds one twentieth of maxMomentum, e.g. 1080 / 20 = 54, so from 1080 it reaches
    // the 2160 cap in 20 calls.
    momentum += maxMomentum / 20;
    if (momentum > maxMomentum * 2) {
      momentum = (short) (maxMomentum * 2);
    }
  }

  /** Accelerates forward. */
  private void speedUp() {
    // Adds 15 per call, so going from 0 to a maxMomentum of 1080 takes 72 calls. It also pulls any
    // surge excess back to maxMomentum in one call.
    momentum += 15;
    if (momentum > maxMomentum) {
      momentum = maxMomentum;
    }
  }

  /** Recomputes speed and drift from momentum. */
  private void updateSpeed() {
    // Worked example: momentum 1080 gives speed 54 and drift 27 + 25 = 52; at momentum 0 drift is
    // still 25.
    speed = (short) (momentum / 20);
    drift = (short) ((speed >> 1) + 25);
  }



  /**
   * Looks ahead within the depth window for an obstacle that overlaps the racer's angle;
   * returns its angle, else -1. An empty slot ends the search.
   */
  private int findObstacleAhead(Actor[] actorList) {
    // The search stops at the first null slot, so the list is read as filled from the front. A
    // match is group 3 or kind 1, in state 1, -39 to 399 ahead of this racer's altitude, with a
    // span of laneAngle ± width/2 that overlaps the racer's own span of angle - 16 to angle + 16.
    // Only the first match in list order is returned.
    for (int i = 0; i < actorList.length; i++) {
      if (actorList[i] == null)
        return -1;
      if ((actorList[i].group == 3) || actorList[i].kind == 1) {
        if (actorList[i].state == 1) {
          int dist = actorList[i].position - altitude;
          if (dist < 400 && dist > -40) {
            // Example: angle 160 gives the span 144 to 176. An actor at laneAngle 190 with width
            // 30 spans 175 to 205 and overlaps; with width 20 it spans 180 to 200 and does not.
            int enemyRangeStart = actorList[i].laneAngle - (actorList[i].width / 2);
            int selfRangeStart = this.angle - 16;
            if (rangesOverlap(enemyRangeStart, actorList[i].width,
                selfRangeStart, 32))
              return actorList[i].laneAngle;
          }
        }
      }
    }

    return -1;
  }

  /** An obstacle within striking distance that overlaps the racer's angle. */
  public final boolean collidesWith(Actor a) {
    int dist;
    // Unlike findObstacleAhead, this checks only distance and angle span, not group, kind or
    // state. A grounded racer accepts a distance from -29 to 30; a racer that is not grounded
    // accepts only -9 to 30.
    if (grounded) {
      dist = a.position - altitude;
      if (dist > 30 || dist <= -30)
        return false;
      int enemyRangeStart = a.laneAngle - (a.width / 2);
      int selfRangeStart = this.angle - 16;
      return rangesOverlap(enemyRangeStart, a.width, selfRangeStart, 32);
    } else {
      dist = a.position - altitude;
      if (dist > 30 || dist <= -10)
        return false;
      int enemyRangeStart = a.laneAngle - (a.width / 2);
      int selfRangeStart = this.angle - 16;
      return rangesOverlap(enemyRangeStart, a.width, selfRangeStart, 32);
    }
  }

  private static boolean rangesOverlap(int start1, int width1,
      int start2, int width2) {
    int end1 = start1 + width1;
    int end2 = start2 + width2;
    // The intervals are closed, so touching ends count as overlap, e.g. 0 to 10 and 10 to 20
    // overlap.
    return (end1 >= start2) && (start1 <= end2);
  }

  /**
   * Looks ahead within the depth window for a target ({@code kind == 2})
   * (400 up to difficulty 5, else 800); returns its angle, else -1.  */
  private int findTargetAhead(Actor[] actorList) {
    for (int i = 0; i < actorList.length; i++) {
      if (actorList[i] == null)
        return -1;
      // A target must be strictly ahead of this racer, and the first match in list order wins.
      if (actorList[i].kind == 2 && actorList[i].state == 1) {
        int dp = actorList[i].position - altitude;
        if (dp > 0) {
          if (difficulty <= 5) {
            if (dp < 400)
              return actorList[i].laneAngle;
          } else {
            if (dp < 800)
              return actorList[i].laneAngle;
          }
        }
      }
    }

    return -1;
  }

  /** Dodges an obstacle: keeps the chosen direction, else picks one relative to the target angle. */
  private void avoidObstacle() {
    // While locked, the earlier direction is kept: steerState 2 steps +10, and any other value,
    // including 0, steps -10. The first call locks and picks +10 when the angle is at or below the
    // player's angle, else -10; the second test is the complement of the first.
    if (steerLocked) {
      if (steerState == 2) {
        angle = angle + 10;
      } else {
        angle -= 10;
      }
      return;
    } else {
      steerLocked = true;
      if (angle <= GameEngine.player.angle) {
        steerState = 2;
        angle = angle + 10;
      } else if (angle > GameEngine.player.angle) {
        steerState = 1;
        angle -= 10;
      }
    }

    return;
  }

  /**
   * One steering step on the ground: obstacle avoidance → chasing a target →
   * random drift.
   */
  private void chooseSteer() {

    // While an effect is running, the racer steers toward the player's angle. Tiers up to 5, and
    // hopping racers, step 5. Higher tiers that are steering step 10, or hand over to
    // avoidObstacle when an obstacle already overlaps. Every path in this block returns, so the
    // code below runs only with neither flag set.
    if (steering || hopping) {
      if (angle > GameEngine.player.angle) {
        if (difficulty <= 5) {
          angle -= 5;
          steerState = 1;   // Down
          return;
        } else {
          if (!hopping) {
            // Actor avoidance first
            int evadeDir = findObstacleAhead(GameEngine.actorList);
            if (evadeDir != -1) {
              avoidObstacle();
              return;
            }

            angle -= 10;
            steerState = 1;

            // Actor at the new angle: stop turning and step once more
            int blocked = findObstacleAhead(GameEngine.actorList);
            if (blocked != -1) {
              steerState = 0;
              angle -= 10;
              return;
            }
            steerLocked = false; // unlock when safe
            return;
          } else {
            angle -= 5;
            steerState = 1;
            return;
  
          }
        }
      } else {
        if (difficulty <= 5) {
          angle += 5;
          steerState = 2;   // Up
       
       return;
        } else {
          if (!hopping) {
            int evadeDir = findObstacleAhead(GameEngine.actorList);
            if (evadeDir != -1) {
              avoidObstacle();
              return;
            } else {
              angle += 10;
              steerState = 2;
              // Actor at the new angle: stop turning and step once more
              int blocked = findObstacleAhead(GameEngine.actorList);
              if (blocked != -1) {
                steerState = 0;
                angle += 10;
                return;
              }
              steerLocked = false; // unlock when safe
              return;
            }
          } else {
            angle += 5;
            steerState = 2;
            return;

          }

        }
      }
    }

    // obstacle avoidance first
    int evadeDir ;
    // Without effects, both sides first dodge any overlapping obstacle and otherwise unlock. They
    // then chase a target with 5-steps that never overshoot it and are undone if they land on an
    // obstacle, or else wander. The side of the player's angle only sets the wander direction:
    // down when above it, up when at or below it.
    if (angle > GameEngine.player.angle) {
      evadeDir = findObstacleAhead(GameEngine.actorList);
        if (evadeDir != -1) {
          avoidObstacle();
          return;
        }else{
           steerLocked = false;//unlock when safe
         if (difficulty <= 5) {
           // chase a target
             int targetDir = findTargetAhead(GameEngine.actorList);
             if (targetDir != -1) {
               // Example: angle 163 with target 160 steps to 158, which is then raised to 160. If
               // the step lands on an obstacle, the angle is restored and steerState becomes 0.
               if (angle > targetDir) {
                 angle -= 5;
                 steerState = 1;
                 // Safety Check: Don't steer into obstacles while chasing
                 int back = findObstacleAhead(GameEngine.actorList);
                 if (back != -1) {
                   steerState = 0;
                   angle += 5;
                   return;
                 }
                 if (angle < targetDir)
                   angle = targetDir;
               } else if (angle < targetDir) {
                 angle += 5;
                 steerState = 2;
                 int back = findObstacleAhead(GameEngine.actorList);
                 if (back != -1) {
                   steerState = 0;
                   angle -= 5;
                   return;
                 }
                 if (angle > targetDir)
                   angle = targetDir;
               }
             } 
             // no target: wander
             else {
               // Math.abs cannot negate the most negative int, so that one value gives r = -48,
               // which takes the hold branch like any r of 50 or less.
               int r = Math.abs(GameScreen.random.nextInt()) % 100;
               // Odds: ~49% to drift if idle
               if (r > 50) {
                 angle -= 5;
                 steerState = 1;
                 int check = findObstacleAhead(GameEngine.actorList);
                 if (check != -1) {
                   steerState = 0;
                   angle += 5;
                   return;
                 }
               } else {
                 steerState = 0;
               }
             }
         }else{
           int targetDir = findTargetAhead(GameEngine.actorList);
           if (targetDir != -1) {
             if (angle > targetDir) {
               angle -= 5;
               steerState = 1;
               // Safety Check: Don't steer into obstacles while chasing
               int back = findObstacleAhead(GameEngine.actorList);
               if (back != -1) {
                 steerState = 0;
                 angle += 5;
                 return;
               }
               if (angle < targetDir)
                 angle = targetDir;
             } else if (angle < targetDir) {
               angle += 5;
               steerState = 2;
               int back = findObstacleAhead(GameEngine.actorList);
               if (back != -1) {
                 steerState = 0;
                 angle -= 5;
                 return;
               }
               if (angle > targetDir)
                 angle = targetDir;
             } else {
               // Higher tiers clear steerState when already on the target; tiers up to 5 leave it
               // unchanged in that case.
               steerState = 0;
             }
           } // no target: wander
           else {
             int r = Math.abs(GameScreen.random.nextInt()) % 100;
             // Odds: ~74% to drift if idle
             if (r > 25) {
               angle -= 5;
               steerState = 1;
               int check = findObstacleAhead(GameEngine.actorList);
               if (check != -1) {
                 steerState = 0;
                 angle += 5;
                 return;
               }
             } else {
               steerState = 0;
             }
           }
         }
           
            
        }
    }else{//angle <= target
    // Mirror of the branch above for an angle at or below the player's: obstacle dodge, unlock and
    // target chase as before, but wandering steps +5.
    evadeDir = findObstacleAhead(GameEngine.actorList);
   if (evadeDir != -1) {
      avoidObstacle();
      return;
    }else{
      steerLocked = false;//unlock when safe
      if (difficulty <= 5) {
          // chase a target
            int targetDir = findTargetAhead(GameEngine.actorList);
            if (targetDir != -1) {
              if (angle > targetDir) {
                angle -= 5;
                steerState = 1;
                // Safety Check: Don't steer into obstacles while chasing
                int back = findObstacleAhead(GameEngine.actorList);
                if (back != -1) {
                  steerState = 0;
                  angle += 5;
                  return;
                }
                if (angle < targetDir)
                  angle = targetDir;
              } else if (angle < targetDir) {
                angle += 5;
                steerState = 2;
                int back = findObstacleAhead(GameEngine.actorList);
                if (back != -1) {
                  steerState = 0;
                  angle -= 5;
                  return;
                }
                if (angle > targetDir)
                  angle = targetDir;
              }
              
            } else {//not found
              
              int r = Math.abs(GameScreen.random.nextInt()) % 100;
              // Odds: ~49% to drift if idle
              if (r > 50) {
                angle += 5;
                steerState = 2;
                int check = findObstacleAhead(GameEngine.actorList);
                if (check != -1) {
                  steerState = 0;
                  angle -= 5;
                  return;
                }
              } else {
                steerState = 0;
              }
            }
            return;
          }else{
            
            int targetDir = findTargetAhead(GameEngine.actorList);
            if (targetDir != -1) {
              if (angle > targetDir) {
                angle -= 5;
                steerState = 1;
                // Safety Check: Don't steer into obstacles while chasing
                int back = findObstacleAhead(GameEngine.actorList);
                if (back != -1) {
                  steerState = 0;
                  angle += 5;
                  return;
                }
                if (angle < targetDir)
                  angle = targetDir;
              } else if (angle < targetDir) {
                angle += 5;
                steerState = 2;
                int back = findObstacleAhead(GameEngine.actorList);
                if (back != -1) {
                  steerState = 0;
                  angle -= 5;
                  return;
                }
                if (angle > targetDir)
                  angle = targetDir;
              }
            } // no target: wander
            else {
              int r = Math.abs(GameScreen.random.nextInt()) % 100;
              // Odds: ~74% to drift if idle
              if (r > 25) {
                angle += 5;
                steerState = 2;
                int check = findObstacleAhead(GameEngine.actorList);
                if (check != -1) {
                  steerState = 0;
                  angle -= 5;
                  return;
                }
              } else {
                steerState = 0;
              }
            }
          
             
             
          }
    }
    
    }
    
  }

  /**
   * The bot's steering on the current lane: on the ground {@link #chooseSteer()},
   * otherwise steering by the track tables while dodging obstacles.
   */
 private void planMove() {
   // Steering happens only in GameEngine sub-state 2 and only for the racer in the active slot.
   // Each angle step is checked twice with findObstacleAhead: before it, to hand over to
   // steerToward, and after it, to undo the step with steerState 0 when it lands on an obstacle. A
   // step that lands clear unlocks steerLocked.
   if (GameEngine.getSubState() == 2 && lane == currentLane) {
     // A grounded racer uses the target chasing in chooseSteer instead of the track tables.
     if (grounded) {
       chooseSteer();
       return;
     }
     if (GameEngine.player.phase == 0) {
       // With player phase 0, timer + altitude is compared with
       // RoadRenderer.curveData[Player.levelIndex]. Within 400 before it, the sign of the next
       // entry chooses the direction: positive steps down by 6 to no less than thresholdsA[0],
       // otherwise up by 6 to no more than the last entry. Example: timer 900 plus altitude 300
       // against an entry of 1500 leaves 300, which is within 400.
       if (GameEngine.player.timer + altitude <= RoadRenderer.curveData[Player.levelIndex]) {
         if (RoadRenderer.curveData[Player.levelIndex]
             - (GameEngine.player.timer + altitude) <= 400) {
           if (RoadRenderer.curveData[Player.levelIndex + 1] > 0) {
             int hazard = findObstacleAhead(GameEngine.actorList);
             if (hazard != -1) {
               steerToward(hazard);
               return;
             }
             steerState = 1;
             if (angle > Actor.thresholdsA[0]) {
               angle -= 6;
               if (angle < Actor.thresholdsA[0]) {
                 angle = Actor.thresholdsA[0];
               }
             }
             int blocked = findObstacleAhead(GameEngine.actorList);
             if (blocked != -1) {
               steerState = 0;
               angle += 6;
               return;
             }
             steerLocked = false;
             return;
           }

           int hazard = findObstacleAhead(GameEngine.actorList);
           if (hazard != -1) {
             steerToward(hazard);
             return;
           }
           steerState = 2;
           if (angle < Actor.thresholdsA[(Actor.thresholdsA).length - 1]) {
             angle += 6;
             if (angle > Actor.thresholdsA[(Actor.thresholdsA).length
                 - 1]) {
               angle = Actor.thresholdsA[(Actor.thresholdsA).length - 1];
             }
           }
           int blocked = findObstacleAhead(GameEngine.actorList);
           if (blocked != -1) {
             steerState = 0;
             angle -= 6;
             return;
           }
           steerLocked = false;
           return;
         } else if (angle > Actor.thresholdsA[3] &&
             angle < Actor.thresholdsA[(Actor.thresholdsA).length - 4])
         {
           // More than 400 before the entry, the racer recentres: between thresholdsA[3] and the
           // fourth-last entry it holds, below that range it steps up by 6, above it down by 6. An
           // angle exactly equal to either bound matches no branch and is left as it is.
           int hazard = findObstacleAhead(GameEngine.actorList);
           if (hazard != -1) {
             steerToward(hazard);
             return;
           }
           steerState = 0;
           steerLocked = false;
           return;
         } else if (angle < Actor.thresholdsA[3]) {
           int hazard = findObstacleAhead(GameEngine.actorList);
           if (hazard != -1) {
             steerToward(hazard);
             return;
           }
           angle += 6;
           steerState = 2;
           int blocked = findObstacleAhead(GameEngine.actorList);
           if (blocked != -1) {
             steerState = 0;
             angle -= 6;
             return;
           }
           steerLocked = false;
           return;
         } else if (angle > Actor.thresholdsA[(Actor.thresholdsA).length
             - 4]) {
           int hazard = findObstacleAhead(GameEngine.actorList);
           if (hazard != -1) {
             steerToward(hazard);
             return;
           }
           angle -= 6;
           steerState = 1;
           int blocked = findObstacleAhead(GameEngine.actorList);
           if (blocked != -1) {
             steerState = 0;
             angle += 6;
             return;
           }
           steerLocked = false;
           return;
         }
       } else if (altitude <= RoadRenderer.distances[RoadRenderer.distances.length - 1] + 500) {
         // Past the entry, while altitude is within 500 beyond the last distance, the next
         // curveData entry again picks the direction, now in steps of 5; beyond that nothing
         // changes.
         if (RoadRenderer.curveData[Player.levelIndex + 1] > 0) {
           int hazard = findObstacleAhead(GameEngine.actorList);
           if (hazard != -1) {
             steerToward(hazard);
             return;
           }
           steerState = 1;
           if (angle > Actor.thresholdsA[0]) {
             angle -= 5;
             if (angle < Actor.thresholdsA[0]) {
               angle = Actor.thresholdsA[0];
             }
           }
           int blocked = findObstacleAhead(GameEngine.actorList);
           if (blocked != -1) {
             steerState = 0;
             angle += 5;
             return;
           }
           steerLocked = false;
           return;
         }

         int hazard = findObstacleAhead(GameEngine.actorList);
         if (hazard != -1) {
           steerToward(hazard);
           return;
         }
         steerState = 2;
         if (angle < Actor.thresholdsA[(Actor.thresholdsA).length - 1]) {
           angle += 5;
           if (angle > Actor.thresholdsA[(Actor.thresholdsA).length - 1])
           {
             angle = Actor.thresholdsA[(Actor.thresholdsA).length - 1];
           }
         }
         int blocked = findObstacleAhead(GameEngine.actorList);
         if (blocked != -1) {
           steerState = 0;
           angle -= 5;
           return;
         }
         steerLocked = false;
         return;
       }
     } else if (altitude < RoadRenderer.nearestDistance) {
       // In any other player phase, a racer closer than RoadRenderer.nearestDistance follows the
       // sign of the current curveData entry in steps of 5; farther racers only dodge or hold.
       if (RoadRenderer.curveData[Player.levelIndex] > 0) {
         int hazard = findObstacleAhead(GameEngine.actorList);
         if (hazard != -1) {
           steerToward(hazard);
           return;
         }
         steerState = 1;
         if (angle > Actor.thresholdsA[0]) {
           angle -= 5;
           if (angle < Actor.thresholdsA[0]) {
             angle = Actor.thresholdsA[0];
           }
         }
         int blocked = findObstacleAhead(GameEngine.actorList);
         if (blocked != -1) {
           steerState = 0;
           angle += 5;
           return;
         }
         steerLocked = false;
         return;
       } else {
         int hazard = findObstacleAhead(GameEngine.actorList);
         if (hazard != -1) {
           steerToward(hazard);
           return;
         }
         steerState = 2;
         if (angle < Actor.thresholdsA[(Actor.thresholdsA).length - 1]) {
           angle += 5;
           if (angle > Actor.thresholdsA[(Actor.thresholdsA).length - 1])
           {
             angle = Actor.thresholdsA[(Actor.thresholdsA).length - 1];
           }
         }
         int blocked = findObstacleAhead(GameEngine.actorList);
         if (blocked != -1) {
           steerState = 0;
           angle -= 5;
           return;
         }
         steerLocked = false;
         return;
          
       }
         
     } else {
       int hazard = findObstacleAhead(GameEngine.actorList);
       if (hazard != -1) {
         steerToward(hazard);
         return;
       }
       steerState = 0;
       steerLocked = false;
     }
   }


 }

  // ── Actions / drawing ─────────────────────────────────────────────────────

  /** Steers around an obstacle at angle {@code targetAngle}: the chosen direction
   * holds while {@code steerLocked}; step 10. */
  private void steerToward(int targetAngle) {
    // Locked calls keep stepping 10 in the direction already stored in steerState, as in
    // avoidObstacle. The first call locks and decides from the obstacle's angle. With the obstacle
    // at or above the racer, it steps down unless the obstacle is at or below thresholdsA[2]. With
    // it below, it steps down only when the obstacle is at or beyond thresholdsA[length - 2].
    // Every other case steps up by 10 with steerState 2.
    if (steerLocked) {
      if (steerState == 2) {
        angle = angle + 10;
      } else {
        angle -= 10;
      }
      return;
    }
    steerLocked = true;
    if (angle <= targetAngle) {
      if (targetAngle > Actor.thresholdsA[2]) {
        steerState = 1;
        angle -= 10;
        return;
      }
    } else {
      if (angle < targetAngle) {
        return;
      }
      if (targetAngle >= Actor.thresholdsA[
          (Actor.thresholdsA).length - 2]) {
        steerState = 1;
        angle -= 10;
        return;
      }
    }
    steerState = 2;
    angle = angle + 10;
  }

 public final void paint(Graphics g) {
   int laneAlpha;

   // paint also advances the animation through drawSprite, and in states 8 and 12 it moves the
   // state machine back to state 1; states 5, 6 and 9 draw nothing.
   switch (state) {
     case 0:
       drawSprite(g);
       break;
     case 1:
       // In state 1 yOffset is a projection row index, or the pending racer's altitude, which is 0
       // or below; only values of 0 and up are drawn. Rows map to four depth bands: below 43, 43
       // to 71, 72 to 84, and 85 and up.
       if (yOffset >= 0) {
        if (yOffset < 43) {
          laneAlpha = 0;
        } else if (yOffset < 72) {
          laneAlpha = 1;
        } else if (yOffset < 85) {
          laneAlpha = 2;
        } else {
          laneAlpha = 3;
        }
        // From band 1 on, steering and hopping are dropped along with their GameEngine effect
        // state.
        if (yOffset >= 43) {
          if (steering) {
            steering = false;
            GameEngine.effectTimer = 0;
            GameEngine.mainEffect.state = 0;
            GameEngine.effectTicks = 0;
            GameEngine.overtakeFlag = false;
          }
          if (hopping) {
            hopping = false;
            GameEngine.mainEffect.state = 0;
          }
        }

        // The animation index is steerState * 4 + band, e.g. steerState 2 at row 50 gives 9. It is
        // not forced, so a running animation continues while the index stays the same.
        setAnim(steerState * 4 + laneAlpha, false);
        drawSprite(g);
       }
      break;
     case 2:
       // These overrides replace the altitude that tick stored in yOffset: above -64 the sprite is
       // drawn at 270 - (-20) = 290, above -120 at 305, and below that it moves down with altitude
       // itself.
       if (altitude > -64) {
           yOffset = -20;
       } else if (altitude > -120) {
          yOffset = -35;
       }
      drawSprite(g);
   
      break;
     case 3:
       if (altitude > -64) {
         yOffset = -20;
         } else if (altitude > -120) {
            yOffset = -35;
        }
      
      drawSprite(g);
  
      break;
     case 4:
       if (altitude > -64) {
         yOffset = -20;
        } else if (altitude > -120) {
           yOffset = -35;
       }

   
      drawSprite(g);
      break;
     case 5:
      break;
     case 6:
      break;
     case 8:
       // animDone is cleared when returning to state 1 so the flag starts false there.
       if (this.animDone) {
         state = 1;
         this.animDone = false;
         this.drawSprite(g);
       } else {
         this.drawSprite(g);
       }
   
      break;
     case 9:
   
      break;
     case 10:
      // Same band mapping as state 1, without its row check or effect clearing.
      if (yOffset < 43) {
        laneAlpha = 0;
        } else if (yOffset < 72) {
          laneAlpha = 1;
        } else if (yOffset < 85) {
          laneAlpha = 2;
        } else {
          laneAlpha = 3;
        }

        setAnim(steerState * 4 + laneAlpha, false);
        drawSprite(g);

        break;
      case 11:
       // State 11 sets the sprite's vertical offset in fixed steps while altitude is above -120: 5
       // above -25, -10 above -70 and -25 above -120.
       if (altitude > -25) {
         yOffset = 5;
       } else if (altitude > -70) {
          yOffset = -10;
       } else if (altitude > -120) {
        yOffset = -25;
        }
       drawSprite(g);
      
      break;
     case 12:
       if (this.animDone) {
          state = 1;
          this.animDone = false;
          this.drawSprite(g);
     
         return;
       }
   
      this.drawSprite(g);
 
      break;
     case 13:
       this.drawSprite(g);
  
      break;
     case 14:
  
       // States 14 and 15 use the same bands but force the animation, so it restarts at frame 0 on
       // every paint and only moves past it if that frame lasts a single tick. Rows 85 and up are
       // not drawn.
       if (yOffset < 43) {
         setAnim(steerState * 4 + 0, true);
         this.drawSprite(g);
     
      } else if (yOffset < 72) {
        setAnim(steerState * 4 + 1, true);
        this.drawSprite(g);

    
       return;
     } else if (yOffset < 85) {
       setAnim(steerState * 4 + 2, true);
      this.drawSprite(g);


       break;
       }

     
      break;
     case 15:
     if (yOffset < 43) {
        setAnim(steerState * 4 + 0, true);
        this.drawSprite(g);
        
      
      
      } else if (yOffset < 72) {
          setAnim(steerState * 4 + 1, true);
          this.drawSprite(g);

       
      
      } else if (yOffset < 85) {
        setAnim(steerState * 4 + 2, true);
        this.drawSprite(g);
       
       
      }
   }

 }

  /**
   * Starts animation {@code anim} from its first frame; {@code force} restarts
   * one already running.
   */
  public final void setAnim(int anim, boolean force) {
  // Calling with the running animation and force false changes nothing, so callers can pass the
  // same index every frame without restarting it.
  if (anim == animId && force == false) {
    return;
  } else {
    animDone = false;
    animId = anim;
    frameIndex = 0;
    frameTick = 0;
    // frameId is loaded at once, so the next draw shows frame 0 of the new animation.
    frameId = sprites.getFrameTile(animId, frameIndex);
  }
}

  private void setAction(int action) {
    // Setting the current action again leaves actionTimer running, so the HUD clears the action 50
    // paints after it was first set, not after the last call.
    if (actionId == action) {
      return;
    }

    actionId = action;
    actionTimer = 0;
  }

  public final void paintHud(Graphics g) {
    // actionTimer is static and shared by all runners, while actionId belongs to each racer; each
    // paintHud call advances the shared count, and past 50 this racer's action returns to 0.
    actionTimer += 1;
    if (actionTimer > 50) {
      actionId = 0;
    }
    // The HUD frame is pose * 10 + actionId, e.g. pose 3 with action 2 gives frame 32, drawn at
    // 170, 320 from GameEngine.menuBackdrop.
    GameEngine.menuSprites.drawFrame(g, GameEngine.menuBackdrop, 170, 320, false, false,((pose * 10) +  actionId));
    g.setClip(0, 0, 240, 320);
  }

  private void drawSprite(Graphics g) {
    try {

      // The sprite is drawn at screenX and 270 - yOffset, so a positive yOffset raises it; the
      // clip is then reset to 0, 0, 240, 320.
      sprites.drawFrame(g, spriteSheet, screenX, 270-yOffset, false, false,
          frameId);
      g.setClip(0, 0, 240, 320);
      // In game state 2 the animation does not advance
      if (GameEngine.getState() == 2)
        return;
      // Frames advance after drawing, so a change shows on the next paint. frameParts[animId]
      // holds two values per frame, and the second, at (frameIndex << 1) + 1, is the frame's
      // duration in ticks.
      frameTick++;

      if (frameTick >= sprites.frameParts[animId][(frameIndex << 1) + 1]) {
        frameIndex++;
        // After the last of partCounts[animId] frames it wraps to frame 0 and sets animDone, which
        // states 2, 3, 4, 8, 11 and 12 wait for. Any exception in drawing or stepping is printed
        // and the rest of the call is skipped.
        if (frameIndex > (sprites.partCounts[animId] - 1)) {
          frameIndex = 0;
          animDone = true;
        }
        frameId = sprites.getFrameTile(animId, frameIndex);
        frameTick = 0;
        return;
      }

    } catch(Exception ex) { ex.printStackTrace();} 
  }

  // ── State ─────────────────────────────────────────────────────────────────
  public int screenX;
  /**
   * Its meaning depends on state: a projection row index after tick projects by distance, the raw
   * altitude in falling states, or a fixed pixel shift set in paint; drawSprite subtracts it from
   * 270.
   */
  public int yOffset;
  /**
   * Lateral position in the units of laneAngles and Actor.thresholdsA; tick forces state 3 when it
   * leaves the range Player.margin to 360 - Player.margin.
   */
  public int angle;
  /**
   * Twenty times speed; speedUp caps it at maxMomentum and surge at twice that.
   */
  short momentum;
  short maxMomentum;
public Sprite sprites;
  public Image spriteSheet;
  /**
   * Tier 0 to 9 indexing tierSpeeds and tierMaxAltitudes; tiers up to 5 take the 5-step steering
   * paths and the 400 target range.
   */
  int difficulty;
  /**
   * Distance from the player along the track: positive is ahead and visible up to the last
   * RoadRenderer distance, negative is behind, down to -2500 in state 13.
   */
  public int altitude;
  public int maxAltitude;
  public int lane;
  public int pose;
   short speed;
  /**
   * Starts at 9 until configure calls reset, which sets 0. tick handles 0 to 6 and 8 to 15, and
   * any other value does nothing there.
   */
  public int state = 9;
/**
 * Set only in state 1, when the active racer reaches altitude 0 or below. It selects chooseSteer
 * in planMove and the wider window in collidesWith.
 */
public boolean grounded;
  public boolean turnLeft;
  /**
   * 0 for no turn, 1 for stepping the angle down, 2 for stepping it up; paint also uses it, times
   * 4, as the animation row.
   */
  public int steerState;
  /**
   * Set when a dodge direction is chosen, so later dodges keep that direction; cleared after a
   * step that lands clear of obstacles.
   */
  public boolean steerLocked;
 /**
  * Static, so it is shared by every runner and holds whatever value was set last.
  */
 public static boolean inAir;

  public boolean animDone;
  /**
   * Per-tick step added to altitude before the player's velocity is subtracted.
   */
  short drift;
  public int frameIndex;
  public byte frameTick;
  boolean steering;
  public int frameId;
  public int animId;
  public int actionId;
boolean hopping;
public static int actionTimer;
/**
 * Static slot numbers shared by all runners: the racer whose lane equals currentLane is steered
 * and moved in state 13, and the one equal to pendingLane follows behind; -1 marks an empty slot.
 */
public static int currentLane = 0;
public static int pendingLane = -1;
  byte stepLimit;
  short[] pathOffsets;

public Runner() {
    stepLimit = 6;
    pathOffsets = new short[] { 120, 90, 188, 68, 94, 52, 158, 35, 215, 28, 55, 10  };
    }


}
