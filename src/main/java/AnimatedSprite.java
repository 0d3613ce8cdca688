/*
 * Wraps an MIDP Sprite with a centre position, frame timing, a small scripted animation state
 * machine and a box-overlap collision test. setPosition, translate and draw all go through
 * updateBounds, which places the Sprite so that posX/posY is its centre and caches the box corner
 * and size that collidesWith reads, on this sprite and on the other one. updateAnimation is meant
 * to be called once per game tick: tick counts the calls, each table entry is shown for two ticks,
 * and once a lead-in ends the sprite moves by velX/velY on every call and finished becomes true.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class AnimatedSprite {

	 public Sprite sprite;
	 public int imageIndex;
	 public int posX;
	 public int posY;
	 public int hitSize;
	 public int direction;
	 public int frameDelay;
	 private int frameCounter;
	 public int health;
	 public boolean visible;
	/**
	 * Four-entry frame-order tables; the "moving left" and "moving right" variants of each part
	 * differ only in swapping each adjacent pair (1,0,3,2 versus 0,1,2,3).
	 */
	public static final int[] leftWingMovingLeft = new int[] { 1, 0, 3, 2 };
	public static final int[] leftWingMovingRight = new int[] { 0, 1, 2, 3 };

	public static final int[] rightWingMovingLeft = new int[] { 0, 1, 2, 3 };
	public static final int[] rightWingMovingRight = new int[] { 1, 0, 3, 2 };
	public static final int[] shadowMovingLeft = new int[] { 0, 1, 2, 3 };
	public static final int[] shadowMovingRight = new int[] { 1, 0, 3, 2 };
	/**
	 * Lead-in tables for actions 0 to 2, indexed by tick / 2; with 13 entries each, the lead-in
	 * covers ticks 0 to 25.
	 */
	private static int[] introSeq0 = new int[] { 0, 2, 3, 4, 5, 4, 3, 4, 5, 4, 3, 6, 7 };
	private static int[] introSeq1 = new int[] { 0, 2, 3, 4, 5, 4, 3, 4, 5, 4, 3, 6, 7 };
	private static int[] introSeq2 = new int[] { 0, 2, 3, 4, 5, 4, 3, 4, 5, 4, 3, 6, 7 };
	/**
	 * Looping tables used after the lead-in, indexed by (tick / 2) modulo the length, with the
	 * Left variants chosen when facingLeft is set. For example, action 0 facing right at tick 30
	 * gives 15 % 6 = 3, so frame 11.
	 */
	private static int[] loopSeq0 = new int[] { 8, 9, 10, 11, 10, 9 };
	private static int[] loopSeq1 = new int[] { 8, 9, 10, 9 };
	private static int[] loopSeq2 = new int[] { 8, 9, 10, 9 };
	private static int[] loopSeqLeft0 = new int[] { 11, 9 };
	private static int[] loopSeqLeft1 = new int[] { 10, 9, 8, 7, 8, 9 };
	private static int[] loopSeqLeft2 = new int[] { 10, 11 };
	 /**
	  * phase picks the branch in updateAnimation and action picks the table set within phase 0;
	  * reset sets both to -1, which falls into the final branch.
	  */
	 public int action;
	 public int phase;
	 public int velX;
	 public int velY;
	 public boolean facingLeft;
	 public boolean finished;
	 public int tick;
	 public int lastFrame;
	/**
	 * Top-left corner and size of the current sprite image, refreshed by updateBounds;
	 * collidesWith adds the hit box offsets to these values.
	 */
	private int boxLeft;
	private int boxTop;
	private int boxWidth;
	private int boxHeight;
	 /**
	  * Scratch rectangles that collidesWith overwrites on each call, so a collision test allocates
	  * nothing.
	  */
	 private Rect bounds;
	 private Rect otherBounds;
	 private Rect hitBox;
	/**
	 * The hit box starts as all zeros, so until setHitBox is called collidesWith works with a
	 * zero-size box at the image corner.
	 */
	public AnimatedSprite() {
		this.bounds = new Rect(0, 0, 0, 0);
		this.otherBounds = new Rect(0, 0, 0, 0);
		this.hitBox = new Rect(0, 0, 0, 0);
		this.reset();
		this.hitSize = 13;
	}

	/**
	 * After release, setHitBox and collidesWith throw NullPointerException because the rectangles
	 * are gone.
	 */
	public final void release() {
		this.sprite = null;
		this.bounds = null;
		this.otherBounds = null;
		this.hitBox = null;
		System.gc();
	}

	/**
	 * Leaves posX, posY, health, hitSize, imageIndex and the hit box unchanged; only animation,
	 * motion and visibility state returns to its start values.
	 */
	public final void reset() {
		this.sprite = null;
		this.direction = 1;
		this.frameDelay = 0;
		this.frameCounter = 0;
		this.visible = false;
		this.action = -1;
		this.phase = -1;
		this.velX = 0;
		this.velY = 0;
		this.facingLeft = false;
		this.finished = false;
		this.tick = 0;
		this.lastFrame = 0;
	}

	public final void draw(Graphics g) {
		if (this.visible && this.sprite != null) {
			this.updateBounds();
			this.sprite.paint(g);
		}

	}

	public final void setFrame(int frame) {
		if (this.sprite != null) {
			this.sprite.setFrame(frame);
		}

	}

	/**
	 * With frameDelay d, nextFrame runs on every (d + 1)th call: for a delay of 2 the counter goes
	 * 0, 1, 2, and the third call advances and resets it. A delay of 0 advances on every call.
	 */
	public final void advanceFrame() {
		if (this.frameCounter < this.frameDelay) {
			++this.frameCounter;
		} else {
			this.frameCounter = 0;
			if (this.sprite != null) {
				this.sprite.nextFrame();
			}
		}
	}

	private void updateBounds() {
		// Integer halving places the centre; for a width of 15 the image's left edge is posX - 7.
		this.sprite.setPosition(this.posX - this.sprite.getWidth() / 2, this.posY - this.sprite.getHeight() / 2);
		this.boxWidth = this.sprite.getWidth();
		this.boxHeight = this.sprite.getHeight();
		this.boxLeft = this.posX - this.boxWidth / 2;
		this.boxTop = this.posY - this.boxHeight / 2;
	}

	public final void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
		this.updateBounds();
	}

	public final void translate(int dx, int dy) {
		this.posX += dx;
		this.posY += dy;
		this.updateBounds();
	}

	/**
	 * The lead-in steps use the null-checked setFrame, but every later step calls updateBounds,
	 * and some call sprite.setFrame directly, so sprite must be set once the lead-in is over.
	 */
	public final void updateAnimation() {
		if (this.phase == 0) {
			if (this.action == 0) {
				// True for tick 0 through 25; from tick 26 on, each call moves the sprite and
				// shows the looping table.
				if (this.tick / 2 < introSeq0.length) {
					this.setFrame(introSeq0[this.tick / 2]);
				} else {
					this.finished = true;
					this.posX += this.velX;
					this.posY += this.velY;
					this.updateBounds();
					if (!this.facingLeft) {
						this.sprite.setFrame(loopSeq0[this.tick / 2 % loopSeq0.length]);
					} else {
						this.sprite.setFrame(loopSeqLeft0[this.tick / 2 % loopSeqLeft0.length]);
					}
				}
			} else if (this.action == 1) {
				if (this.tick / 2 < introSeq1.length) {
					this.setFrame(introSeq1[this.tick / 2]);
				} else {
					this.finished = true;
					this.posX += this.velX;
					this.posY += this.velY;
					this.updateBounds();
					if (!this.facingLeft) {
						this.sprite.setFrame(loopSeq1[this.tick / 2 % loopSeq1.length]);
					} else {
						this.sprite.setFrame(loopSeqLeft1[this.tick / 2 % loopSeqLeft1.length]);
					}
				}
			} else if (this.action == 2) {
				if (this.tick / 2 < introSeq2.length) {
					this.setFrame(introSeq2[this.tick / 2]);
				} else {
					this.finished = true;
					this.posX += this.velX;
					this.posY += this.velY;
					this.updateBounds();
					if (!this.facingLeft) {
						this.sprite.setFrame(loopSeq2[this.tick / 2 % loopSeq2.length]);
					} else {
						this.sprite.setFrame(loopSeqLeft2[this.tick / 2 % loopSeqLeft2.length]);
					}
				}
			}
		} else if (this.phase == 2) {
			// Phase 2 shows frame 0 for ticks 0 to 3, then frame 2 while moving.
			if (this.tick / 2 < 2) {
				this.setFrame(0);
			} else {
				this.finished = true;
				this.posX += this.velX;
				this.posY += this.velY;
				this.updateBounds();
				this.sprite.setFrame(2);
			}
		} else if (this.tick / 2 < 2) {
			this.setFrame(0);
		} else {
			this.finished = true;
			this.posX += this.velX;
			this.posY += this.velY;
			this.updateBounds();
		}

		++this.tick;
	}

	/**
	 * right and bottom here hold a width and a height measured from the left/top offset, not
	 * absolute edges; collidesWith adds them to the box corner.
	 */
	final void setHitBox(int x, int y, int width, int height) {
		this.hitBox.left = x;
		this.hitBox.top = y;
		this.hitBox.right = width;
		this.hitBox.bottom = height;
	}

	final boolean collidesWith(AnimatedSprite other) {
		// For example, with boxLeft 10, a hit box left of 2 and a width of 5, the box spans x 12
		// to 17.
		this.bounds.set(this.boxLeft + this.hitBox.left, this.boxTop + this.hitBox.top, this.boxLeft + this.hitBox.left + this.hitBox.right, this.boxTop + this.hitBox.top + this.hitBox.bottom);
		this.otherBounds.set(other.boxLeft + other.hitBox.left, other.boxTop + other.hitBox.top, other.boxLeft + other.hitBox.left + other.hitBox.right, other.boxTop + other.hitBox.top + other.hitBox.bottom);
		// The test checks points of the other box against this box only, so a.collidesWith(b) and
		// b.collidesWith(a) can give different answers; the non-short-circuit | evaluates all five
		// points.
		Rect own = this.bounds;
		Rect target = this.otherBounds;
		// hit when a corner or the centre of the other box lies inside this box
		return own.contains(target.left, target.top)
				| own.contains(target.left, target.bottom)
				| own.contains(target.right, target.bottom)
				| own.contains(target.right, target.top)
				| own.contains(target.left + (target.right - target.left) / 2, target.top + (target.bottom - target.top) / 2);
	}
}
