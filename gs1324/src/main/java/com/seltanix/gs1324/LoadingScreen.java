/*
 * First screen: its update loads the menu images, creates an empty three-slot music array and
 * switches to GameScreen at once, so present draws nothing and the other lifecycle methods have no
 * work to do.
 */
package com.seltanix.gs1324;

import com.seltanix.androidgames.framework.Game;
import com.seltanix.androidgames.framework.Graphics;
import com.seltanix.androidgames.framework.Screen;
import com.seltanix.androidgames.framework.SndMusic;

public class LoadingScreen extends Screen {
	public LoadingScreen(Game game) {
		super(game);
	}
	
	public boolean update(float deltaTime) {

		Graphics g=game.getGraphics();
		
		Assets.menu_left = g.newPixelmap("menuleft.png",Graphics.PixelmapFormat.ARGB4444, null);
		Assets.menubuttons= g.newPixelmap("buttons10.png",Graphics.PixelmapFormat.ARGB4444, null);
		Assets.menugames= g.newPixelmap("loga_her.png",Graphics.PixelmapFormat.ARGB4444, null);

		Assets.music=new SndMusic[3];
		
		game.setScreen(new GameScreen(game));
		
		return true;
	}

	public void present(float deltaTime) {

	}

	public void pause() {
	}

	public void resume() {
	}

	public void dispose() {
	
	}
}
