/*
 * Builds the start screen with two image buttons: play launches the game shell activity, the other
 * opens the more-games screen. Each click starts its activity first and then, if the network
 * status read at creation was nonzero, sends a usage statistic tagged with that button's id on a
 * new thread. Touch listeners swap each button's image between pressed and released art.
 */
package com.obratia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

public class ChargeFlowActivity extends Activity 
{
	private ImageButton	mBtn_play;
	private ImageButton	mBtn_moregames;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zzz1_first_page);
		mBtn_play = (ImageButton) this.findViewById(R.id.play);
		
		// Read once here and captured by both click handlers, so a later network change does not
		// affect whether statistics are sent.
		final int netstatus = Utils.getNetStatus(this);
		
		mBtn_play.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				Intent intent = new Intent(ChargeFlowActivity.this, MilliEmulatorShell.class);
				startActivity(intent);
				if (netstatus != 0)
				{
					// A separate thread keeps the statistic request off the UI thread; an empty
					// ref app id is sent, unlike the download bridge, which passes a game's id.
					new Thread(new Runnable()
					{
						public void run() 
						{
							StatRequest request = StatClient.getInstance().getRequest();
							request.addButtonID("8");
							request.addRefAppId("");
							
							request.execute(); 
						}
					}).start();
				}
			}
		});
		
		mBtn_play.setOnTouchListener(new View.OnTouchListener()
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					mBtn_play.setImageResource(R.drawable.zzz_play_button_down);
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)
				mBtn_play.setImageResource(R.drawable.zzz_play_button_up);
				// Returning false leaves the event unconsumed, so the button's normal handling
				// still runs and fires the click listener.
				return false;
			}
		});
		
		mBtn_moregames = (ImageButton) this.findViewById(R.id.more_games);
		
		mBtn_moregames.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				Intent intent = new Intent(v.getContext(), MoreGameActivity.class);
				startActivity(intent);
				if (netstatus != 0)
				{
					new Thread(new Runnable()
					{
						public void run() 
						{
							StatRequest request = StatClient.getInstance().getRequest();
							request.addButtonID("9");
							request.addRefAppId("");
							
							request.execute(); 
						}
					}).start();
				}
			}
		});
		mBtn_moregames.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					mBtn_moregames.setImageResource(R.drawable.zzz_more_games_down);
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)
					mBtn_moregames.setImageResource(R.drawable.zzz_more_games_up);
				return false;
			}
		});
	}
	
	@Override
	protected void onResume()
	{
		// Records 0 before the superclass call, where the more-games screen records 2.
		Utils.setTopActivityNum(0);
		super.onResume();
	}
}
