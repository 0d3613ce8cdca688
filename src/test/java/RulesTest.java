/*
 * Checks the score table, the spawn delay and sprite hits against one game started once before all
 * tests, reading the canvas's private score lists through Phone.get and running table changes on
 * the UI thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the game rests on: the score table, the spawn delay and hits between sprites. */
public class RulesTest {

	@BeforeClass
	public static void startGame() {
		Phone.startGame();
	}

	@Test
	public void scoreTableSortsHighestFirstTrimsToFiveAndATieQualifies() {
		FireGameCanvas table = GameMidlet.gameCanvas;
		Phone.onUi(() -> {
			table.addScore("b", 175);
			table.addScore("c", 300);
			table.sortScores();
		});
		// The three seeded entries at 250, 200 and 150 stay, 300 goes first, 175 slots in, and the
		// list is trimmed back to five rows.
		assertEquals("[c, acme, acme, b, acme]", Phone.get(table, "scoreNames").toString());
		assertEquals("[300, 250, 200, 175, 150]", Phone.get(table, "scoreValues").toString());
		// 150 equals the lowest kept value, so a tie qualifies; 149 falls one below it and does
		// not.
		assertTrue(table.qualifiesForTop(150));
		assertFalse(table.qualifiesForTop(149));
	}

	/**
	 * Sampling 500 times and keeping the smallest lets the bounds below test the lowest delay
	 * reached rather than any one draw.
	 */
	private static int shortestSpawnDelay(int level) {
		GameMidlet.level = level;
		int shortest = Integer.MAX_VALUE;
		for (int i = 0; i < 500; i++) {
			shortest = Math.min(shortest, GameMidlet.getSpawnDelay());
		}
		return shortest;
	}

	@Test
	public void spawnDelayBaseFollowsTheLevelDownToAFloorOf100() {
		// At level 1 the delay is at least 300 + 9 * 50 = 750; at level 12 at least 300 - 60 = 240
		// and under 750; at level 100 at least the floor of 100.
		assertTrue(shortestSpawnDelay(1) >= 300 + 9 * 50);
		int level12 = shortestSpawnDelay(12);
		assertTrue(level12 >= 300 - 12 * 5 && level12 < 750);
		int level100 = shortestSpawnDelay(100);
		assertTrue(level100 >= 100 && level100 < 300);
	}

	/**
	 * A sprite of the given width and 10 high at y 50, whose hit box starts boxLeft pixels in and
	 * spans boxWidth.
	 */
	private static AnimatedSprite sprite(int x, int width, int boxLeft, int boxWidth) {
		AnimatedSprite sprite = new AnimatedSprite();
		sprite.sprite = new Sprite(Image.createImage(width, 10));
		sprite.setHitBox(boxLeft, 0, boxWidth, 10);
		sprite.setPosition(x, 50);
		return sprite;
	}

	/**
	 * Testing both directions keeps the result from depending on which sprite asks.
	 */
	private static boolean hit(AnimatedSprite a, AnimatedSprite b) {
		return a.collidesWith(b) || b.collidesWith(a);
	}

	@Test
	public void spritesHitWhenTheirHitBoxesMeet() {
		// Box a covers x 50 to 69; a box from 70 touches its edge and still hits, while one from
		// 71 leaves a one-pixel gap.
		AnimatedSprite a = sprite(50, 20, 0, 20);
		assertTrue(hit(a, sprite(65, 20, 0, 20)));
		assertTrue(hit(a, sprite(70, 20, 0, 20)));
		assertFalse(hit(a, sprite(71, 20, 0, 20)));
		// A narrow box wholly inside a wide one hits.
		assertTrue(sprite(50, 4, 0, 4).collidesWith(sprite(50, 60, 0, 60)));
		// The images overlap, but the boxes, 60 to 69 and 85 to 94, do not, so there is no hit.
		assertFalse(hit(sprite(50, 30, 10, 10), sprite(75, 30, 10, 10)));
	}
}
