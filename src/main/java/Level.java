import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One screen of play. The level file holds bytes and shorts: the colour index, the player's start
 * x and y, the enemy count, then each enemy's type (its row of GameScreen.sprites), x and y.
 */
final class Level
{
	GameScreen screen;
	Player player;
	int colorIndex;
	int startX;
	int startY;
	int[] enemyType;
	int[] enemyX;
	int[] enemyY;
	boolean[] enemyDown;
	int enemiesLeft;

	Level(GameScreen s_class)
	{
		screen = s_class;
		player = new Player(this);
	}

	final void load(String s_file)
	{
		try
		{
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(s_file));
			colorIndex = in.readByte();
			player.x = startX = in.readShort() << 16;
			player.y = startY = in.readShort() << 16;
			enemiesLeft = in.readByte();
			enemyType = new int[enemiesLeft];
			enemyX = new int[enemiesLeft];
			enemyY = new int[enemiesLeft];
			enemyDown = new boolean[enemiesLeft];
			for(int i = 0; i < enemiesLeft; i++)
			{
				enemyType[i] = in.readByte();
				enemyX[i] = in.readShort() << 16;
				enemyY[i] = in.readShort() << 16;
			}
			in.close();
		}
		catch(Exception ex) {}
	}

	/** Downs every enemy within reach of the player: 32 px across, 20 px up or down. */
	final void attack()
	{
		for(int i = 0; i < enemyType.length; i++)
		{
			if(enemyDown[i] || Math.abs(enemyX[i] - player.x) >= 32 << 16 || Math.abs(enemyY[i] - player.y) >= 20 << 16) continue;
			enemyDown[i] = true;
			enemiesLeft--;
			player.score++;
			screen.playEffect((byte)2);
		}
	}

	/** elapsed is in 16.16 seconds. */
	final void update(int elapsed)
	{
		player.update(elapsed);
		int step = 24 * elapsed;
		for(int i = 0; i < enemyType.length; i++)
		{
			if(enemyDown[i]) continue;
			// Enemies walk toward the player, 24 px a second, until they touch him, which costs 25
			// health a second.
			int dx = player.x - enemyX[i];
			int dy = player.y - enemyY[i];
			if(Math.abs(dx) < 16 << 16 && Math.abs(dy) < 16 << 16) player.status.health -= 25 * elapsed;
			else
			{
				enemyX[i] += dx > 0 ? Math.min(dx, step) : Math.max(dx, -step);
				enemyY[i] += dy > 0 ? Math.min(dy, step) : Math.max(dy, -step);
			}
		}
		if(player.status.health <= 0)
		{
			player.status.lives--;
			screen.playEffect((byte)5);
			if(player.status.lives <= 0)
			{
				screen.playEffect((byte)8);
				screen.setState((byte)5);
				return;
			}
			screen.showMessage(screen.strings[16], 1500);
			player.status.health = 100 << 16;
			player.x = startX;
			player.y = startY;
		}
		else if(enemiesLeft == 0)
		{
			screen.playEffect((byte)6);
			// The next level loads with score, lives and player flags carried over; after the last
			// one the game is won.
			InputStream next = getClass().getResourceAsStream("/lvl" + (screen.levelIndex + 1));
			if(next == null)
			{
				screen.setState((byte)6);
				return;
			}
			try { next.close(); } catch(Exception ex) {}
			screen.savedScore = player.score;
			screen.savedLives = player.status.lives;
			screen.savedContinue = player.continued;
			screen.savedFlag = player.flag;
			screen.levelIndex++;
			screen.setState((byte)1);
		}
	}

	final void paint(Graphics g)
	{
		int frame = (int)(screen.stageTimer >> 14);
		for(int i = 0; i < enemyType.length; i++)
		{
			if(enemyDown[i]) continue;
			Sprite s = screen.sprites[enemyType[i]][0];
			s.paint(g, frame % s.cols + (enemyX[i] > player.x ? s.cols : 0), enemyX[i] >> 16, enemyY[i] >> 16);
		}
		Sprite p = player.attackTime > 0 ? screen.rfSprite : screen.rootSprite;
		p.paint(g, frame % p.cols + player.facing * p.cols, player.x >> 16, player.y >> 16);
		// HUD: the health bar is cut to health x hbBarScale, then lives and score.
		g.setClip(0, 0, 176, 208);
		g.drawImage(screen.hudImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setClip(4, 5, (Math.max(0, player.status.health >> 16) * screen.hbBarScale) >> 16, screen.hudImages[1].getHeight());
		g.drawImage(screen.hudImages[1], 4, 5, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 176, 208);
		drawNumber(g, player.status.lives, 120, 3);
		drawNumber(g, player.score, 172, 3);
	}

	/** Draws n with digitImages, its right edge at x. */
	final void drawNumber(Graphics g, int n, int x, int y)
	{
		Image[] digits = screen.digitImages[0];
		do
		{
			x -= digits[0].getWidth() + 1;
			g.drawImage(digits[n % 10], x, y, Graphics.TOP | Graphics.LEFT);
			n /= 10;
		}
		while(n > 0);
	}
}
