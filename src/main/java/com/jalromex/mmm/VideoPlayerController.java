/*
 * Standard media controls with an added " X " button. The button is created in the constructor and
 * attached, top right, each time setAnchorView runs; VideoPlayer wires its click to close the
 * player.
 */
package com.jalromex.mmm;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;

public class VideoPlayerController extends MediaController {

	public Button exitButton;
	
	public VideoPlayerController(Context context) {
		super(context);
		
		exitButton = new Button(context);
		exitButton.setText(" X ");		
	}

	@Override
	public void setAnchorView(View view) {
		super.setAnchorView(view);		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT
		);
		
		params.gravity = Gravity.RIGHT;
		
		// Added after the base class has laid out its controls, on top of them.
		addView(exitButton, params);
	}

}
