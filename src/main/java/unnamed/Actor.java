/*
 * Moves one track object from beyond the drawn road toward and past the player, projects it to a
 * screen column and row, and draws it with a sprite animation chosen by kind and distance. init
 * sets the kind, lane and sprite sheet. update is called each tick with the player's velocity and
 * advances a state machine: 0 waits beyond the last road row, 1 is on or behind the road, 2 plays
 * an end animation, and 3 is inert. draw is then called in two passes, phase true for rows ahead
 * and phase false for objects behind, and both passes share the frame counters through
 * setAnimation and drawFrame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A world entity such as a pickup or obstacle. Handles its own position on
 * the track, billboard rendering, and animation state.
 */
public final class Actor {
    public int group;
    public int kind;
    public Sprite anim;
    public Image image;
    public int position;
    public int state;
    /**
     * Horizontal lane offsets picked by laneIndex in init; update adds one to the road row's angle
     * before scaling, so laneIndex must be 0 to 8.
     */
    public static final int[] thresholdsA = new int[]{40, 60, 100, 140, 180, 220, 260, 300, 320};
    /**
     * Width per kind, indexed by kind 0 to 10.
     */
    public static final int[] sizes = new int[]{30, 30, 23, 30, 51, 30, 45, 42, 51, 36, 35};
    /**
     * Holds the road row index while the object is ahead; otherwise it holds the negative position
     * or a fixed offset. drawFrame places the sprite at y = 270 - angle.
     */
    public int angle;
    public int screenX;
    public int width;
    public int laneAngle;
    /**
     * Row-index bounds that choose one of four item frames in draw; thresholdsC does the same for
     * obstacles.
     */
    public static final int[] thresholdsB = new int[]{45, 88, 89};
    public static final int[] thresholdsC = new int[]{45, 68, 89};
    public boolean hitEdge;
    public boolean animDone;
    public int frameIndex;
    public byte frameTick;
    public int frameId;
    public int animId;

    /** Sets up this actor with a kind, a track position and a lane offset. */
    public final void init(int type, int distance, int laneIndex) {
        this.kind = type;
        this.state = 0;
        this.position = distance;
        this.laneAngle = thresholdsA[laneIndex];
        this.reset();
        // Kinds 0-2 take group 0 and kinds 3-10 take group 3, so kind - group is the kind's index
        // within its sheet. Kinds above 10 get group 11, keep whatever sheet was set before, and
        // leave width unchanged.
        if (type <= 10) {
            this.width = sizes[type];
            if (type <= 2) {
                this.group = 0;
                this.anim = GameEngine.itemSheet;
                this.image = GameEngine.itemImage;
                return;
            }

            if (this.kind <= 10) {
                this.group = 3;
                this.anim = GameEngine.obstacleSheet;
                this.image = GameEngine.obstacleImage;
                return;
            }
        } else {
            this.group = 11;
        }

    }

    /**
     * Sends the actor back to waiting with the effect sheet. The animation counters are not
     * cleared, so a later setAnimation with the same id will not restart.
     */
    public final void resetState() {
        this.state = 0;
        this.anim = GameEngine.effectSheet;
        this.image = GameEngine.effectImage;
    }

    public final void update(Player playerInfo) {
        switch(this.state) {
            case 0:
                this.position -= playerInfo.velocity;
                // The search below takes the first distances entry at or beyond position, so the
                // last entry marks the far edge; until the object is that close it has no screen
                // position.
                if (this.position <= RoadRenderer.distances[RoadRenderer.distances.length - 1]) {
                    this.state = 1;

                    for(int i = 0; i < RoadRenderer.distances.length; ++i) {
                        if (this.position <= RoadRenderer.distances[i]) {
                            // Projects the lane onto row i. 120 is the centre of the 240-wide
                            // screen and scales[i] is in 1/256 units: angles[i] 0, laneAngle 40
                            // and scales[i] 128 give 120 + 20 = 140.
                            this.screenX = 120 + ((RoadRenderer.angles[i] + this.laneAngle) * RoadRenderer.scales[i] >> 8);
                            this.angle = i;
                            break;
                        }
                    }
                }
                break;
            case 1:
                this.position -= playerInfo.velocity;
                if (this.position >= 0) {
                    for(int i = 0; i < RoadRenderer.distances.length; ++i) {
                        if (this.position <= RoadRenderer.distances[i]) {
                            this.screenX = 120 + ((RoadRenderer.angles[i] + this.laneAngle) * RoadRenderer.scales[i] >> 8);
                            this.angle = i;
                            break;
                        }
                    }

                } else {
                    // Once past the player the row index no longer applies, so angle carries the
                    // negative position for draw's rear pass. Below -200 the object moves to state
                    // 3, which update and draw both ignore.
                    this.angle = this.position;
                    if (this.position < -200) {
                        this.state = 3;
                    }
                }
                break;
            case 2:
                // Uses animation 4 of the kind's five-per-kind block. Calling it again each tick
                // with the same id leaves it running.
                this.setAnimation((this.kind - this.group) * 5 + 4, false);
                if (!this.hitEdge) {
                    this.position -= playerInfo.velocity;
                    this.angle = this.position;
                    if (this.position < -200) {
                        this.state = 3;
                    }
                } else {
                    // With hitEdge set, the sprite is held at y 265 until one full loop of the
                    // animation ends; then it is retired and hitEdge is cleared.
                    if (!this.animDone) {
                        this.angle = 5;
                    } else {
                        this.state = 3;
                        this.hitEdge = false;
                        this.angle = this.position;
                    }
                }
        }

    }

    /**
     * Phase true draws rows ahead of the player and phase false draws objects behind. States 0 and
     * 3 draw nothing.
     */
    public final void draw(Graphics graphics, boolean phase) {
        switch(this.state) {
            case 0:
                return;
            case 1:
                if (phase) {
                    if (this.angle < 0) {
                        return;
                    }

                    int per;
                    int variant;
                    // Obstacles use 5 animations per kind and items use 4. For example, kind 5
                    // (group 3) at row 70 gives variant 2 from thresholdsC, so the animation is (5
                    // - 3) * 5 + 2 = 12.
                    if (this.kind > 2 && this.kind <= 10) {
                        per = 5;
                        if (this.angle < thresholdsC[0]) {
                            variant = 0;
                        } else if (this.angle < thresholdsC[1]) {
                            variant = 1;
                        } else if (this.angle < thresholdsC[2]) {
                            variant = 2;
                        } else {
                            variant = 3;
                        }
                    } else if (this.kind <= 2) {
                        per = 4;
                        if (this.angle < thresholdsB[0]) {
                            variant = 0;
                        } else if (this.angle < thresholdsB[1]) {
                            variant = 1;
                        } else if (this.angle < thresholdsB[2]) {
                            variant = 2;
                        } else {
                            variant = 3;
                        }
                    } else {
                        // Kinds above 10 always use the first frame of their block of four.
                        per = 4;
                        variant = 0;
                    }
                    this.setAnimation((this.kind - this.group) * per + variant, false);
                } else {
                    // Objects behind the player are drawn only down to position -200. Near ones
                    // get a fixed offset, for example -10 giving y 280; farther ones keep their
                    // position as angle, which puts them below the 320-pixel screen.
                    if (this.angle < 0 && this.position > -200) {
                        byte per = 4;
                        if (this.kind > 2 && this.kind <= 10) {
                            per = 5;
                        }

                        this.setAnimation((this.kind - this.group) * per + 0, false);
                        if (this.position > -64) {
                            this.angle = -10;
                        } else if (this.position > -120) {
                            this.angle = -30;
                        }
                        this.drawFrame(graphics);
                    }

                    return;
                }
                break;
            case 2:
                if (phase) {
                    break;
                }

                // In state 2 the rear pass draws only while angle is negative, with its own
                // offsets for positions above -64 and -120.
                if (this.angle < 0) {
                    if (this.position > -200) {
                        if (this.position > -64) {
                            this.angle = 10;
                        } else if (this.position > -120) {
                            this.angle = -20;
                        }
                    }
                    break;
                }

                return;
            default:
                return;
        }

        this.drawFrame(graphics);
    }

    /** Resets all animation state back to frame 0. */
    public final void reset() {
        this.animDone = false;
        this.frameIndex = 0;
        this.frameTick = 0;
        this.frameId = 0;
        this.animId = 0;
    }

    /** Switches to a different animation, optionally forcing a reset. */
    public final void setAnimation(int animationId, boolean force) {
        // The animation restarts only when the id changes or force is set, so update and draw can
        // call this every tick without resetting the frames.
        if (animationId != this.animId || force) {
            this.animDone = false;
            this.animId = animationId;
            this.frameIndex = 0;
            this.frameTick = 0;
            this.frameId = this.anim.getFrameTile(this.animId, this.frameIndex);
        }
    }

    public final void drawFrame(Graphics g) {
        try {
            // The clip is restored to the full 240x320 area after the sheet draws, because the
            // sheet may narrow it.
            this.anim.drawFrame(g, this.image, this.screenX, 270 - this.angle, false, false, this.frameId);
            g.setClip(0, 0, 240, 320);
            // While GameEngine state is 2, the frame is drawn but does not advance, so animations
            // freeze in place.
            if (GameEngine.getState() == 2) return;
            ++this.frameTick;
            // frameParts holds pairs per part, with the tick duration at odd positions. After the
            // last part, frameIndex wraps to 0 and animDone is set, which state 2 in update
            // checks.
            if (this.frameTick >= this.anim.frameParts[this.animId][(this.frameIndex << 1) + 1]) {
                ++this.frameIndex;
                if (this.frameIndex > this.anim.partCounts[this.animId] - 1) {
                    this.frameIndex = 0;
                    this.animDone = true;
                }

                this.frameId = this.anim.getFrameTile(this.animId, this.frameIndex);
                this.frameTick = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
