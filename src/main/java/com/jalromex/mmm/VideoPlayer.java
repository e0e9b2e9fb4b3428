/*
 * Full-screen player for the clip named in the "FILENAME" extra, taken from app storage if present
 * or else from a raw resource of that name. s_StopPosition records the playback point on pause and
 * state saving and is restored on resume, so playback continues where it stopped; finish clears it
 * so the next clip starts at zero. The controller's exit button and clip completion both close the
 * activity.
 */
package com.jalromex.mmm;

import android.app.Activity;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import java.io.File;

public class VideoPlayer extends Activity 
{

	private VideoView vv;
	private Activity me;
	/**
	 * Static, so the position survives the activity being recreated.
	 */
	private static int s_StopPosition = 0;

	  @Override
	  public void onSaveInstanceState(Bundle savedInstanceState) 
	  {
	    super.onSaveInstanceState(savedInstanceState);

	    // Positions of 0 or 1 ms are ignored, so a fresh start does not overwrite a saved
	    // position.
	    if (vv.getCurrentPosition() > 1) 
	    {
			s_StopPosition = vv.getCurrentPosition();
		}

		vv.pause();
	  }
	
	  @Override
	    public void onPause() 
	  	{
		    if (vv.getCurrentPosition() > 1) 
		    {
	        	s_StopPosition = vv.getCurrentPosition();
		    }

	      	super.onPause();

	      	vv.pause();
	    }
	  
	  @Override
	    public void onResume() 
	  {
	      	super.onResume();

	      	vv.seekTo(s_StopPosition);
	      	vv.start();
	    }

	  	@Override
	  	public void finish()
	  {
	  		super.finish();
	  		
	  		s_StopPosition = 0;
	  		vv.seekTo(0);
	  }

	  @Override
	    protected void onCreate(final Bundle savedInstanceState) 
	  {
		    super.onCreate(savedInstanceState);

		    me = this;
		    setContentView(R.layout.video_layout);
		    vv = findViewById(R.id.videoPlayer);
		
		    String filename = getIntent().getStringExtra("FILENAME");
			
		    VideoPlayerController mc = new VideoPlayerController(this);
		    
		    mc.setAnchorView(vv);
		    
		    vv.setMediaController(mc);
					
		    boolean externalStorage = false;
		    if( getFilesDir() != null )
		    {
		    	externalStorage = false;
		    }
		    if( getExternalFilesDir(null) != null )
		    {
		    	externalStorage = true;
		    }
			
		    File clip;
		    // Same storage choice DownloaderService uses for its finished files.
		    if( externalStorage == true )
		    {
		    	clip = new File(getExternalFilesDir(null) + "/", filename );
		    }
		    else
		    {
		    	clip = new File(getFilesDir() + "/" + filename);
		    }
		    if( clip.exists() == true )
		    {
		    	vv.setVideoPath(clip.getAbsolutePath());
		    }
		    else
		    {
		    	Resources res = getResources();
				// Looks up a raw resource by the file name; no match yields id 0.
				int id = res.getIdentifier(filename, "raw", getPackageName() );
				vv.setVideoURI( Uri.parse("android.resource://" + getPackageName() + "/" + id) );
		    }

		    mc.exitButton.setOnClickListener(new View.OnClickListener() {

		    	@Override
		    	public void onClick(View view) {
		    		me.finish();
		    	}
		    });

		    // Resumes from the saved position, which is 0 after the previous finish.
		    vv.seekTo(s_StopPosition);
		    vv.start();
		    vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

		    	@Override
		    	public void onCompletion(MediaPlayer mp) {
		    		me.finish();
		    	}
		    });
		    
	  }

}
