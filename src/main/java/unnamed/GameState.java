package unnamed;

import javax.microedition.lcdui.Graphics;

public interface GameState {
	void start2(int action, Object[] params);

	void stop();

	void onKey(int duration, int status);

	void paint(Graphics g);

	void update();

	void pause();

	void resume();

	void release();
}
