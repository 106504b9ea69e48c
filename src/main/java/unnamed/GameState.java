/*
 * Contract each screen implements so GameController can start, drive, pause and tear it down.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface GameState {
	void start(int action, Object[] params);

	void stop();

	void onKey(int pressed, int held);

	void paint(Graphics g);

	void update();

	void release();

	void pause();

	void resume();
}
