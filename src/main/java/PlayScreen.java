/*
 * Runs one play session on a full-screen MIDP canvas in which sprites fall from spawn slots toward
 * a ship that the player moves left and right. The constructor and resetLevel set up the per-level
 * timers, slots, decorations and the ship. run() is then queued through Display.callSerially about
 * every 50 ms to spawn sprites, move them, test collisions, count down timers, move the ship and
 * repaint. The key callbacks only set bits in keyMask and lastKey, which run() reads on the next
 * frame. Enemies, decorations and effects are fixed pools of AnimatedSprite, reused through their
 * visible flag and a null Sprite, and each pool is painted by its own LayerManager. saveGame and
 * loadGame keep the whole state in one record of record store C.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that run() can be queued with callSerially. Each frame ends by queueing
 * the next one, so the loop continues while screenState is 0 and stops on the first run() that
 * sees screenState 1 or 2, because that path returns without queueing.
 */
final class PlayScreen extends Canvas implements Runnable {

	/**
	 * 上下左右鍵，開火鍵位
	 */
	private int keyMask = 0;

	/**
	 * Set on every key press, and cleared on release and after run() handles the quit or pause
	 * key.
	 */
	private boolean keyHeld = false;

	/**
	 * Raw code of the latest press. run() compares its absolute value with 21 for quit and 22 for
	 * pause, and it is reset to 0 only after one of those two is handled, so other keys leave it
	 * in place.
	 */
	private int lastKey = 0;

	/**
	 * 左右移動方向/標示
	 */
	private int moveDir;

	/**
	 * 玩家移動速度
	 */
	private int moveSpeed;

	/**
	 * 玩家移動/修正偏移
	 */
	private int driftOffset;

	/**
	 * 加速道具倒數
	 */
	private int speedTimer;

	/**
	 * 盾牌生效時間
	 */
	private int shieldTimer;

	/**
	 * 剩下多少敵人
	 */
	private int enemiesLeft;

	/**
	 * 生成敵人計時
	 */
	private int spawnTimer;

	/**
	 * 生成炸彈計時
	 */
	private int bombTimer;

	/**
	 * 生成道具計時
	 */
	private int pickupTimer;

	/**
	 * 每幀經過時間
	 */
	private int tickStep;

	/**
	 * 關卡背景圖片
	 */
	private Image background;

	/**
	 * 加速道具圖示
	 */
	private AnimatedSprite speedIcon = null;

	/**
	 * 盾牌圖示
	 */
	private AnimatedSprite shieldIcon = null;

	/**
	 * 被炸彈擊中之效果
	 */
	private AnimatedSprite hitEffect = null;

	/**
	 * 左翼&右翼
	 */
	private AnimatedSprite leftWing = null;
	private AnimatedSprite rightWing = null;

	/**
	 * 玩家陰影
	 */
	private AnimatedSprite shadow = null;

	/**
	 * 玩家/盾牌圖畫
	 */
	private AnimatedSprite player = null;

	/**
	 * 敵人/道具/炸彈圖畫
	 */
	private AnimatedSprite[] enemies;

	/**
	 * 依關卡擺放的靜態圖畫
	 */
	private AnimatedSprite[] decorations;

	/**
	 * 爆炸效果圖畫
	 */
	private AnimatedSprite[] effects;

	/**
	 * 擊中效果持續的幀數，減到0則隱藏
	 */
	private int hitTimer = 0;

	/**
	 * 移動動畫的幀索引
	 */
	private int animFrame = 0;

	/**
	 * 玩家的狀態
	 */
	private int playerAction = 0;

	/**
	 * 首次繪製時是否清空螢幕
	 */
	private boolean needsClear;

	/**
	 * 是否啟用慣性滑動
	 */
	private boolean drifting = false;

	/**
	 * 上次生成敵人的位置
	 */
	private Cell lastEnemySlot = null;

	/**
	 * 上次生成道具的位置
	 */
	private Cell lastPickupSlot = null;

	/**
	 * 所有生成位置
	 */
	private Cell[] slots;

	private StringBuffer logBuffer = null;

	/**
	 * 用於放訊息之緩衝區
	 */
	private StringBuffer messageText = null;

	/**
	 * 畫面寬高
	 */
	private int screenWidth;
	/**
	 * The play area is fixed at 176 by 204 pixels, not taken from the canvas size. Off-screen
	 * tests, the ship's start position, the movement limits, the clipping and the right-anchored
	 * HUD all use these values.
	 */
	private int screenHeight;

	/**
	 * 是否顯示訊息？
	 */
	private boolean showingMessage = false;

	/**
	 * 過關了嗎
	 */
	private boolean levelWon = false;

	/**
	 * 是否停止/暫停了嗎
	 */
	private boolean paused = false;

	/**
	 * Taken from GameMidlet.instance and used for Display lookups, background loading and building
	 * the slot points.
	 */
	private GameMidlet midlet;
	/**
	 * Passed to drawLabelBox along with the message. showMessage receives true only for the
	 * level-cleared message.
	 */
	private boolean successMessage;
	// 上一幀的時間
	private static long lastTimeMillis = 0L;
	/**
	 * Index of the image now held in background. The starting value -1 differs from any index 0 to
	 * 2 that loadBackground computes for level 1 or above, so the first call loads, and later
	 * levels that map to the same index keep the loaded image.
	 */
	private int bgIndex;
	/**
	 * These three managers are painted in this order, with the ship's pieces drawn between them:
	 * decorations, falling sprites, then explosion effects. resetLevel and loadGame each create
	 * fresh ones.
	 */
	private LayerManager tileLayer = null;
	private LayerManager spriteLayer = null;
	private LayerManager effectLayer = null;
	/**
	 * Set to 0 for play, to 1 when the quit key leaves for the menu, and to 2 after game over. For
	 * 1 or 2, run() only calls gc and returns.
	 */
	static int screenState;

	/**
	 * 建構子
	 */
	protected PlayScreen() {
		super();
		setFullScreenMode(true);

		// Set before resetLevel, because resetLevel calls midlet.buildPoints and midlet.loadImage.
		midlet = GameMidlet.instance;
		screenWidth = 176;
		screenHeight = 204;
		needsClear = true;

		// allocate strings
		logBuffer = new StringBuffer();
		messageText = new StringBuffer();

		// A new screen starts a new game with 3 lives at level 1 and score 0. loadGame later
		// overwrites these from the record.
		GameMidlet.lives = 3;
		GameMidlet.level = 1;
		GameMidlet.score = 0;
		// Forces the first loadBackground call to load an image.
		bgIndex = -1;
		// initialize entity arrays
		enemies = new AnimatedSprite[20];
		// The pool sizes (20 falling sprites, 5 decorations, 5 effects) cap how many can exist at
		// once. findFreeSprite returns null when a pool has no free slot.
		for (int i = 0; i < 20; i++) {
			enemies[i] = new AnimatedSprite();
		}
		decorations = new AnimatedSprite[5];
		for (int i = 0; i < 5; i++) {
			decorations[i] = new AnimatedSprite();
		}
		effects = new AnimatedSprite[5];
		for (int i = 0; i < 5; i++) {
			effects[i] = new AnimatedSprite();
		}
		paused = false;
		// initialize game state
		showingMessage = false;
		GameMidlet.canContinue = true;
		// This must run after the pools exist, because resetLevel clears the enemy and effect
		// pools and fills the decoration pool.
		resetLevel();
		// switch to the game screen
		screenState = 0;
		// The speed icon is image 24 cut into three equal frames and the shield icon is image 23
		// cut into two. paint advances them only while their timers are positive.
		Image speedImage = GameMidlet.resources.getImage(24);
		speedIcon = new AnimatedSprite();
		speedIcon.sprite = new Sprite(speedImage, speedImage.getWidth() / 3, speedImage.getHeight());
		speedIcon.frameDelay = 3;
		speedIcon.visible = true;
		Image shieldImage = GameMidlet.resources.getImage(23);
		shieldIcon = new AnimatedSprite();
		shieldIcon.sprite = new Sprite(shieldImage, shieldImage.getWidth() / 2, shieldImage.getHeight());
		shieldIcon.frameDelay = 3;
		shieldIcon.visible = true;
	}

	/**
	 * 釋放遊戲資源
	 */
	final void release() {
		// release temporary string buffers
		logBuffer.setLength(0);
		logBuffer = null;
		messageText.setLength(0);
		messageText = null;
		// release entity arrays
		int enemyCount = enemies.length;
		// Each pooled sprite is released and its slot nulled, then the array itself. After
		// release, run() and paint must not be called again, since both read these fields.
		for (int i = 0; i < enemyCount; i++) {
			enemies[i].release();
			enemies[i] = null;
		}
		enemies = null;
		int decorationCount = decorations.length;
		for (int i = 0; i < decorationCount; i++) {
			decorations[i].release();
			decorations[i] = null;
		}
		decorations = null;
		int effectCount = effects.length;
		for (int i = 0; i < effectCount; i++) {
			effects[i].release();
			effects[i] = null;
		}
		effects = null;
		// release layer managers
		tileLayer = null;
		spriteLayer = null;
		effectLayer = null;
		// release player sprite helpers
		leftWing.release();
		leftWing = null;
		rightWing.release();
		rightWing = null;
		shadow.release();
		shadow = null;
		player.release();
		player = null;
		// release speed icon sprite
		speedIcon.release();
		speedIcon = null;
		// release shield icon sprite
		shieldIcon.release();
		shieldIcon = null;
		// release background reference
		background = null;
		// clear cached images from GameMidlet
		GameMidlet.clearImageCache();
		slots = null;
		GameMidlet.clearPoints();
		System.gc();
	}


	/**
	 * 於螢幕上顯示一字串訊息
	 */
	private void showMessage(String message, boolean success) {
		// While showingMessage is set, later frames skip spawning, movement and animation, and
		// run() waits for a nonzero keyMask. Zeroing keyMask here means a key held during play
		// cannot dismiss the message; a new mapped press is needed.
		showingMessage = true;
		messageText.setLength(0);
		messageText.append(message);
		successMessage = success;
		keyMask = 0;
	}

	/**
	 * 框架同步-按照每秒20帧的频率
	 */
	private void limitFrame(long startMillis, long endMillis) {
		// Pads each frame to 50 ms, about 20 frames a second. A frame that took 12 ms sleeps 38
		// ms; one that took 50 ms or more is not padded. The method then queues this Runnable
		// again, which keeps run() looping on the event thread.
		long elapsed = endMillis - startMillis;
		if (elapsed < 50L) {
			try {
				Thread.sleep(50L - elapsed);
			} catch (Exception ex) {
				System.err.println("Exception : " + ex.toString());
			}
		}
		Display.getDisplay(midlet).callSerially(this);
	}

	/**
	 * 從串流讀入精靈資料
	 */
	private void loadSprites(AnimatedSprite[] sprites, DataInputStream stream) throws IOException {
		// Reads the count written by saveSprites and then that many records. Each record takes a
		// free slot through findFreeSprite, so the pool must be cleared first, as loadGame does.
		int count = stream.readInt();
		for (int index = 0; index < count; index++) {
			AnimatedSprite sprite = findFreeSprite(sprites);
			int posX = stream.readInt();
			int posY = stream.readInt();
			sprite.hitSize = stream.readInt();
			sprite.direction = stream.readInt();
			sprite.frameDelay = stream.readInt();
			sprite.health = stream.readInt();
			sprite.visible = stream.readBoolean();
			sprite.action = stream.readInt();
			sprite.phase = stream.readInt();
			sprite.velX = stream.readInt();
			sprite.velY = stream.readInt();
			sprite.facingLeft = stream.readBoolean();
			sprite.finished = stream.readBoolean();
			sprite.tick = stream.readInt();
			sprite.lastFrame = stream.readInt();
			sprite.imageIndex = stream.readInt();
			int w = stream.readInt();
			int h = stream.readInt();
			// The Sprite is rebuilt from the stored image index and frame size, so it gets the
			// same frame grid it had when it was spawned.
			sprite.sprite = new Sprite(GameMidlet.resources.getImage(sprite.imageIndex), w, h);
			// Phases 0 and 2 get the same middle-third hit box that spawnEnemy gives. For a 30 px
			// frame the third is 10, so the box starts at x 10 and is 30 - 20 = 10 wide. Phase 1
			// uses the full frame.
			if (sprite.phase == 0 || sprite.phase == 2) {
				// 碰撞範圍取中間三分之一寬
				int third = sprite.sprite.getWidth() / 3;
				sprite.setHitBox(third, 0, w - (third << 1), h);
			} else if (sprite.phase == 1) {
				sprite.setHitBox(0, 0, w, h);
			}
			sprite.setPosition(posX, posY);
			// The layer is chosen by array identity, so callers must pass these exact field
			// arrays. append puts each loaded sprite behind the ones already in its manager, while
			// new spawns are inserted at index 0, in front.
			if (sprites == enemies) {
				spriteLayer.append(sprite.sprite);
			}
			if (sprites == decorations) {
				tileLayer.append(sprite.sprite);
			}
			if (sprites == effects) {
				effectLayer.append(sprite.sprite);
			}
		}
	}

	/**
	 * 從RMS紀錄重載遊戲
	 */
	public final void loadGame() {
		// The new managers and emptied pools must be ready before reading, because loadSprites
		// takes free slots and appends to these managers.
		tileLayer = new LayerManager();
		spriteLayer = new LayerManager();
		effectLayer = new LayerManager();
		clearSprites(enemies);
		clearSprites(decorations);
		clearSprites(effects);
		System.gc();
		boolean success = true;
		RecordStore store = null;
		try {
			// With createIfNecessary false, the open throws when no save exists. That case, like
			// any read failure, lands in the catch and then in the fallback below.
			store = RecordStore.openRecordStore("C", false);
			RecordEnumeration enumerator = store.enumerateRecords(null, null, false);
			int id = enumerator.nextRecordId();
			byte[] data = store.getRecord(id);
			DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
			// The read order must mirror saveGame's write order field for field, including the
			// sprite arrays: decorations, enemies, then effects.
			GameMidlet.lives = dataInputStream.readInt();
			GameMidlet.level = dataInputStream.readInt();
			GameMidlet.score = dataInputStream.readInt();
			moveDir = dataInputStream.readInt();
			moveSpeed = dataInputStream.readInt();
			driftOffset = dataInputStream.readInt();
			speedTimer = dataInputStream.readInt();
			shieldTimer = dataInputStream.readInt();
			enemiesLeft = dataInputStream.readInt();
			spawnTimer = dataInputStream.readInt();
			bombTimer = dataInputStream.readInt();
			pickupTimer = dataInputStream.readInt();
			tickStep = dataInputStream.readInt();
			hitTimer = dataInputStream.readInt();
			animFrame = dataInputStream.readInt();
			playerAction = dataInputStream.readInt();
			int playerX = dataInputStream.readInt();
			int playerY = dataInputStream.readInt();
			loadSprites(decorations, dataInputStream);
			loadSprites(enemies, dataInputStream);
			loadSprites(effects, dataInputStream);
			// The player is rebuilt last, and the shielded image is chosen from the restored
			// shieldTimer. spawnPlayer resets speed and drift, so the loaded ones are put back.
			int loadedDir = moveDir;
			int loadedSpeed = moveSpeed;
			int loadedOffset = driftOffset;
			spawnPlayer(playerX, playerY, shieldTimer > 0);
			moveDir = loadedDir;
			moveSpeed = loadedSpeed;
			driftOffset = loadedOffset;
		} catch (Exception ex) {
			System.err.println("Game.load() - exception : " + ex.toString());
			success = false;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception ignore) {
				}
			}
		}
		// On failure, the current state is written back with saveGame, and then a new game is set
		// up at level 1 with 3 lives and score 0.
		if (!success) {
			saveGame(true);
			GameMidlet.lives = 3;
			GameMidlet.level = 1;
			GameMidlet.score = 0;
			resetLevel();
		}
		// Clears the message, win and pause flags so the restored game goes straight into play on
		// the next frame.
		showingMessage = false;
		levelWon = false;
		paused = false;
		// The slot layout and the drift follow the restored level, as in resetLevel.
		slots = midlet.buildPoints();
		drifting = GameMidlet.isDriftStage();
		// The image is reloaded only if the restored level maps to a different background index
		// than the one held now.
		loadBackground();
	}

	/**
	 * 將使用中的精靈寫入串流
	 */
	private void saveSprites(AnimatedSprite[] sprites, DataOutputStream stream) throws IOException {
		// The visible sprites are counted first so the count comes before the records. Only
		// visible sprites are written, so hidden pool entries and their cached Sprites are not
		// saved. Each section is a 4-byte count plus 63 bytes per sprite: 15 ints and 3 booleans.
		int active = 0;
		for (AnimatedSprite sprite : sprites) {
			if (sprite.visible) {
				active++;
			}
		}
		stream.writeInt(active);
		int length = sprites.length;
		for (int index = 0; index < length; index++) {
			if (sprites[index].visible) {
				AnimatedSprite sprite = sprites[index];
				stream.writeInt(sprite.posX);
				stream.writeInt(sprite.posY);
				stream.writeInt(sprite.hitSize);
				stream.writeInt(sprite.direction);
				stream.writeInt(sprite.frameDelay);
				stream.writeInt(sprite.health);
				stream.writeBoolean(sprite.visible);
				stream.writeInt(sprite.action);
				stream.writeInt(sprite.phase);
				stream.writeInt(sprite.velX);
				stream.writeInt(sprite.velY);
				stream.writeBoolean(sprite.facingLeft);
				stream.writeBoolean(sprite.finished);
				stream.writeInt(sprite.tick);
				stream.writeInt(sprite.lastFrame);
				stream.writeInt(sprite.imageIndex);
				// The frame size is stored so that load can cut the same frames from the image at
				// imageIndex.
				stream.writeInt(sprite.sprite.getWidth());
				stream.writeInt(sprite.sprite.getHeight());
			}
		}
	}

	/**
	 * 將遊戲狀態儲存到RMS
	 */
	public final void saveGame(boolean reinitialize) {
		// The header before the sprite sections is 18 ints, which is 72 bytes: three game globals,
		// thirteen screen counters and the player's x and y.
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("C", true);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(output);
			stream.writeInt(GameMidlet.lives);
			stream.writeInt(GameMidlet.level);
			stream.writeInt(GameMidlet.score);
			stream.writeInt(moveDir);
			stream.writeInt(moveSpeed);
			stream.writeInt(driftOffset);
			stream.writeInt(speedTimer);
			stream.writeInt(shieldTimer);
			stream.writeInt(enemiesLeft);
			stream.writeInt(spawnTimer);
			stream.writeInt(bombTimer);
			stream.writeInt(pickupTimer);
			stream.writeInt(tickStep);
			stream.writeInt(hitTimer);
			stream.writeInt(animFrame);
			stream.writeInt(playerAction);
			stream.writeInt(player.posX);
			stream.writeInt(player.posY);
			saveSprites(decorations, stream);
			saveSprites(enemies, stream);
			saveSprites(effects, stream);
			// A save overwrites the record that loadGame reads, the first the enumeration gives;
			// only an empty store C gets a new record.
			RecordEnumeration saved = store.enumerateRecords(null, null, false);
			if (saved.hasNextElement()) {
				store.setRecord(saved.nextRecordId(), output.toByteArray(), 0, output.toByteArray().length);
			} else {
				store.addRecord(output.toByteArray(), 0, output.toByteArray().length);
			}
			store.closeRecordStore();
		} catch (Exception ex) {
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception ignore) {
				}
			}
		}
	}

	/**
	 * 於指定位置建立/重置玩家精靈
	 */
	private void spawnPlayer(int x, int y, boolean isShielded) {
		// Each call builds a new player sprite from image 3 when isShielded is set and from image
		// 4 otherwise, cut into two frames. The wings, shadow and hitEffect are created on the
		// first call and only moved after that. Every call sets the direction to 0, the speed to 4
		// and the drift to 0, and this includes the calls made on shield pickup and shield expiry.
		Image res = null;
		if (player != null) {
			// 釋放現有的player圖畫，釋放圖片記憶體
			player.sprite = null;
			player = null;
			System.gc();
		}
		if (player == null) {
			player = new AnimatedSprite();
			if (isShielded) {
				res = GameMidlet.resources.getImage(3);
			} else {
				res = GameMidlet.resources.getImage(4);
			}
			player.sprite = new Sprite(res, res.getWidth() / 2, res.getHeight());
			player.setHitBox(0, 0, player.sprite.getWidth(), player.sprite.getHeight());
			player.visible = true;
		}
		// 設定到選擇的位置
		player.setPosition(x, y);
		if (hitEffect == null) {
			hitEffect = new AnimatedSprite();
			res = GameMidlet.resources.getImage(16);
			hitEffect.sprite = new Sprite(res, res.getWidth() / 5, res.getHeight());
			hitEffect.visible = false;
		}
		if (leftWing == null) {
			leftWing = new AnimatedSprite();
			res = GameMidlet.resources.getImage(10);
			leftWing.sprite = new Sprite(res, res.getWidth() / 4, res.getHeight());
			leftWing.setHitBox(-2, 3, leftWing.sprite.getWidth() - 6, leftWing.sprite.getHeight());
			leftWing.visible = true;
		}
		// The wings sit 12 px from x, or 24 px when shielded. With x 88, the left wing is at 76 or
		// 64 and the right wing at 100 or 112.
		leftWing.setPosition(x - 12 * (isShielded ? 2 : 1), y - 1);
		if (rightWing == null) {
			rightWing = new AnimatedSprite();
			res = GameMidlet.resources.getImage(11);
			rightWing.sprite = new Sprite(res, res.getWidth() / 4, res.getHeight());
			rightWing.setHitBox(6, 3, rightWing.sprite.getWidth() - 6, rightWing.sprite.getHeight());
			rightWing.visible = true;
		}
		rightWing.setPosition(x + 12 * (isShielded ? 2 : 1), y - 1);
		if (shadow == null) {
			shadow = new AnimatedSprite();
			res = GameMidlet.resources.getImage(12);
			shadow.sprite = new Sprite(res, res.getWidth() / 4, res.getHeight());
			shadow.visible = true;
		}
		shadow.setPosition(x, y - 1);
		moveDir = 0;
		moveSpeed = 4;
		driftOffset = 0;
	}

	/**
	 * 於指定位置放置一個靜態圖畫（圖片 9 之某一幀）
	 */
	private void placeDecoration(int x, int y, int frameIndex) {
		// Takes a free decoration slot, cuts image 9 into five frames and shows the given frame.
		// Inserting at index 0 draws it in front of the decorations placed earlier.
		// layoutDecorations places at most five, which fits the pool.
		AnimatedSprite sprite = findFreeSprite(decorations);
		sprite.imageIndex = 9;
		Image image = GameMidlet.resources.getImage(sprite.imageIndex);
		sprite.sprite = new Sprite(image, image.getWidth() / 5, image.getHeight());
		sprite.setPosition(x, y);
		sprite.sprite.setFrame(frameIndex);
		sprite.visible = true;
		tileLayer.insert(sprite.sprite, 0);
		sprite.sprite.setVisible(true);
	}

	/**
	 * 依關卡放置靜態圖畫
	 */
	private void layoutDecorations() {
		// Level maps to column, group and step. Level 1 gives column 0, group 1, step 1. Level 3
		// gives step 0. Level 4 gives group 2. Level 10 gives column 3 and group 1 again. Here step
		// 0 means the third stage, unlike spawnEnemy, which uses 1..3.
		int column = (GameMidlet.level - 1) / 3;
		int group = column % 3 + 1;
		int step = GameMidlet.level % 3;
		// 清理現有的圖畫
		clearSprites(decorations);
		// Decorations placed per stage: group 1 places 3, 3 and 1; group 2 places 4, 4 and 5;
		// group 3 places 4, 4 and 2. Frames count up from 0 in each stage. Group 2's last stage
		// reads slot 16, so slots must hold at least 17 points.
		if (group == 1) {
			if (step == 1) {
				// 3-5
				for (int i = 3; i < 6; i++) {
					placeDecoration(slots[i].x, slots[i].y, i - 3);
				}
			} else if (step == 2) {
				// 6-8
				for (int i = 6; i < 9; i++) {
					placeDecoration(slots[i].x, slots[i].y, i - 6);
				}
			} else if (step == 0) {
				// 9
				placeDecoration(slots[9].x, slots[9].y, 0);
			}
		} else if (group == 2) {
			if (step == 1) {
				// 4-7
				for (int i = 4; i < 8; i++) {
					placeDecoration(slots[i].x, slots[i].y, i - 4);
				}
			} else if (step == 2) {
				// 8-11
				for (int i = 8; i < 12; i++) {
					placeDecoration(slots[i].x, slots[i].y, i - 8);
				}
			} else if (step == 0) {
				// 12-16
				for (int i = 12; i < 17; i++) {
					placeDecoration(slots[i].x, slots[i].y, i - 12);
				}
			}
		} else if (group == 3) {
			if (step == 1) {
				// 3-6
				for (int i = 3; i < 7; i++) {
					placeDecoration(slots[i].x, slots[i].y, i - 3);
				}
			} else if (step == 2) {
				// 7-10
				for (int i = 7; i < 11; i++) {
					placeDecoration(slots[i].x, slots[i].y, i - 7);
				}
			} else if (step == 0) {
				// 11-12
				for (int i = 11; i < 13; i++) {
					placeDecoration(slots[i].x, slots[i].y, i - 11);
				}
			}
		}
	}

	/**
	 * 依關卡載入背景圖片
	 */
	private void loadBackground() {
		// Uses the same column modulo 3 as the decoration group, minus one. Levels 1 to 3 use
		// index 0, levels 4 to 6 use 1, levels 7 to 9 use 2, and levels 10 to 12 use 0 again.
		int column = (GameMidlet.level - 1) / 3;
		int index = column % 3;
		if (bgIndex != index) {
			// The old image is dropped first so it can be collected before the next one loads.
			background = null;
			background = midlet.loadImage(index);
			bgIndex = index;
		}
	}

	/**
	 * 重設關卡狀態/計數器&建立player
	 */
	private void resetLevel() {
		// The old managers are dropped before gc. The new managers start empty, so everything
		// shown afterwards is added back below.
		tileLayer = null;
		spriteLayer = null;
		effectLayer = null;
		System.gc();

		tileLayer = new LayerManager();
		spriteLayer = new LayerManager();
		effectLayer = new LayerManager();
		// 設定計時器與敵人數
		enemiesLeft = GameMidlet.getEnemyCount();
		spawnTimer = GameMidlet.getSpawnDelay();
		bombTimer = GameMidlet.getBombDelay();
		pickupTimer = GameMidlet.getPickupDelay();
		// Timers are counted in units where one frame subtracts 45. For example, a speed timer of
		// 5000 lasts about 111 frames and shows as 5000/1000 = 5 on screen.
		tickStep = 45;
		drifting = GameMidlet.isDriftStage();
		slots = null;
		slots = midlet.buildPoints();
		speedTimer = 0;
		shieldTimer = 0;
		// 加載背景與玩家
		loadBackground();
		// The ship starts centered at x 88 and y 204 - 1 - 21 = 182. shieldTimer was just zeroed,
		// so the unshielded image is used.
		spawnPlayer(screenWidth / 2, screenHeight - 1 - 21, shieldTimer > 0);
		// 清理殘留的敵人與效果
		clearSprites(enemies);
		clearSprites(effects);
		// This must follow buildPoints, because layoutDecorations indexes slots.
		layoutDecorations();
		System.gc();
		Thread.yield();
	}

	/**
	 * 清空精靈陣列
	 */
	private static void clearSprites(AnimatedSprite[] sprites) {
		// Resets each non-null entry and drops its Sprite, which marks the slot free for
		// findFreeSprite (hidden with no Sprite). It does not touch any layer manager, so callers
		// pair it with new managers.
		int length = sprites.length;
		for (int i = 0; i < length; i++) {
			if (sprites[i] != null) {
				sprites[i].reset();
				sprites[i].visible = false;
				sprites[i].sprite = null;
			}
		}
	}

	/**
	 * 找出未使用的精靈並重設
	 */
	private static AnimatedSprite findFreeSprite(AnimatedSprite[] sprites) {
		// A slot counts as free only when it is hidden and has no Sprite. Hidden sprites that
		// still hold a Sprite are left for spawnEnemy to reuse by phase and kind. The first free
		// slot is returned after reset, or null if none is free.
		int length = sprites.length;
		for (int i = 0; i < length; i++) {
			if (!sprites[i].visible && sprites[i].sprite == null) {
				sprites[i].reset();
				return sprites[i];
			}
		}
		return null;
	}

	/**
	 * 主遊戲迴圈
	 */
	public final void run() {
		// Taken before any work so that limitFrame pads the whole frame, including the repaint.
		long startMillis = System.currentTimeMillis();
		if (screenState == 1 || screenState == 2) {
			System.gc();
			return;
		}
		try {
			// After this branch, the frame still repaints and queues itself once more. That next
			// run() sees screenState 1 and returns without queueing.
			if (Math.abs(lastKey) == 21) {
				// 閃人
				screenState = 1;
				keyHeld = false;
				lastKey = 0;
				FireGameCanvas.menuIndex = 0;
				GameMidlet.counter = 0;
				FireGameCanvas.state = 4;
				Display.getDisplay(midlet).setCurrent(GameMidlet.gameCanvas);
				Display.getDisplay(midlet).callSerially(GameMidlet.gameCanvas);
			} else if (Math.abs(lastKey) == 22) {
				// 按了暫停鍵
				paused = !paused;
				keyHeld = false;
				lastKey = 0;
			} else if (showingMessage || paused) {
				if (showingMessage && keyMask != 0) {
					// 按下任意鍵即可
					keyMask = 0;
					if (paused) {
						// 任意鍵來解除暫停效果
						paused = false;
						showingMessage = false;
						redraw();
					} else {
						// With no lives left, the screen hands over to the name-entry form or to
						// the game canvas in state 11. The frame queued at the end of this run
						// sees screenState 2 and stops the loop.
						if (GameMidlet.lives == 0) {
							// 所有生命皆失去
							screenState = 2;
							GameMidlet.canContinue = false;
							FireGameCanvas.menuIndex = 1;
							GameMidlet.counter = 0;
							FireGameCanvas.state = 11;
							if (GameMidlet.gameCanvas.qualifiesForTop(GameMidlet.score)) {
								NameEntryForm nameEntryForm = new NameEntryForm(GameMidlet.score);
								Display.getDisplay(midlet).setCurrent(nameEntryForm);
							} else {
								Display.getDisplay(midlet).setCurrent(GameMidlet.gameCanvas);
							}
							GameMidlet.canContinue = false;
						} else {
							// A level win advances the level before the reset. A lost life resets
							// the same level, so catches made before it are not kept, but the
							// score is kept.
							if (levelWon) {
								levelWon = false;
								GameMidlet.advanceLevel();
							}
							resetLevel();
							showingMessage = false;
							redraw();
						}
					}
				}
			} else {
				if (!showingMessage) {
					// spawnTimer is reloaded only when a spawn happens. While the visible count
					// already reaches enemiesLeft, the timer stays at or below 0 and the check
					// repeats each frame. The count includes pickups and bombs: with enemiesLeft
					// 2, one enemy and one pickup on screen block a spawn.
					spawnTimer -= tickStep;
					if (spawnTimer <= 0) {
						int maxEnemies = enemiesLeft;
						int activeCount = 0;
						for (int j = 0; j < enemies.length; j++) {
							if (enemies[j].visible) {
								activeCount++;
							}
						}
						if (maxEnemies > activeCount) {
							spawnEnemy(0);
							spawnTimer = GameMidlet.getSpawnDelay();
						}
					}
					pickupTimer -= tickStep;
					if (pickupTimer <= 0) {
						spawnEnemy(1);
						pickupTimer = GameMidlet.getPickupDelay();
					}
					bombTimer -= tickStep;
					// Type 2 spawns only from level 2 on.
					if (GameMidlet.level >= 2 && bombTimer <= 0) {
						spawnEnemy(2);
						bombTimer = GameMidlet.getBombDelay();
					}
					// Only visible sprites with action -1 or above are processed.
					int length = enemies.length;
					for (int i = 0; i < length; i++) {
						if (!enemies[i].visible || enemies[i].action < -1) {
							continue;
						}
						AnimatedSprite animatedSprite = enemies[i];
						// Once finished is set, velY grows on every sixth frame (lastFrame counts
						// 0 to 5): by 2 while health is 3, by 1 while health is 2, and health 2
						// becomes 3 once velY reaches 0.
						if (animatedSprite.phase == 0) {
							if (animatedSprite.finished) {
								if (animatedSprite.lastFrame >= 5) {
									if (animatedSprite.health == 3) {
										animatedSprite.velY += 2;
									} else if (animatedSprite.health == 2) {
										animatedSprite.velY++;
										if (animatedSprite.velY >= 0) {
											animatedSprite.health = 3;
										}
									}
									animatedSprite.lastFrame = 0;
								} else {
									animatedSprite.lastFrame++;
								}
							}
							// A sprite is off screen once posY reaches 204 plus its height. A
							// phase 0 sprite leaving without facingLeft decrements lives,
							// shows a message and ends this frame's enemy pass.
							if (animatedSprite.posY >= screenHeight + animatedSprite.sprite.getHeight()) {
								if (!animatedSprite.facingLeft) {
									GameMidlet.world.onHit();
									// Starting from 3 lives, the first miss leaves 2 and shows the
									// life-lost message. A miss at 1 life drops lives to 0 and
									// shows the game-over message, which the next key press turns
									// into the end screen.
									if (--GameMidlet.lives > 0) {
										showMessage("life lost!", false);
										break;
									}
									GameMidlet.world.onGameOver();
									showMessage("game over!", false);
									break;
								}
								// A facingLeft sprite leaving the screen is only hidden. It keeps
								// its Sprite for reuse by spawnEnemy.
								animatedSprite.visible = false;
								spriteLayer.remove(animatedSprite.sprite);
							} else {
								// Collision is tested in both directions, and a facingLeft sprite
								// never counts as caught. If nothing is caught the ship shows
								// frame 0. A catch shows frame 1 only when the level goes on.
								if (!animatedSprite.collidesWith(player) && !player.collidesWith(animatedSprite)
										|| animatedSprite.facingLeft) {
									player.setFrame(0);
								} else {
									GameMidlet.world.onCatch();
									// Each catch adds the current level to score.
									GameMidlet.score += GameMidlet.level;
									animatedSprite.visible = false;
									spriteLayer.remove(animatedSprite.sprite);
									spawnEffect(animatedSprite.posX, animatedSprite.posY);
									// The catch that brings enemiesLeft to 0 shows the success
									// message and breaks out of the pass, so the remaining sprites
									// wait while the message is shown.
									enemiesLeft--;
									if (enemiesLeft == 0) {
										showMessage("success!", true);
										levelWon = true;
										break;
									}
									player.setFrame(1);
								}
								// Animation advances only for sprites still in play; caught or
								// lost sprites have already been hidden.
								animatedSprite.updateAnimation();
							}
						} else if (animatedSprite.phase == 1) {
							// Pickups gain 1 of fall speed every sixth frame.
							if (animatedSprite.lastFrame >= 5) {
								animatedSprite.velY++;
								animatedSprite.lastFrame = 0;
							} else {
								animatedSprite.lastFrame++;
							}
							if (animatedSprite.posY >= screenHeight + animatedSprite.sprite.getHeight()) {
								animatedSprite.visible = false;
								spriteLayer.remove(animatedSprite.sprite);
							} else if (animatedSprite.collidesWith(player) || player.collidesWith(animatedSprite)) {
								GameMidlet.world.onPickup();
								// Kind 0 adds 10 points and sets speed 7 for 5000 timer units.
								// Kind 1 starts 5000 units of shield and rebuilds the ship with
								// the shielded image. Kind 2 adds 10 points and one life, but only
								// while lives is below 5, so 4 becomes 5 and 5 stays 5.
								switch (animatedSprite.action) {
									case 0: {
										GameMidlet.score += 10;
										speedTimer = 5000;
										moveSpeed = 7;
										break;
									}
									case 1: {
										shieldTimer = 5000;
										spawnPlayer(player.posX, player.posY, true);
										break;
									}
									case 2: {
										GameMidlet.score += 10;
										if (GameMidlet.lives < 5) {
											GameMidlet.lives++;
										}
										break;
									}
								}
								animatedSprite.visible = false;
								spriteLayer.remove(animatedSprite.sprite);
							} else {
								animatedSprite.updateAnimation();
							}
						} else if (animatedSprite.phase == 2) {
							if (animatedSprite.lastFrame >= 5) {
								animatedSprite.velY++;
								animatedSprite.lastFrame = 0;
							} else {
								animatedSprite.lastFrame++;
							}
							if (animatedSprite.posY >= screenHeight + animatedSprite.sprite.getHeight()) {
								animatedSprite.visible = false;
								spriteLayer.remove(animatedSprite.sprite);
							} else {
								// The wings are tested before the body. A wing hit sets hitTimer
								// according to action, gives no points, and places hitEffect just
								// above that wing. If neither wing is hit, touching the body
								// scores 5, 10 or 15 for action 0, 1 or 2 and spawns an explosion.
								if (animatedSprite.collidesWith(leftWing) || leftWing.collidesWith(animatedSprite)) {
									hitEffect.setPosition(leftWing.posX, leftWing.posY - hitEffect.sprite.getHeight());
									hitEffect.visible = true;
									GameMidlet.world.onHit();
									if (animatedSprite.action == 0) {
										hitTimer = 5;
									}
									if (animatedSprite.action == 1) {
										hitTimer = 10;
									}
									if (animatedSprite.action == 2) {
										hitTimer = 20;
									}
									animatedSprite.visible = false;
									spriteLayer.remove(animatedSprite.sprite);
									// A left wing hit skips the right wing and player checks.
									continue;
								}
								if (animatedSprite.collidesWith(rightWing) || rightWing.collidesWith(animatedSprite)) {
									hitEffect.setPosition(rightWing.posX, rightWing.posY - hitEffect.sprite.getHeight());
									hitEffect.visible = true;
									GameMidlet.world.onHit();
									if (animatedSprite.action == 0) {
										hitTimer = 5;
									}
									if (animatedSprite.action == 1) {
										hitTimer = 10;
									}
									if (animatedSprite.action == 2) {
										hitTimer = 20;
									}
									animatedSprite.visible = false;
									spriteLayer.remove(animatedSprite.sprite);
									continue;
								}
								if (animatedSprite.collidesWith(player) || player.collidesWith(animatedSprite)) {
									if (animatedSprite.action == 0) {
										GameMidlet.score += 5;
									}
									if (animatedSprite.action == 1) {
										GameMidlet.score += 10;
									}
									if (animatedSprite.action == 2) {
										GameMidlet.score += 15;
									}
									spawnEffect(animatedSprite.posX, animatedSprite.posY);
									animatedSprite.visible = false;
									spriteLayer.remove(animatedSprite.sprite);
								} else {
									animatedSprite.updateAnimation();
								}
							}
						}
					}
				}
				if (!showingMessage) {
					for (int k = 0, decorationCount = decorations.length; k < decorationCount; k++) {
						if (decorations[k].visible) {
							// Decorations animate only during play frames, so they stop while a
							// message is up.
							decorations[k].advanceFrame();
						}
					}
				}
				if (!showingMessage) {
					for (int k = 0, effectCount = effects.length; k < effectCount; k++) {
						if (effects[k].visible) {
							// An effect advances until getFrame reaches 2 and is then removed.
							// Dropping its Sprite frees the slot for findFreeSprite.
							if (effects[k].sprite.getFrame() < 2) {
								effects[k].advanceFrame();
							} else {
								effects[k].visible = false;
								effectLayer.remove(effects[k].sprite);
								effects[k].sprite = null;
							}
						}
					}
				}
				// While hitTimer counts down after a wing hit, the labeled break skips the
				// timers, shield expiry and all movement. That freezes the ship for 5, 10 or 20
				// frames.
				playerUpdate:
				if (!showingMessage) {
					// With hitTimer 5, the ship stays frozen for five frames. On the sixth frame
					// hitTimer is 0, hitEffect is hidden and the normal update runs.
					if (hitEffect.visible) {
						hitEffect.advanceFrame();
						if (hitTimer > 0) {
							hitTimer--;
							// 擊中效果顯示期間跳過計時與移動
							break playerUpdate;
						}
						hitEffect.visible = false;
					}
					// speedTimer keeps counting down even below zero. After a boost of 5000, the
					// 112th frame gives 5000 - 112 * 45 = -40, and the next frame restores speed
					// 4. From then on moveSpeed is 4, so the else branch keeps decrementing.
					if (speedTimer < 0 && moveSpeed != 4) {
						moveSpeed = 4;
					} else {
						speedTimer -= tickStep;
					}
					// When the shield runs out, the ship is rebuilt unshielded at the same spot,
					// which pulls the wings back to 12 px from center.
					if (shieldTimer > 0) {
						shieldTimer -= tickStep;
						if (shieldTimer <= 0) {
							spawnPlayer(player.posX, player.posY, false);
						}
					}
					playerAction = 0;
					// 按左鍵向左移動
					if ((keyMask & 0x4) != 0 && (keyMask & 0x20) == 0) {
						moveDir = 1;
						// The leading wing limits movement: a left step is taken only while
						// leftWing.posX is above 0.
						if (leftWing.posX > 0) {
							leftWing.translate(-moveSpeed, 0);
							rightWing.translate(-moveSpeed, 0);
							shadow.translate(-moveSpeed, 0);
							player.translate(-moveSpeed, 0);
							// The drift only builds while drifting is set. Left moves the offset
							// down by 1 per frame to no less than -moveSpeed; right moves it up
							// by 2 to no more than moveSpeed. With speed 4, holding right gives
							// offsets 0, 2, 4. After release the ship drifts 4+3+2+1 = 10 px.
							if (driftOffset > -moveSpeed && drifting) {
								driftOffset--;
							}
							// animFrame cycles 0 to 3 as an index into the four-entry frame
							// tables, and both directions share it.
							if (animFrame > 3) {
								animFrame = 0;
							}
							leftWing.setFrame(AnimatedSprite.leftWingMovingLeft[animFrame]);
							rightWing.setFrame(AnimatedSprite.rightWingMovingLeft[animFrame]);
							shadow.setFrame(AnimatedSprite.shadowMovingLeft[animFrame]);
							animFrame++;
						}
						playerAction = 1;
					} else if ((keyMask & 0x20) != 0 && (keyMask & 0x4) == 0) {
						// 按右鍵向右移動
						moveDir = 0;
						// With speed 4, a right step is taken only while rightWing.posX is below
						// 176 - 1 - 4 = 171.
						if (rightWing.posX < screenWidth - 1 - moveSpeed) {
							leftWing.translate(moveSpeed, 0);
							rightWing.translate(moveSpeed, 0);
							shadow.translate(moveSpeed, 0);
							player.translate(moveSpeed, 0);
							if (driftOffset < moveSpeed && drifting) {
								driftOffset += 2;
							}
							if (animFrame > 3) {
								animFrame = 0;
							}
							leftWing.setFrame(AnimatedSprite.leftWingMovingRight[animFrame]);
							rightWing.setFrame(AnimatedSprite.rightWingMovingRight[animFrame]);
							shadow.setFrame(AnimatedSprite.shadowMovingRight[animFrame]);
							animFrame++;
						}
						playerAction = 2;
					} else if (drifting) {
						// The whole ship moves by the remaining offset, and the offset steps one
						// unit toward zero each frame.
						leftWing.translate(driftOffset, 0);
						rightWing.translate(driftOffset, 0);
						shadow.translate(driftOffset, 0);
						player.translate(driftOffset, 0);
						if (driftOffset > 0) {
							driftOffset--;
						} else if (driftOffset < 0) {
							driftOffset++;
						}
					}
				}
				if (lastTimeMillis <= 0L) {
					lastTimeMillis = System.currentTimeMillis();
				}
				lastTimeMillis = System.currentTimeMillis();
			}
			// serviceRepaints makes the repaint finish before the next frame is queued.
			redraw();
			limitFrame(startMillis, System.currentTimeMillis());
		} catch (Exception ex) {
			// Only a generic line is logged; the exception's details are not printed.
			System.err.println("exception: Game.run()");
			// The next frame is still scheduled, so one failed frame does not stop the game.
			limitFrame(startMillis, System.currentTimeMillis());
		}
	}

	/**
	 * 按鍵按下時設定按鍵位元
	 */
	protected final void keyPressed(int keyCode) {
		// Directions map to bits: down 0x40, up 0x2, left 0x4, right 0x20. The number keys 8, 2,
		// 4, 6 and 5 work as alternatives, and fire adds 256. A key outside these five leaves
		// keyMask unchanged, so it cannot dismiss a message, though lastKey still records it.
		lastKey = keyCode;
		int gameAction = getGameAction(keyCode);
		if (keyCode == KEY_NUM8 || gameAction == Canvas.DOWN) {
			// 下
			keyMask |= 0x40;
		} else if (keyCode == KEY_NUM2 || gameAction == Canvas.UP) {
			// 上
			keyMask |= 0x2;
		} else if (keyCode == KEY_NUM4 || gameAction == Canvas.LEFT) {
			// 左
			keyMask |= 0x4;
		} else if (keyCode == KEY_NUM6 || gameAction == Canvas.RIGHT) {
			// 右
			keyMask |= 0x20;
		} else if (keyCode == KEY_NUM5 || gameAction == Canvas.FIRE) {
			// 開火.
			keyMask += 256;
		}

		// Any key press but the pause key, which run() toggles, clears pause.
		keyHeld = true;
		if (Math.abs(keyCode) != 22) {
			paused = false;
		}
	}

	/**
	 * 按鍵放開時清除按鍵位元
	 */
	protected final void keyReleased(int keyCode) {
		// Each mask clears only its own bit among the low 16, so releasing one direction leaves
		// any other held direction set. lastKey is not touched here.
		int gameAction = getGameAction(keyCode);

		if (keyCode == KEY_NUM8 || gameAction == Canvas.DOWN) {
			// 下
			keyMask &= 0xffbf;
		} else if (keyCode == KEY_NUM2 || gameAction == Canvas.UP) {
			// 上
			keyMask &= 0xfffd;
		} else if (keyCode == KEY_NUM4 || gameAction == Canvas.LEFT) {
			// 左
			keyMask &= 0xfffb;
		} else if (keyCode == KEY_NUM6 || gameAction == Canvas.RIGHT) {
			// 右
			keyMask &= 0xffdf;
		} else if (keyCode == KEY_NUM5 || gameAction == Canvas.FIRE) {
			// 開火.
			keyMask &= 0xfeff;
		}
		keyHeld = false;
	}

	/**
	 * 生成敵人、道具或炸彈精靈
	 */
	private void spawnEnemy(int spawnType) {
		// Column and group follow the same level mapping as layoutDecorations. The slot range
		// drawn from widens with each of the three stages of a group.
		int column = (GameMidlet.level - 1) / 3;
		int group = column % 3 + 1;
		// Here step runs 1..3. Level 3 gives (2 % 3) + 1 = 3, which is step 0 in layoutDecorations.
		int step = (GameMidlet.level - 1) % 3 + 1;
		Cell cell = null;
		boolean sameAsLast;
		// Redraws until the slot differs, by isSame, from the last slot used by the same type.
		// Types 0 and 1 each remember their own slot. Type 2 keeps no record and takes its first
		// draw.
		do {
			if (group == 1) {
				if (step == 1) {
					cell = slots[GameMidlet.randomInt(3)];
				}
				if (step == 2) {
					cell = slots[GameMidlet.randomInt(6)];
				}
				if (step == 3) {
					cell = slots[GameMidlet.randomInt(9)];
				}
			} else if (group == 2) {
				if (step == 1) {
					cell = slots[GameMidlet.randomInt(4)];
				}
				if (step == 2) {
					cell = slots[GameMidlet.randomInt(8)];
				}
				if (step == 3) {
					cell = slots[GameMidlet.randomInt(12)];
				}
			} else if (group == 3) {
				if (step == 1) {
					cell = slots[GameMidlet.randomInt(3)];
				}
				if (step == 2) {
					cell = slots[GameMidlet.randomInt(7)];
				}
				if (step == 3) {
					cell = slots[GameMidlet.randomInt(11)];
				}
			}
			sameAsLast = false;
			if (spawnType == 0) {
				if (lastEnemySlot == null) {
					lastEnemySlot = cell;
				}
				sameAsLast = cell.isSame(lastEnemySlot);
			}
			if (spawnType == 1) {
				if (lastPickupSlot == null) {
					lastPickupSlot = cell;
				}
				sameAsLast = cell.isSame(lastPickupSlot);
			}
		} while (sameAsLast);
		if (spawnType == 0) {
			lastEnemySlot = cell;
		}
		if (spawnType == 1) {
			lastPickupSlot = cell;
		}
		AnimatedSprite animatedSprite = null;
		// The kind picks the image and, for pickups, the effect applied on contact.
		int kind = GameMidlet.randomInt(3);
		// While lives is 2 or more, a pickup of kind 2 is redrawn from 0 and 1, before a
		// sprite is reused or set up.
		if (spawnType == 1 && GameMidlet.lives >= 2 && kind == 2) {
			kind = GameMidlet.randomInt(2);
		}
		// A hidden sprite of the same phase and kind still holds its Sprite, so reusing it avoids
		// loading the image again.
		for (int i = 0, length = enemies.length; i < length && animatedSprite == null; i++) {
			if (enemies[i].phase == spawnType && enemies[i].action == kind && !enemies[i].visible) {
				animatedSprite = enemies[i];
			}
		}
		Image image = null;
		if (animatedSprite == null) {
			// A fresh slot gets default motion (velY 2), and the kind-specific branch below then
			// sets its image and hit box.
			animatedSprite = findFreeSprite(enemies);
			animatedSprite.phase = spawnType;
			animatedSprite.action = kind;
			animatedSprite.velX = 0;
			animatedSprite.velY = 2;
			animatedSprite.lastFrame = 0;
			animatedSprite.facingLeft = false;
			animatedSprite.finished = false;
			animatedSprite.tick = 0;
			if (spawnType == 0) {
				switch (kind) {
					case 0:
						animatedSprite.imageIndex = 1;
						break;
					case 1:
						animatedSprite.imageIndex = 2;
						break;
					case 2:
						animatedSprite.imageIndex = 0;
						break;
				}
				image = GameMidlet.resources.getImage(animatedSprite.imageIndex);
				// Enemy images are cut into six columns and two rows, with the middle third of the
				// width as the hit box.
				animatedSprite.sprite = new Sprite(image, image.getWidth() / 6, image.getHeight() / 2);
				int third = animatedSprite.sprite.getWidth() / 3;
				animatedSprite.setHitBox(third, 0, animatedSprite.sprite.getWidth() - (third << 1), animatedSprite.sprite.getHeight());
			} else if (spawnType == 1) {
				animatedSprite.action = kind;
				// Pickups fall at 1, use frameDelay 15, and are a single frame spanning the whole
				// image, with a full-frame hit box.
				animatedSprite.velY = 1;
				animatedSprite.frameDelay = 15;
				switch (kind) {
					case 0:
						animatedSprite.imageIndex = 22;
						break;
					case 1:
						animatedSprite.imageIndex = 21;
						break;
					case 2:
						animatedSprite.imageIndex = 20;
						break;
				}
				image = GameMidlet.resources.getImage(animatedSprite.imageIndex);
				animatedSprite.sprite = new Sprite(image, image.getWidth(), image.getHeight());
				animatedSprite.setHitBox(0, 0, animatedSprite.sprite.getWidth(), animatedSprite.sprite.getHeight());
			} else if (spawnType == 2) {
				animatedSprite.action = kind;
				switch (kind) {
					case 0:
						animatedSprite.imageIndex = 14;
						break;
					case 1:
						animatedSprite.imageIndex = 8;
						break;
					case 2:
						animatedSprite.imageIndex = 13;
						break;
				}
				image = GameMidlet.resources.getImage(animatedSprite.imageIndex);
				// Bomb images are cut into three frames and use the middle-third hit box, like
				// enemies.
				animatedSprite.sprite = new Sprite(image, image.getWidth() / 3, image.getHeight());
				int third = animatedSprite.sprite.getWidth() / 3;
				animatedSprite.setHitBox(third, 0, animatedSprite.sprite.getWidth() - (third << 1), animatedSprite.sprite.getHeight());
			}
		} else {
			animatedSprite.velX = 0;
			// A pickup falls at 1, as a new one does.
			animatedSprite.velY = spawnType == 1 ? 1 : 2;
			animatedSprite.lastFrame = 0;
			animatedSprite.facingLeft = false;
			animatedSprite.finished = false;
			animatedSprite.tick = 0;
		}
		// Every spawn starts at health 3, so a finished phase-0 sprite gains 2 of speed on every
		// sixth frame.
		animatedSprite.health = 3;
		animatedSprite.setPosition(cell.x, cell.y);
		animatedSprite.visible = true;
		// Inserting at index 0 draws the newest sprite in front of older ones.
		spriteLayer.insert(animatedSprite.sprite, 0);
	}

	/**
	 * 於指定的座標上生成一個爆炸精靈
	 */
	private void spawnEffect(int x, int y) {
		// Explosions use image 17 cut into three frames with frameDelay 2. run() removes an
		// explosion once it reaches frame 2.
		AnimatedSprite sprite = findFreeSprite(effects);
		sprite.imageIndex = 17;
		Image image = GameMidlet.resources.getImage(sprite.imageIndex);
		sprite.sprite = new Sprite(image, image.getWidth() / 3, image.getHeight());
		sprite.setPosition(x, y);
		sprite.sprite.setFrame(0);
		sprite.visible = true;
		sprite.frameDelay = 2;
		effectLayer.insert(sprite.sprite, 0);
		sprite.sprite.setVisible(true);
	}

	/**
	 * Called when the canvas is shown
	 */
	protected final void showNotify() {
		// When the screen is shown while not paused, a new frame loop is queued; passing 0 and 0
		// makes limitFrame sleep the full 50 ms first. If paused was set by hideNotify, nothing is
		// queued here, and the flag is cleared either way.
		if (!paused) {
			limitFrame(0L, 0L);
		}
		paused = false;
	}

	/**
	 * 畫面被隱藏時暫停
	 */
	protected final void hideNotify() {
		paused = true;
	}

	/**
	 * 重繪刷新
	 */
	private void redraw() {
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics g) {
		// The screen is filled black only on the first paint; after that the background image
		// covers the play area.
		if (needsClear) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			needsClear = false;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		// The HUD images below are anchored TOP|RIGHT, so they line up with the right edge.
		g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		// Draw order: background, decorations, shadow, player, falling sprites, effects, then the
		// wings and hitEffect on top. Falling sprites therefore cover the ship's body but not its
		// wings.
		tileLayer.paint(g, 0, 0);
		shadow.draw(g);
		player.draw(g);
		spriteLayer.paint(g, 0, 0);
		effectLayer.paint(g, 0, 0);
		rightWing.draw(g);
		leftWing.draw(g);
		if (hitEffect.visible) {
			hitEffect.draw(g);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		// iconY drops by 20 when the speed icon is drawn, so the shield icon takes the next slot
		// down.
		int iconY = 41;
		g.drawImage(GameMidlet.resources.getImage(15), screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
		g.drawImage(GameMidlet.resources.getImage(6), screenWidth, 20, Graphics.TOP | Graphics.RIGHT);
		// The speed and shield icons stack at y 41 and 61, and their digits sit 8 px lower.
		if (speedTimer > 0) {
			g.drawImage(GameMidlet.resources.getImage(19), screenWidth, 41, Graphics.TOP | Graphics.RIGHT);
			speedIcon.advanceFrame();
			speedIcon.setPosition(screenWidth - 8, 41);
			speedIcon.draw(g);
			iconY += 20;
		}
		if (shieldTimer > 0) {
			g.drawImage(GameMidlet.resources.getImage(19), screenWidth, iconY, Graphics.TOP | Graphics.RIGHT);
			shieldIcon.advanceFrame();
			shieldIcon.setPosition(screenWidth - 8, iconY);
			shieldIcon.draw(g);
		}
		// textY follows iconY. The score is drawn at the top left, enemiesLeft at y 10 and lives
		// at y 29 on the right.
		int textY = 41;
		GameMidlet.drawDigits(String.valueOf(GameMidlet.score), 0, 0, g);
		GameMidlet.drawDigits(String.valueOf(enemiesLeft), screenWidth - 14, 10, g);
		GameMidlet.drawDigits(String.valueOf(GameMidlet.lives), screenWidth - 12, 29, g);
		if (speedTimer > 0) {
			// Timers are shown in whole thousands: 5000 shows 5, and after one frame 4955 shows 4.
			GameMidlet.drawDigits(String.valueOf(speedTimer / 1000), screenWidth - 12, 49, g);
			textY += 20;
		}
		if (shieldTimer > 0) {
			GameMidlet.drawDigits(String.valueOf(shieldTimer / 1000), screenWidth - 12, textY + 8, g);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		// The message box and the pause text are drawn last, over the playfield and the HUD.
		if (showingMessage) {
			GameMidlet.drawLabelBox(g, messageText.toString(), screenWidth, screenHeight, 0, 0, successMessage);
			System.gc();
		}
		if (paused) {
			GameMidlet.drawTextCentered("paused", screenHeight / 2 + 8, g, this);
			System.gc();
		}
	}
}
