package com.prirara.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.nagasoft.player.UrlChanged;
import com.nagasoft.player.VJPlayer;
import com.prirara.widget.LinearLayout;
import com.prirara.widget.ProgressBar;
import com.prirara.widget.TextView;

public class VideoView extends SurfaceView implements UrlChanged, PlayerControl
{
	/**
	 * Scale modes for selectScales. The yellow key cycles only through 0 to 2, so A_AUTO is used
	 * only when a caller passes it or sets it with setDefaultScale.
	 */
	public static final int A_AUTO = 3;
	public static final int A_16X9 = 2;
	public static final int A_4X3 = 1;
	public static final int A_DEFAULT = 0;
	private ScaleChangeListener scaleChangeListener;
	private Context context;
	
	/**
	 * 1 while the loading overlay is meant to be shown, 0 otherwise. onInfo and onError ignore
	 * most events while it is 0.
	 */
	private int loadingState = 0;
	private ProgressBar loadingBar;
	TextView loadingText;
	private LinearLayout loadingLayout;
	
	private SopPlayer sopPlayer;
	
	private VJPlayer vjPlayer;

	/**
	 * Main-looper handler, so the speed sampler, prepare timeout and path starter all run on the
	 * UI thread and may touch views.
	 */
	Handler handler = new Handler(Looper.getMainLooper());
	int pathFlag = 0;
	/**
	 * setVideoPath sets pendingPath to 1, and pathStarter puts both fields back to 0 after 100 ms.
	 */
	int pendingPath = 0;
	int playOutTime = 15;

	public VideoView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public VideoView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		initView();
	}
	
	public VideoView(Context context)
	{
		super(context);
		this.context = context;
		initView();
	}
	
	int videoWidth;
	int videoHeight;
	int videoRotation;
	int videoSarNum;
	int bufferPercent;

	MediaPlayer.OnInfoListener infoListener = null;
	MediaPlayer.OnCompletionListener completionListener = null;
	MediaPlayer.OnPreparedListener preparedListener = null;
	MediaPlayer.OnSeekCompleteListener seekCompleteListener = null;
	MediaPlayer.OnErrorListener errorListener = null;
	
	/**
	 * Values as set in this class: -1 after an error, 0 idle, 1 preparing, 2 prepared, 3 started,
	 * 4 paused, 7 completed. targetState keeps what was last asked for, so a start requested while
	 * preparing is carried out in onPrepared.
	 */
	int playState = 0;
	int targetState = 0;
	/**
	 * onPrepared seeks here only when the value is nonzero. setVideoPath sets it, and seekTo
	 * clears it to 0.
	 */
	int seekPosition = -1;
	boolean seekForwardable;
	boolean seekBackwardable;
	boolean pausable;
	SurfaceHolder surfaceHolder = null;
	MediaPlayer mediaPlayer = null;
	
	// Shows the network receive speed while the loading view is visible
	Runnable speedSampler = new Runnable() {
		public void run() {
			// The sampler reposts itself only while loading, so hiding the overlay ends the loop
			// even without removeCallbacks.
			if (loadingState == 1) {
				long total = TrafficStats.getTotalRxBytes();
				long diff = total - VideoView.this.trafficRxBytes;
				// A total below the last sample counts as no traffic, so the speed never goes
				// negative.
				if (total < VideoView.this.trafficRxBytes)
					diff = 0L;
				long time = System.currentTimeMillis();
				long timeDiff = time - VideoView.this.trafficSampleTime;
				// Guards the division below against a zero time gap.
				if (timeDiff <= 0L)
					timeDiff = 1L;
				// Bytes per second. For example, 250000 bytes over 500 ms gives 250000*1000/500 =
				// 500000, which is formatted with formatFileSize and followed by /S.
				long speed = diff * 1000L / timeDiff;

				if(loadingText != null){
					loadingText.setText(Formatter.formatFileSize(context, speed) + "/S");
				}
				VideoView.this.trafficRxBytes = total;
				VideoView.this.trafficSampleTime = time;
				VideoView.this.handler.postDelayed(VideoView.this.speedSampler,500);
			}
		}
	};
	
	/**
	 * Removing pending callbacks first keeps only one sampling loop. A fresh baseline makes the
	 * first reading cover only the next 500 ms.
	 */
	private void startSpeedSampling(){
		handler.removeCallbacks(speedSampler);
		trafficRxBytes = TrafficStats.getTotalRxBytes();
		trafficSampleTime = System.currentTimeMillis();
		handler.postDelayed(speedSampler, 500);
	}
	
	long trafficSampleTime;
	long trafficRxBytes;
	Runnable pathStarter = new Runnable() {
		public void run() {
			pathFlag = 0;
			pendingPath = 0;
		}
	};

	@Override
	public void onUrlChanged(String url){
		this.startPlayer(url);
	}
	
	@Override
	public void onSopUrlChanged(String url){
		this.startPlayer(url);
	}

	/**
	 * Stops whatever is playing and routes url to a player by its scheme. Only the plain branch
	 * calls startPlayer directly.
	 */
	private void playUrl(String url){
		Intent intent = new Intent("com.android.music.musicservicecommand");
		intent.putExtra("command", "pause");
		context.sendBroadcast(intent);// 通知后台的播放器停止播放
		
		// Without a surface or a url nothing more happens, although the music-pause broadcast has
		// already been sent.
		if (surfaceHolder == null || TextUtils.isEmpty(url)) {
			return;
		}

		if(mediaPlayer != null)
		{
			// stop is only valid once prepared; reset works in any state.
			if (isInPlaybackState()) mediaPlayer.stop();
			mediaPlayer.reset();
		}
		
		if(savedPlayOutTime != -1)
		{
			playOutTime = savedPlayOutTime;
			savedPlayOutTime = -1;
		}

		if (vjPlayer != null)
		{
			vjPlayer.stop();
			vjPlayer._release();
			vjPlayer = null;
		}
		if (sopPlayer != null)
			sopPlayer.stop();
		
		
		if(url.startsWith("vjms://"))
		{
			vjPlayer = new VJPlayer(this);
			// Appends |cjzb only when the url has no | part of its own.
			vjPlayer.setURL(url + (url.contains("|") ? "" : "|cjzb"));
			vjPlayer.start();
		}else if(url.startsWith("sop://"))
		{
			// The current timeout is saved before it is replaced, so the next playUrl can put it
			// back.
			savedPlayOutTime = playOutTime;
			if(sopPlayer == null){
				sopPlayer = SopPlayer.get(this);
			}
			playOutTime = 120;
			sopPlayer.setURL(url);
		}else{
			startPlayer(url);
		}
	}
	
	private int savedPlayOutTime = -1;
	
    private MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new MediaPlayer.OnVideoSizeChangedListener()
    {
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
        {
        	videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            
            // Layout is requested only when the callback reports a nonzero size. The overlay is
            // hidden in that case only if the player itself still reports a zero width or height.
            if (width != 0 && height != 0) {
                if(videoWidth == 0 || videoHeight == 0){
                	VideoView.this.Loading_hide();
                }
                requestLayout();
            }
        }
    };
 
    private MediaPlayer.OnPreparedListener preparedListenerImpl=new MediaPlayer.OnPreparedListener()
    {
        public void onPrepared(MediaPlayer mp)
        {
        	// Set before the outside listener runs, so that listener and the start and seek calls
        	// below find isInPlaybackState true.
        	playState = 2;
            handler.removeCallbacks(prepareTimeout);

            VideoView.this.Loading_hide();
            if (preparedListener != null) {
            	preparedListener.onPrepared(mp);
            }

            seekForwardable = true;
            seekBackwardable = true;
            pausable = true;
            
            // When the size is unknown the seek is skipped, but either branch starts playback if
            // targetState is 3, which startPlayer sets.
            if ((videoWidth != 0) && (videoHeight != 0)) {
                if (seekPosition != 0) {
                	VideoView.this.seekTo(seekPosition);
                }
                if (targetState == 3) {
                	VideoView.this.start();
                }
            }
            else if (targetState == 3) {
            	VideoView.this.start();
            }
        }
    };
 
    private MediaPlayer.OnCompletionListener completionListenerImpl = new MediaPlayer.OnCompletionListener()
    {
        public void onCompletion(MediaPlayer mp)
        {
			// Completion also clears the target, so nothing restarts on its own; the timeout is
			// cancelled and the overlay hidden.
			targetState = playState = 7;
			handler.removeCallbacks(prepareTimeout);
			VideoView.this.Loading_hide();
			if (VideoView.this.completionListener != null) {
				VideoView.this.completionListener.onCompletion(mp);
			}
        }
    };
   
    MediaPlayer.OnErrorListener errorHandler = new MediaPlayer.OnErrorListener()
    {
        public boolean onError(MediaPlayer mp, int framework_err, int impl_err)
        {
        	// While the overlay is hidden, only code 1 gets past this check; prepareTimeout and
        	// startPlayer both report with that code. Returning true marks other errors as
        	// handled, so MediaPlayer does not go on to call onCompletion.
        	if(loadingState == 0 && framework_err != 1)
        	{
        		return true;
        	}
        	
        	playState = -1;
			targetState = -1;
			
            handler.removeCallbacks(prepareTimeout);
            VideoView.this.Loading_hide();
            // The outside listener's answer does not matter, because true is returned either way.
            if ((VideoView.this.errorListener != null) && (VideoView.this.errorListener.onError(VideoView.this.mediaPlayer, framework_err, impl_err)))
            {
            	return true;
            }
            return true;
        }
    };
    
    private MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener()
    {
        public void onBufferingUpdate(MediaPlayer mp, int percent)
        {
        	bufferPercent = percent;
        }
    };

    private MediaPlayer.OnSeekCompleteListener seekListener = new MediaPlayer.OnSeekCompleteListener()
    {
        public void onSeekComplete(MediaPlayer mp)
        {
            if (seekCompleteListener != null) {
                seekCompleteListener.onSeekComplete(mp);
            }
        }
    };

	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback()
	{
		public void surfaceChanged(SurfaceHolder holder, int format,int w, int h)
		{
		}

        public void surfaceCreated(SurfaceHolder holder)
        {
        	// Stores the holder that startPlayer passes to setDisplay; until this runs, playUrl
        	// returns early.
        	surfaceHolder = holder;
        	if (playerStateListener != null) playerStateListener.loading();
        }

        public void surfaceDestroyed(SurfaceHolder holder)
        {
        	// With the holder cleared, later playUrl calls do nothing until a new surface is
        	// created. suspend only resets the state fields; it does not release the player.
        	surfaceHolder = null;
			suspend();
        }
    };
    
    private int scaleMode = 0;

    /**
     * Runs playOutTime seconds after startPlayer. Only a player still in state 1 is reported, as
     * code 1 with MEDIA_ERROR_TIMED_OUT, so errorHandler handles it even with the overlay hidden.
     */
    Runnable prepareTimeout = new Runnable()
    {
        @Override
		public void run()
        {
            if (VideoView.this.playState == 1)
            	VideoView.this.errorHandler.onError(VideoView.this.mediaPlayer, 1, MediaPlayer.MEDIA_ERROR_TIMED_OUT);
        }
    };
    
    /**
     * The state fields are reset only when a player exists, and targetState only when isRun is
     * true. The timeout is always cancelled, so a stale one cannot fire during the next attempt.
     */
    private void resetPlayback(boolean isRun)
    {
    	if(mediaPlayer != null)
    	{
    		playState = 0;
    		if(isRun) targetState = 0;
    	}
		handler.removeCallbacks(prepareTimeout);
    }

    private void initView()
    {
    	videoWidth = 0;
    	videoHeight = 0;
    	getHolder().addCallback(surfaceCallback);
    	getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    	setFocusable(true);
    	setFocusableInTouchMode(true);
    	requestFocus();
    	playState = 0;
    	targetState = 0;
    }
    
    /**
     * True only from prepared onward (2, 3, 4 or 7), so position, duration and transport calls are
     * not made on a player that is idle, preparing or in error.
     */
    private boolean isInPlaybackState()
    {
		return (mediaPlayer != null)
				&& (playState != -1)
				&& (playState != 0)
				&& (playState != 1);
    }
    
	/**
	 * The views change only when setLoading supplied them, but loadingState flips either way.
	 */
	public void Loading_hide()
	{
		if(loadingState == 1){
			loadingState = 0;
			if(loadingBar != null)
			{
				handler.removeCallbacks(speedSampler);
				loadingLayout.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	public void Loading_show()
	{
		if(loadingState == 0){
			loadingState = 1;
			if(loadingBar != null)
			{
				startSpeedSampling();				
				loadingLayout.setVisibility(View.VISIBLE);
			}
		}
	}
    
	public boolean canPause()
    {
        return pausable;
    }
 
	public boolean canSeekBackward()
    {
        return seekBackwardable;
    }
 
	public boolean canSeekForward()
    {
        return seekForwardable;
    }
 
	/**
	 * Reports the last percentage from onBufferingUpdate, which startPlayer and some onInfo cases
	 * reset to 0.
	 */
	public int getBufferPercentage()
    {
        if(mediaPlayer != null)
        {
            return bufferPercent;
        }
        return 0;
    }
 
	public int getCurrentPosition()
    {
        if(isInPlaybackState())
        {
        	int pos = mediaPlayer.getCurrentPosition();
            return pos;
        }
 
        return 0;
    }
 
	public int getDuration()
    {
        if(isInPlaybackState())
        {
            return mediaPlayer.getDuration();
        }
 
        return 0;
    }
 
    public int getVideoHeight()
    {
        return videoHeight;
    }
 
    public int getVideoWidth()
    {
        return videoWidth;
    }
 
	public boolean isPlaying()
    {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }
 
    @Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
    {
		// Back, volume, menu and call keys always go to super, so they keep their normal handling.
		boolean isKeyCodeSupported = (keyCode != KeyEvent.KEYCODE_BACK)
				&& (keyCode != KeyEvent.KEYCODE_VOLUME_UP)
				&& (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)
				&& (keyCode != KeyEvent.KEYCODE_VOLUME_MUTE)
				&& (keyCode != KeyEvent.KEYCODE_MENU)
				&& (keyCode != KeyEvent.KEYCODE_CALL)
				&& (keyCode != KeyEvent.KEYCODE_ENDCALL);
       
        if((isInPlaybackState()) && (isKeyCodeSupported))
        {
            if((keyCode == KeyEvent.KEYCODE_HEADSETHOOK) || (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
            {
                if(mediaPlayer.isPlaying())
                {
                	pause();
                }
                else
                {
                	start();
                }
                return true;
            }
            else if(keyCode == KeyEvent.KEYCODE_MEDIA_PLAY)
            {
                if (!mediaPlayer.isPlaying())
                {
                	start();
                }
                return true;
            }
            else if((keyCode == KeyEvent.KEYCODE_MEDIA_STOP) || (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE))
            {
                if(mediaPlayer.isPlaying())
                {
                	pause();
                }
                return true;
            }else if(keyCode == KeyEvent.KEYCODE_PROG_YELLOW){
            	// Cycles 0, 1, 2 and back to 0; a scaleMode of 3 from setDefaultScale moves to 1,
            	// since (3+1)%3 = 1.
            	scaleMode = (scaleMode + 1) % 3;
            	selectScales(scaleMode);
            	if(scaleChangeListener != null){
            		scaleChangeListener.changeScale(scaleMode);
            	}
                return true;
            }
            
        }
 
        return super.onKeyDown(keyCode, event);
    }
 
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // getDefaultSize uses the video size only for an UNSPECIFIED spec and otherwise takes the
        // spec size, so the layout params set by selectScales mostly decide the result.
        int viewWidth=getDefaultSize(getVideoWidth(),widthMeasureSpec);
        int viewHeight=getDefaultSize(getVideoHeight(), heightMeasureSpec);
        setMeasuredDimension(viewWidth, viewHeight);
    }
    
    @Override
	public boolean onTrackballEvent(MotionEvent event)
    {
        return false;
    }
 
	/**
	 * Sets targetState to 4 even before preparation, so a prepare still in progress will not start
	 * playback in onPrepared.
	 */
	public void pause()
    {
        if(isInPlaybackState())
        {
        	if(mediaPlayer.isPlaying()){
        		mediaPlayer.pause();
        		playState = 4;
        	}
        }
        targetState = 4;
    }
 
    /**
     * Unlike getDefaultSize, AT_MOST takes the smaller value. For example, desired 1280 with
     * AT_MOST 1080 gives 1080, and with EXACTLY 720 gives 720.
     */
    public int resolveAdjustedSize(int desiredSize, int measureSpec)
    {
        int result=desiredSize;
        int specMode=View.MeasureSpec.getMode(measureSpec);
        int specSize=View.MeasureSpec.getSize(measureSpec);
        switch(specMode)
        {
            case View.MeasureSpec.UNSPECIFIED:
                result=desiredSize;
                break;
            case View.MeasureSpec.AT_MOST:
                result = Math.min(desiredSize, specSize);
                break;
            case View.MeasureSpec.EXACTLY:
                result = specSize;
                break;
        }
        return result;
    }
 
	public void seekTo(int msec)
    {
        // Seeks only once prepared; clearing seekPosition stops onPrepared from seeking a second
        // time.
        if(isInPlaybackState())
        {
        	mediaPlayer.seekTo(msec);
            seekPosition = 0;
        }
    }
 
	/**
	 * Records the request even before preparation, so onPrepared starts playback when it arrives.
	 */
	public void start()
    {
        if(isInPlaybackState())
        {
        	mediaPlayer.start();
            playState = 3;
        }
        targetState = 3;
    }
    
    /**
     * The MediaPlayer is created once and reused, and the listeners and display holder are
     * attached only at creation. A later call relies on the reset that playUrl does beforehand.
     */
    public void startPlayer(String path)
    {
        resetPlayback(false);
        try
        {
    		bufferPercent = 0;
            if(this.mediaPlayer == null)
            {
                this.mediaPlayer=new MediaPlayer();
                this.mediaPlayer.setOnPreparedListener(preparedListenerImpl);
                this.mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
                this.mediaPlayer.setOnSeekCompleteListener(seekListener);
                this.mediaPlayer.setOnInfoListener(internalInfoListener);
                this.mediaPlayer.setOnCompletionListener(completionListenerImpl);
                this.mediaPlayer.setOnErrorListener(errorHandler);
                this.mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
                this.mediaPlayer.setDisplay(surfaceHolder);
                this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                this.mediaPlayer.setScreenOnWhilePlaying(true);
            }
            this.mediaPlayer.setDataSource(this.context,Uri.parse(path));
            this.mediaPlayer.prepareAsync();
            handler.postDelayed(prepareTimeout,playOutTime * 1000L);
            // Preparing until onPrepared; the target makes it start then.
            playState = 1;
            targetState = 3;
        }
        catch(Throwable localIOException)
        {
            // Any setup failure is reported with code 1, so errorHandler sets the error state and
            // calls the outside listener even with the overlay hidden.
            playState=-1;
            targetState=-1;
            
            errorHandler.onError(mediaPlayer, 1, 0);
        }
    }
    
	/**
	 * Releasing and nulling the player makes the next startPlayer build a new one with fresh
	 * listeners and the current holder. It also stops both stream players and cancels the sampler
	 * and the timeout.
	 */
	public void stopPlayback()
	{
		if (vjPlayer != null)
		{
			vjPlayer.stop();
			vjPlayer._release();
			vjPlayer = null;
		}
		if (sopPlayer != null)
			sopPlayer.stop();
		if (mediaPlayer != null) {
			if (isInPlaybackState()) mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		handler.removeCallbacks(speedSampler);
		handler.removeCallbacks(prepareTimeout);
	}

	/**
	 * Sets only the play state back to idle and cancels the timeout; the player and its data
	 * source stay.
	 */
	public void suspend()
	{
		resetPlayback(false);
	}
	
	MediaPlayer.OnInfoListener internalInfoListener = new MediaPlayer.OnInfoListener()
	{
		@Override
		public boolean onInfo(final MediaPlayer player, int arg, int arg2)
		{
			// With the overlay hidden, only buffering start, buffering end and 4137 are handled;
			// others return false without reaching the outside listener. A handled event first
			// shows the overlay, so a buffering end at that point shows it and at once hides it
			// again.
			if(loadingState == 0 && (arg != MediaPlayer.MEDIA_INFO_BUFFERING_START && arg != MediaPlayer.MEDIA_INFO_BUFFERING_END && arg != 4137)) return false;
			if(loadingState == 0) Loading_show();
			switch (arg) {
			// Reached only while loading. It moves any state other than -1, 0 or 2 back to 2,
			// hides the overlay and clears the buffer percentage.
			case 0:
				if (VideoView.this.playState != -1
						&& VideoView.this.playState != 0
						&& VideoView.this.playState != 2) {
					VideoView.this.playState = 2;
					VideoView.this.Loading_hide();
					bufferPercent = 0;
				}
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				VideoView.this.Loading_show();
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				VideoView.this.Loading_hide();
				bufferPercent = 0;
				break;
			// network bandwidth info, reported in bits per second
			case 703:
				// Integer division: 250000 gives 2000, shown as 2000Kbps, while values below 125
				// give 0 and leave the text unchanged.
				int speed = arg2 / 125;

				if (speed > 0) {
					if(loadingText != null){
						loadingText.setText(speed + "Kbps");
					}
				}
				break;
			}
			// Returns true unless an outside listener is set, in which case that listener's answer
			// is returned.
			return VideoView.this.infoListener == null ? true : infoListener.onInfo(player, arg, arg2);
		}
	};

    public void setDefaultScale(int scales)
    {
    	this.scaleMode = scales;
    }
    
    public void selectScales(int scales)
    {
        // Needs the view attached to a window and a known video size; otherwise the layout is left
        // as it is.
        if (getWindowToken() != null)
        {
            Rect r = new Rect();
            getWindowVisibleDisplayFrame(r);
            double arW = r.right - r.left;
            double arH = r.bottom - r.top;
            if ((arH <= 0.0D) || (arW <= 0.0D) || (videoHeight <= 0.0D) 
                     || (videoWidth <= 0.0D)) {
                return;
            }
            // For example, a 1920×1080 frame gives 1.78. Mode 4:3 then takes the full height 1080
            // and width 4*1080/3 = 1440, and 16:9 takes 1080 by 1920.
            double arAll = arW / arH;
            ViewGroup.LayoutParams lays = getLayoutParams();
            switch (scales) {
            case A_4X3: 
                if (arAll >= 1.3333333333333333D) {
                    lays.height = ((int)arH);
                    lays.width = ((int)(4.0D * arH / 3.0D));
                } else {
                    lays.width = ((int)arW);
                    lays.height = ((int)(3.0D * arW / 4.0D));
                }
                break;
            case A_16X9: 
                if (arAll >= 1.7777777777777777D) {
                    lays.height = ((int)arH);
                    lays.width = ((int)(16.0D * arH / 9.0D));
                } else {
                    lays.width = ((int)arW);
                    lays.height = ((int)(9.0D * arW / 16.0D));
                }
                break;
            case A_AUTO: 
                // Videos narrower than 750 pixels fill the whole visible frame whatever their
                // shape; wider ones are fitted as in A_DEFAULT.
                if(videoWidth<750){
                    lays.width = r.width();
                    lays.height = r.height();
                }else{
                    if (arAll >= (double) videoWidth / videoHeight)
                    {
                       lays.height = ((int)arH);
                       lays.width = ((int)(videoWidth * arH / videoHeight));
                    }
                    else
                    {
                       lays.width = ((int)arW);
                       lays.height = ((int)(videoHeight * arW / videoWidth));
                    }
                }
                break;
            case A_DEFAULT: 
                // Fits the video's own aspect. A 1280×720 video in a 1920×1000 frame (1.92 ≥ 1.78)
                // gets height 1000 and width 1280*1000/720 = 1777.
                if (arAll >= (double) videoWidth / videoHeight)
                {
                   lays.height = ((int)arH);
                   lays.width = ((int)(videoWidth * arH / videoHeight));
                }
                else
                {
                   lays.width = ((int)arW);
                   lays.height = ((int)(videoHeight * arW / videoWidth));
                }
            	break;

            }
            
            setLayoutParams(lays);
        }
    }
    
    
    /**
     * Until this is called, Loading_show and Loading_hide change only loadingState and show
     * nothing.
     */
    public void setLoading(LinearLayout loading,ProgressBar loadingBar, TextView loadingInfo)
    {
    	this.loadingBar = loadingBar;
    	this.loadingText = loadingInfo;
    	this.loadingLayout = loading;
    }
    
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener){
    	this.completionListener = listener;
    }
    
    public void setOnInfoListener(MediaPlayer.OnInfoListener onInfoListener)
    {
		this.infoListener = onInfoListener;
    }
    
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener){
    	
    }
    
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener){
    	this.errorListener = listener;
    }
    
    PlayerStateListener playerStateListener;
    
    public void setOnPlayerStateListener(PlayerStateListener listener)
    {
    	this.playerStateListener = listener;
    }
    
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener){
    	this.preparedListener = listener;
    }
    
    public void setOnChangScaleListener(ScaleChangeListener listener)
    {
		this.scaleChangeListener = listener;
    }
    
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener){
    	this.seekCompleteListener = listener;
    }
    
    public void setPlayOutTime(int playOutTime)
    {
    	this.playOutTime = playOutTime;
    }
    
    public void setVideoPath(String path){
        setVideoPath(path, 0);
    }

    /**
     * The seek position is stored before playUrl so onPrepared can use it. requestLayout lets
     * onMeasure and selectScales pick up a new size.
     */
    public void setVideoPath(String path, int position){
        pendingPath = 1;
        pathFlag = 0;
        seekPosition = position;
        handler.removeCallbacks(pathStarter);
        handler.postDelayed(pathStarter, 100);
        
        VideoView.this.playUrl(path);
        
        requestLayout();
        invalidate();
    }
}
