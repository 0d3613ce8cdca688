/*
 * Full-screen menu: paints a fixed header with an icon and the title, then, scrolled by
 * scrollOffset, an optional greeting, an optional logo and a cached image of all rows in normal
 * colours, with the selected row repainted over it in the highlight colours. Colours and two
 * display switches come from application properties, with fallback values. Keys either move the
 * selection or, when isRowVisible reports that the target row is off screen, scroll by one row
 * height. Firing hands the selected MenuCommand to the controller. The header and menu images are
 * rebuilt only when the canvas width changes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainMenuCanvas extends Canvas
	 {

	/**
	 * Returns null on any failure, so a missing logo or icon image just skips drawing that part.
	 */
	private static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	private final Controller controller;
	private final MenuCommand[] commands;
	private final Font titleFont;
	private final Font smallFont;
	private final int titleHeight;
	private final int menuTitleBorderColor;
	private final int menuTitleBackgroundColor;
	private final int menuTitleFontColor;
	private final int menuBackgroundColor;
	private final int menuFontColor;
	private final int menuSelectFontColor;
	private final int menuSelectBackgroundColor;
	private final int menuSelectBorderColor;
	private final int itemHeight;
	private final Image logoImage;
	private final boolean showUser;
	private final boolean centerLogo;
	private Image titleImage;
	private Image menuImage;
	private int selectedIndex;
	private int scrollOffset;

	private Image icon;
	private int iconSize;

	public MainMenuCanvas(Controller controller, MenuCommand[] commands) {
		this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.titleImage = null;
		this.menuImage = null;
		this.selectedIndex = 0;
		this.scrollOffset = 0;
		this.setTitle(Strings.menuTitle);
		this.setFullScreenMode(true);
		MIDlet midlet = controller.getMidlet();
		this.controller = controller;
		this.commands = commands;
		this.titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		this.titleHeight = this.titleFont.getHeight();
		this.menuTitleBackgroundColor = Controller.parseInt(midlet.getAppProperty("MenuTitleBackgroundColor"), 2631720);
		this.menuTitleBorderColor = Controller.parseInt(midlet.getAppProperty("MenuTitleBorderColor"), 3881787);
		this.menuTitleFontColor = Controller.parseInt(midlet.getAppProperty("MenuTitleFontColor"), 16750853);
		this.menuBackgroundColor = Controller.parseInt(midlet.getAppProperty("MenuBackgroundColor"), 0);
		this.menuFontColor = Controller.parseInt(midlet.getAppProperty("MenuFontColor"), 4824021);
		this.menuSelectFontColor = Controller.parseInt(midlet.getAppProperty("MenuSelectFontColor"), 4824021);
		this.menuSelectBackgroundColor = Controller.parseInt(midlet.getAppProperty("MenuSelectBackgroundColor"), 927802);
		this.menuSelectBorderColor = Controller.parseInt(midlet.getAppProperty("MenuSelectBorderColor"), 3289650);
		this.showUser = Controller.parseBoolean(midlet.getAppProperty("MenuShowUser"), true);
		this.centerLogo = Controller.parseBoolean(midlet.getAppProperty("MenuCenterLogo"), true);
		this.logoImage = loadImage("/hovr/hovr.png");

		// iconSize stays 0 when the icon image is missing, so row height and text offsets then
		// depend only on the font.
		this.icon = loadImage("/hovr/icon.png");
		if (this.icon != null) {
			this.iconSize = this.icon.getHeight();
		}

		// Row height is 4 pixels of padding plus the taller of the title font and the icon; for
		// example, a font 20 pixels high and a 16-pixel icon give 24.
		this.itemHeight = 2 + 2 + (this.titleHeight > this.iconSize ? this.titleHeight : this.iconSize);
	}

	/**
	 * The strip is shifted left by iconIndex * iconSize so the wanted cell lands at x; for
	 * example, index 2 with 16-pixel icons draws the strip at x - 32. The previous clip is
	 * restored so later drawing is not cut off.
	 */
	private void drawIcon(Graphics g, int iconIndex, int x, int y) {
		if (this.icon != null) {
			// the icon image is a horizontal strip of square cells; clip to the requested one
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			g.setClip(x, y, this.iconSize, this.iconSize);
			g.drawImage(this.icon, x - iconIndex * this.iconSize, y, Graphics.TOP | Graphics.LEFT);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}

	}

	/**
	 * Every row is drawn in the unselected colours, with the border colour equal to the background
	 * so borders do not show. Because the image is reused until the width changes, later label
	 * changes do not appear before then.
	 */
	private Image getMenuImage() {
		int width = this.getWidth();
		if (this.menuImage == null || this.menuImage.getWidth() != width) {
			this.menuImage = Image.createImage(width, this.itemHeight * this.commands.length);
			Graphics g = this.menuImage.getGraphics();
			g.setFont(this.titleFont);

			for (int index = 0; index < this.commands.length; ++index) {
				this.drawItem(this.commands[index], g, width, index, 0, this.menuBackgroundColor,
						 this.menuBackgroundColor, this.menuFontColor);
			}
		}

		return this.menuImage;
	}

	/**
	 * offsetY lets the same code draw into the cached image (offset 0) and directly onto the
	 * screen at the menu's current y, which is how paint draws the highlight row.
	 */
	private void drawItem(MenuCommand command, Graphics g, int width, int index, int offsetY, int backgroundColor,
			 int borderColor, int fontColor) {
		int top = offsetY + this.itemHeight * index;
		g.setColor(backgroundColor);
		g.fillRect(0, top, width, this.itemHeight);
		g.setColor(borderColor);
		g.drawRect(0, top, width, this.itemHeight);
		String action = command.getPrimaryData();
		// Maps known command strings to icon cells 1, 2, 4, 5 and 6; any other string uses cell 3,
		// and cell 0 is the header's icon.
		int iconIndex = ("cmd:start".equals(action) ? 1 : ("cmd:login".equals(action) ? 2 : "cmd:exit"
				 .equals(action) ? 6 : ("cmd:help".equals(action) ? 4 : ("cmd:community"
						 .equals(action) ? 5 : 3))));
		// Centres the icon vertically; with a row height of 24 and a 16-pixel icon it sits 4
		// pixels below the row top.
		this.drawIcon(g, iconIndex, 5, top + (this.itemHeight - this.iconSize) / 2);
		g.setColor(fontColor);
		g.drawString(command.getLabel(), 10 + this.iconSize, top + (this.itemHeight - this.titleFont.getHeight()) / 2,
				 Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * With no title this returns null, and paint then starts the content at y 0 without clipping.
	 * Otherwise the height is the taller of the icon and the font plus 3 pixels above and below.
	 */
	private Image getTitleImage() {
		if (this.getTitle() == null) {
			return null;
		} else {
			int width = this.getWidth();
			if (this.titleImage == null || this.titleImage.getWidth() != width) {
				int height = (this.iconSize > this.titleFont.getHeight() ? this.iconSize : this.titleFont.getHeight()) + 3 + 3;
				this.titleImage = Image.createImage(width, height);
				Graphics g = this.titleImage.getGraphics();
				g.setColor(this.menuTitleBackgroundColor);
				g.fillRect(0, 0, width, height);
				g.setColor(this.menuTitleBorderColor);
				// Border line along the header's bottom pixel row.
				g.drawLine(0, height - 1, width, height - 1);
				this.drawIcon(g, 0, 4, 3);
				g.setFont(this.titleFont);
				g.setColor(this.menuTitleFontColor);
				g.drawString(this.getTitle(), 8 + this.iconSize, (height - this.titleFont.getHeight()) / 2,
						 Graphics.TOP | Graphics.LEFT);
			}

			return this.titleImage;
		}
	}

	protected final void paint(Graphics g) {
		int width = this.getWidth();
		int y = 0;
		g.setColor(this.menuBackgroundColor);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		Image header = this.getTitleImage();
		if (header != null) {
			g.drawImage(header, 0, 0, Graphics.TOP | Graphics.LEFT);
			y = header.getHeight();
			// Keeps scrolled content from drawing over the header.
			g.setClip(0, header.getHeight(), width, this.getHeight() - header.getHeight());
		}

		// Applied after the header is drawn, so the header stays fixed while the rest moves;
		// scrollOffset is never positive, because moveUp clamps it at 0 and moveDown only
		// subtracts.
		g.translate(0, this.scrollOffset);
		if (this.showUser) {
			String userName = null;
			String[] userInfo = Session.getUserInfo();
			// A name is shown only when exactly three user entries come back; otherwise the
			// greeting reads "Unregistered".
			if (userInfo != null && userInfo.length == 3) {
				userName = userInfo[0];
			}

			g.setColor(this.menuFontColor);
			g.setFont(this.smallFont);
			String greeting = "Unregistered";
			if (userName != null) {
				greeting = "Welcome " + userName;
			}

			g.drawString(greeting, width - this.smallFont.stringWidth(greeting) - 5, y, Graphics.TOP | Graphics.LEFT);
			y += this.smallFont.getHeight();
		}

		if (this.logoImage != null) {
			g.drawImage(this.logoImage, this.centerLogo ? (width - this.logoImage.getWidth()) / 2 : 5, y,
					 Graphics.TOP | Graphics.LEFT);
			y += this.logoImage.getHeight();
		}

		Image menu = this.getMenuImage();
		if (menu != null) {
			g.drawImage(menu, 0, y, Graphics.TOP | Graphics.LEFT);
			g.setFont(this.titleFont);
			// The highlight is drawn at y + itemHeight * selectedIndex, over the matching row of
			// the cached image.
			this.drawItem(this.commands[this.selectedIndex], g, width, this.selectedIndex, y,
					 this.menuSelectBackgroundColor, this.menuSelectBorderColor,
					 this.menuSelectFontColor);
			y += menu.getHeight();
		}

	}

	/**
	 * Game actions are checked first (up or left moves up, right or down moves down, fire runs the
	 * row); other keys fall back to the digit keys 2, 5 and 8.
	 */
	protected final void keyPressed(int keyCode) {
		switch (this.getGameAction(keyCode)) {
		case UP:
		case LEFT:
			this.moveUp();
			break;
		case RIGHT:
		case DOWN:
			this.moveDown();
			break;
		case FIRE:
			this.activateSelected();
			break;
		default:
			// Reached only when the key maps to none of the game actions handled above.
			switch (keyCode) {
			case KEY_NUM2:
				this.moveUp();
				break;
			case KEY_NUM5:
				this.activateSelected();
				break;
			case KEY_NUM8:
				this.moveDown();
			}
		}

	}

	private final void activateSelected() {
		MenuCommand command = this.commands[this.selectedIndex];
		if (this.commands != null) {
			this.controller.executeCommand(command);
		}

	}

	/**
	 * If the next row is fully on screen, the selection moves to it; otherwise the view scrolls up
	 * one row and the selection stays. A later press then selects that row once it is visible. On
	 * the last row nothing happens and no repaint is requested.
	 */
	private final void moveDown() {
		if (this.selectedIndex + 1 < this.commands.length) {
			if (this.isRowVisible(this.selectedIndex + 1)) {
				++this.selectedIndex;
			} else {
				this.scrollOffset -= this.itemHeight;
			}

			this.repaint();
		}

	}

	/**
	 * On the first row, or when the previous row is off screen, the view scrolls down one row
	 * instead, clamped at 0 so content never moves below its unscrolled place. This method always
	 * repaints.
	 */
	private final void moveUp() {
		if (this.selectedIndex - 1 >= 0) {
			if (this.isRowVisible(this.selectedIndex - 1)) {
				--this.selectedIndex;
			} else {
				this.scrollOffset += this.itemHeight;
				if (this.scrollOffset > 0) {
					this.scrollOffset = 0;
				}
			}
		} else {
			this.scrollOffset += this.itemHeight;
			if (this.scrollOffset > 0) {
				this.scrollOffset = 0;
			}
		}

		this.repaint();
	}

	/**
	 * Rebuilds the on-screen top of a row from the same stack paint uses: greeting line, header,
	 * logo and earlier rows. The greeting height is counted only when showUser is on.
	 */
	private boolean isRowVisible(int index) {
		int top = this.scrollOffset;
		if (this.showUser) {
			top += this.smallFont.getHeight();
		}
		Image header = this.getTitleImage();
		if (header != null) {
			top += header.getHeight();
		}

		if (this.logoImage != null) {
			top += this.logoImage.getHeight();
		}

		top += this.itemHeight * index;
		// A row counts as visible when its top is at least one row height down and two row heights
		// still fit below it; for example, with 24-pixel rows on a 320-pixel screen, tops from 24
		// to 272 qualify.
		if (top < this.itemHeight) {
			return false;
		} else {
			return top + (this.itemHeight << 1) <= this.getHeight();
		}
	}

	/**
	 * Full-screen mode is applied again each time the canvas is shown.
	 */
	protected final void showNotify() {
		this.setFullScreenMode(true);
	}

}
