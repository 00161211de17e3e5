/*
 * Records microphone audio to the file at Lib.getPath(), lets the user play it back, and closes
 * with RESULT_OK to keep the file or RESULT_CANCELED after deleting it. The buttons swap in pairs:
 * record with record-stop, and play with play-stop, while save is hidden during playback. TmrReset
 * starts a Timer whose ticks are posted to the UI thread through hdl. bRecoding and bPlaying
 * choose whether a tick advances the recording or the playback progress. StopRecording and
 * StopPlaying cancel that timer and bring back the play and save buttons.
 */
package co.kr.ixlevia.misquare.js;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class UpRecord extends Activity 
{
	private String TAG = "UpRecord";
	
	/**
	 * Both are created once per activity. StopRecording releases the recorder, the cancel and save
	 * buttons release both, and nothing here creates new ones.
	 */
	final MediaRecorder mRecorder = new MediaRecorder();
	final MediaPlayer mPlayer = new MediaPlayer();
	/**
	 * Created while the activity is constructed on the main thread, so everything posted through
	 * it runs on the UI thread where views may be touched.
	 */
	private final Handler hdl = new Handler();
	/**
	 * Counts timer ticks since the last TmrReset; each tick is about 1024 ms and is shown as one
	 * second.
	 */
	private int igCnt = 0;
	/**
	 * Recording limit in ticks; it is also the progress bar maximum while recording.
	 */
	private int iMaxRec = 60;
	private Boolean bRecoding = false;
	private Boolean bPlaying = false;
	
	Button btnCancle = null;
	Button btnSave = null;
	
	ImageButton ibtRec = null;
	ImageButton ibtPlay = null;
	
	ImageButton ibtRecStop = null;
	ImageButton ibtPlayStop = null;
	
	FrameLayout lyPrbr = null;
	ProgressBar prbr = null;
	
	/**
	 * Replaced on every TmrReset; the stop methods cancel whichever timer is current.
	 */
	Timer tmrg = null;
	TextView tvTime = null;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.up_record);
		Lib.WriteLog(TAG , "onCreate");
		
		// FLAG_SECURE keeps this window out of screenshots and off non-secure displays.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		CoviMobileApp.UpdateClose();
		
		//프로그레스바
		prbr = (ProgressBar)findViewById(R.id.prRec);
		lyPrbr = (FrameLayout) findViewById(R.id.lyProgressBar);
		tvTime = (TextView) findViewById(R.id.tvTime);
		
		btnCancle = (Button) findViewById(R.id.btnCancle);
		btnCancle.setText(getString(R.string.lbl_cancel));
		btnCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) 
			{
				if(mPlayer.isPlaying())
				{
					mPlayer.stop();
				}
				mPlayer.release();
				if(tmrg != null) tmrg.cancel();
				
				// The recorder is stopped here only while still recording; after StopRecording it
				// has already been stopped and released.
				if(bRecoding) 
				{
					mRecorder.stop();
					mRecorder.release();
				}
				
				// Cancelling discards the recording, so the caller finds no file at this path.
				File file = new File(Lib.getPath());
				if(file.exists()) file.delete();
				
				bRecoding = false;
				bPlaying = false;
				
				setResult(RESULT_CANCELED, null);
				finish();
			}
		});
		
		btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setText(getString(R.string.lbl_save));
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mPlayer.isPlaying())
				{
					CoviMobileApp.UpdateClose();
					mPlayer.stop();
				}
				mPlayer.release();

				// Saving leaves the recorded file at Lib.getPath() for the caller to pick up.
				setResult(RESULT_OK, null);
				finish();
			}
		});
		
		//녹음 버튼
		ibtRec = (ImageButton) findViewById(R.id.ibtRec);
		ibtRec.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) 
			{

				CoviMobileApp.UpdateClose();
				
				bRecoding = true;
				ibtRec.setVisibility(ImageButton.INVISIBLE);
				ibtRecStop.setVisibility(ImageButton.VISIBLE);
				
				try
				{
					// MediaRecorder requires this order: source, then format, then encoder and
					// output file, then prepare before start.
					mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
					mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					mRecorder.setOutputFile(Lib.getPath());
					mRecorder.prepare();
					mRecorder.start();
					
					// The timer starts only after start succeeds, so a failed start leaves no
					// ticks running.
					TmrReset();	
				}
				catch(Exception e)
				{
					// Nothing records, so the record button comes back instead of the stop button.
					bRecoding = false;
					ibtRec.setVisibility(ImageButton.VISIBLE);
					ibtRecStop.setVisibility(ImageButton.INVISIBLE);
					Lib.DlgShow(getString(R.string.lbl_fail), e.toString(), UpRecord.this);
				}
			}
		});
		
		//재생버튼
		ibtPlay = (ImageButton) findViewById(R.id.ibtPlay);
		ibtPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				CoviMobileApp.UpdateClose();
				
				bPlaying = true;
				ibtPlayStop.setVisibility(ImageButton.VISIBLE);//play stop 버튼
				ibtPlay.setVisibility(ImageButton.INVISIBLE);
				btnSave.setVisibility(ImageButton.INVISIBLE);
				
				try
				{
					// reset returns the player to its idle state so the same file can be loaded
					// again on every press, including after StopPlaying has stopped it.
					mPlayer.reset();
					mPlayer.setDataSource(Lib.getPath());
					mPlayer.prepare();
					mPlayer.start();
					
					TmrReset();
					
					// When playback ends on its own, the same cleanup runs as for the play-stop
					// button.
					mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						
						@Override
						public void onCompletion(MediaPlayer arg0) 
						{
							StopPlaying();
						}
					});
				}
				catch(Exception e)
				{
					// Nothing plays, so the play and save buttons come back instead of the stop button.
					bPlaying = false;
					ibtPlayStop.setVisibility(ImageButton.INVISIBLE);
					ibtPlay.setVisibility(ImageButton.VISIBLE);
					btnSave.setVisibility(ImageButton.VISIBLE);
					Lib.DlgShow(getString(R.string.lbl_fail), e.toString(), UpRecord.this);
				}
			}
		});
		
		//녹음 중지버튼
		ibtRecStop = (ImageButton)findViewById(R.id.ibtRecStop);
		ibtRecStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				CoviMobileApp.UpdateClose();
				
				StopRecording();
			}
		});
		
		//플레이 중지버튼
		ibtPlayStop = (ImageButton)findViewById(R.id.ibtPlayStop);
		ibtPlayStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				CoviMobileApp.UpdateClose();
				
				StopPlaying();
			}
		});
	}
	
	/**
	 * Starts a fresh tick count and a timer whose first tick comes after 1024 ms and then repeats
	 * every 1024 ms.
	 */
	private void TmrReset()
	{
		try
    	{
			tmrg = new Timer();
			igCnt = 0;
			
			tmrg.schedule(new TimerTask() {
				@Override
				public void run() {
					hdl.post(new Runnable() {
						public void run() {
							
							if(bRecoding)
							{
								SetRecProgressBar();
								prbr.setMax(iMaxRec);
							}
							
							if(bPlaying) 
							{
								SetPlayProgressBar();
								prbr.setMax(mPlayer.getDuration());
							}
							
							// The progress update above is posted, so it runs after this reset to
							// zero and "00:00" and overwrites it on the same tick.
							prbr.setProgress(0);
							tvTime.setText("00:00");
							lyPrbr.setVisibility(FrameLayout.VISIBLE);
						}
					});
				}
			}, 1024, 1024);
    	}
		catch(Exception ex)
    	{
			Lib.DlgShow(getString(R.string.lbl_fail), "TmrReset|" + ex.toString(), UpRecord.this);
    	}
	}
	
	private void SetRecProgressBar() 
	{
	    hdl.post(new Runnable() {
	        public void run() 
	        {
	        	try
		    	{
	        		// With the post-increment the old value is compared, so with iMaxRec 60 the
	        		// check first passes on the 62nd tick (about 63.5 s), and the label still
	        		// shows "00:62".
	        		if (igCnt++ > iMaxRec)
					{
	        			lyPrbr.setVisibility(FrameLayout.INVISIBLE);
						StopRecording();
					}
	        		
	        		tvTime.setText(SetTimeText(igCnt));
					prbr.setProgress(igCnt);
		    	}
		    	catch (Exception ex)
		    	{
		    		Lib.DlgShow(getString(R.string.lbl_fail), ex.toString(), UpRecord.this);
				}
	        }
	    });
	}
	
	private void SetPlayProgressBar() 
	{
	    hdl.post(new Runnable() {
	        public void run() 
	        {
	        	// igCnt counts ticks while the duration is in milliseconds, e.g. a 5000 ms clip
	        	// would need over 5000 ticks here. For such a clip the completion listener ends
	        	// playback long before that.
	        	int iPlayerTotalTime = mPlayer.getDuration();
	        	
	        	try
		    	{
	        		if (igCnt++ > iPlayerTotalTime)
					{
	        			lyPrbr.setVisibility(FrameLayout.INVISIBLE);
						StopPlaying();
					}
	        		
	        		tvTime.setText(SetTimeText(igCnt));
					// Progress uses the player position in milliseconds, matching the maximum set
					// from getDuration.
					prbr.setProgress(mPlayer.getCurrentPosition());
		    	}
		    	catch (Exception ex)
		    	{
		    		Lib.DlgShow(getString(R.string.lbl_fail), ex.toString(), UpRecord.this);
				}
	        }
	    });
	}
	
	//녹음중지
	private void StopRecording()
    {
		tmrg.cancel();
		
		// stop finishes writing the file at Lib.getPath(), which the play button then reads.
		mRecorder.stop();
        mRecorder.release();
        
        bRecoding = false;
        
        ibtRecStop.setVisibility(ImageButton.INVISIBLE);
        lyPrbr.setVisibility(FrameLayout.INVISIBLE);
        ibtPlay.setVisibility(ImageButton.VISIBLE);
        btnSave.setVisibility(ImageButton.VISIBLE);
    }

	private void StopPlaying()
    {
		tmrg.cancel();
		
		bPlaying = false;
		
		ibtPlayStop.setVisibility(ImageButton.INVISIBLE);
        lyPrbr.setVisibility(FrameLayout.INVISIBLE);
        ibtPlay.setVisibility(ImageButton.VISIBLE);
        btnSave.setVisibility(ImageButton.VISIBLE);
        
        // The stopped player is made reusable by the reset at the start of the next play.
        mPlayer.stop();
    }
	
	/**
	 * Formats a tick count as "00:ss" with no minute rollover, e.g. 7 gives "00:07", 42 gives
	 * "00:42" and 62 gives "00:62".
	 */
	private String SetTimeText(int icnt)
	{
		if(icnt < 10)
			return "00:0" + icnt;
		else
			return "00:" + icnt;
	}
}
