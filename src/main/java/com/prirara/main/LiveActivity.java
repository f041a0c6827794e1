/*
 * Runs a full-screen live TV player: it builds a channel list from a SQLite table or from text
 * lists that Settings supplies, plays the chosen channel's source URL in a VideoView, and maps
 * remote keys and touch swipes to zapping, source switching, timeshift, seeking, volume and menu
 * actions. On startup onCreate wires the views and runs startupTask every 5 seconds. loading()
 * passes settings.init a Runnable that calls resumeChannels, which stops that schedule and loads
 * the channel data. Every playback request ends as an MSG_PLAY_URL message on mainHandler, and
 * most callers remove the pending one first, so the newest URL wins. onError walks the channel's
 * sources before moving on, and channels, channelIndex, syMode, videoMode and the timeshift and
 * seek fields form the shared state that these paths read and change.
 */
package com.prirara.main;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.hd.zhibo.R;
import com.prirara.widget.FrameLayout;
import com.prirara.widget.ImageView;
import com.prirara.widget.LinearLayout;
import com.prirara.widget.ListView;
import com.prirara.widget.ProgressBar;
import com.prirara.widget.TextView;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

public class LiveActivity extends Activity implements PlayerStateListener, MediaPlayer.OnCompletionListener,MediaPlayer.OnErrorListener,MediaPlayer.OnPreparedListener  {
    
	
	/**
	 * MainHandler.handleMessage switches on MSG_HIDE_DIGITS, MSG_PLAY_URL, MSG_PLAY_VID and
	 * MSG_PLAY_INDEX.
	 */
	private final int MSG_HIDE_DIGITS = 8;
	private final int MSG_PLAY_URL = 17;
	private final int MSG_SPARE_21 = 21;
	private final int MSG_PLAY_VID = 18;
	private final int MSG_PLAY_INDEX = 19;
	
	VideoView videoView;
	
	TextView epgText1;
	TextView epgText2;
	private TextView chNum;
	private TextView chName;
	private TextView chQxd;
	TextView tipNum;
	
	private TextView chTypeText;  
	
	/**
	 * Holds the launching intent's "vid" extra, or -1 without one; the first playCurrent call
	 * prefers it over the saved channelVid.
	 */
	private int introVid = -1;  
	/**
	 * Set by the first playCurrent call so that later calls ignore both the intent vid and the
	 * saved vid and play channelIndex.
	 */
	private boolean startChannelPicked;
	
	private ImageView startImage;
	
	private FrameLayout epgControl;
	 
	
	FrameLayout volumeLayout;
	private AudioManager audioManager;
	private int maxVolume=0;
	private ProgressBar volumeBar;
	private ImageView volumeImage;
	 
 
	 
	
	FrameLayout timeshiftLayout; 
	private ProgressBar timeshiftLoading;
	private TextView timeshiftTip;
	 
	
	private TextView playTitle;  
	
	ProgressBar tipControlBar;
	
	private ListView channelListView = null; 
	/**
	 * Quality or variant index passed to getSourceUrl; changeQuality keeps it in 1..3 for live
	 * items and uses it as an index into item.vod for video items.
	 */
	public  int defQxdID = 2;   
	/**
	 * Raw list of ChannelItem that each loader clears and refills; channelIndex and the list view
	 * rows index into it in the same order.
	 */
	ArrayList channels = new ArrayList();  
	String area = ""; 
	SQLiteDatabase database;
	/**
	 * Position of the playing channel in channels; the methods that call
	 * channels.get(channelIndex) need it to be inside the list.
	 */
	int channelIndex = 0;    
	/**
	 * Seconds passed to videoView.setPlayOutTime; a stored 0 becomes 15, and changeOutTime keeps
	 * it between 10 and 60 in steps of 5.
	 */
	private int outTime = 15;   
	/**
	 * 0 makes left/right run timeshift and 1 makes them change the volume; stored under
	 * "function_key".
	 */
	private int functionKey = 0;  
	private int appStart = 0;   
	/**
	 * Last valid list position, set by buildChannelList and used to wrap list selection from the
	 * top row to the bottom and back.
	 */
	private int lastChannelIndex = 0;
	/**
	 * Static handle to the running instance; onDestroy clears it only while it still points to
	 * that instance.
	 */
	public static LiveActivity ctx;  
	  
	/**
	 * Background jobs run here and hand their results back through mainHandler, because the views
	 * may only be touched on the main thread.
	 */
	final ExecutorService cachedExecutor = Executors.newCachedThreadPool();  
	/**
	 * Single thread that runs startupTask until resumeChannels or onDestroy shuts it down.
	 */
	final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);  
	int scheduleCount = 0;
	  
	  
	
	
	/**
	 * Collects typed channel digits; it is cleared before an append once it holds more than 4, so
	 * it never holds more than 5 digits.
	 */
	StringBuilder digitBuffer = new StringBuilder();
	boolean digitsActive = false;
	Settings settings = null;   
	 
	/**
	 * Runs on the scheduler thread and retries checkStartImage on each 5-second run until
	 * introDone is set.
	 */
	final Runnable startupTask = new Runnable() {
		@Override
		public void run() {
			scheduleCount++;
			checkStartImage();
		}
	};
	  
	
	/**
	 * Listener callback from the VideoView: it hands settings.init a Runnable that calls
	 * resumeChannels.
	 */
	@Override
	public void loading() {
		this.settings.init(new Runnable() {public void run() {
			resumeChannels();
		}});
	} 
 
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The keep-screen-on window flag is set before the content view is inflated, so the screen
		// stays on during playback.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.live_activity);
		
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("vid")) {
				this.introVid = extras.getInt("vid");
			}
		}
		
		ctx = this; 
		
		settings = Settings.get(this);
		// Fixed delay: the first run is immediate and each next run starts 5 seconds after the
		// previous one ends.
		scheduler.scheduleWithFixedDelay(startupTask, 0, 5, java.util.concurrent.TimeUnit.SECONDS);
		// The menu shares mainHandler with this activity.
		channelMenu = new ChannelMenu(this,mainHandler);
		tipNum = (TextView) findViewById(R.id.tip_flag);
		startImage = (ImageView)findViewById(R.id.start_ui);
		videoImage = (ImageView)findViewById(R.id.video_image);
		volumeImage = (ImageView)findViewById(R.id.volume_image);
		epgControl = (FrameLayout) findViewById(R.id.live_control_epg);
		volumeLayout = (FrameLayout) findViewById(R.id.live_volume);
		videoView = (VideoView) findViewById(R.id.live_videoViews); 
	    chQxd  = (TextView) findViewById(R.id.tip_control_qxd); 
	    chNum = (TextView) findViewById(R.id.tip_control_tipnum);
	    chName = (TextView) findViewById(R.id.tip_control_chname);
	    epgText1 = (TextView) findViewById(R.id.tip_control_epg1);
	    epgText2 = (TextView) findViewById(R.id.tip_control_epg2);
	    tipControlBar = (ProgressBar) findViewById(R.id.tip_control_bar);
	    chTypeText = (TextView)findViewById(R.id.live_chlist_typeText);
	    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	    maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		volumeBar = (ProgressBar) findViewById(R.id.volume_loading); 
		timeshiftTip = (TextView) findViewById(R.id.live_timeshift_tip);
		timeshiftLayout = (FrameLayout) findViewById(R.id.live_timeshift);
		channelListView = (ListView) findViewById(R.id.live_channel_list);
		channelListLayout = (LinearLayout)findViewById(R.id.live_channellist);
		timeshiftLoading = (ProgressBar) findViewById(R.id.live_timeshift_loading);
		playTitle = (TextView) findViewById(R.id.live_play_title);
		seekLayout = (FrameLayout) findViewById(R.id.live_video_seek);
		seekTip = (TextView) findViewById(R.id.live_video_seek_tip);
		seekProgress = (ProgressBar) findViewById(R.id.live_video_seek_loading);
		// Shows the cached start image, if one was saved earlier, behind the start screen.
		loadStartImageView();
		
		
		
		// Without the video view, the stored options, the listeners and the receiver registration
		// are all skipped.
		if (videoView != null) { 
			this.appStart = settings.getInt("appStart");
			this.outTime = settings.getInt("out_time");
			this.functionKey = settings.getInt("function_key");
			// An unset or zero out_time falls back to 15 seconds.
			if (this.outTime==0) this.outTime = 15; 
			// The bar's maximum equals the stream maximum, so showVolume can put the raw volume
			// level straight into its progress.
			volumeBar.setMax(maxVolume); 
			videoView.setLoading((LinearLayout)findViewById(R.id.live_network_liading),(ProgressBar)findViewById(R.id.play_loading),(TextView)findViewById(R.id.bar_tip));
			videoView.setOnPlayerStateListener(this); 
			videoView.setOnCompletionListener(this);
			videoView.setOnPreparedListener(this); 
			videoView.setOnErrorListener(this); 
			videoView.setPlayOutTime(outTime);
			// LiveReceiver gets this activity here, and onDestroy clears it again.
			LiveReceiver.setActivity(this);
            showVolume();
		} 
	}
	
	

    /**
     * Posts to the main looper, so it can be called from any thread; it opens the channel menu.
     */
    public void channel_error_Dialog() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				showChannelMenu();
			}
		});
	}
	 
 
	/**
	 * Reads only the first tvdata row where col equals value, and value goes into the SQL text
	 * unquoted, so callers pass numbers such as a vid or a channel number. findChannelIndex also
	 * moves channelIndex onto the match. When the channel is not in the loaded list, it switches
	 * to type key 1 and searches once more. With type 1, selectChannelType also posts a
	 * playCurrent.
	 */
	private void queryChannel(String col, String value) {
 
		if (this.database!=null && value!=null) {
			String sql = String.format("select * from tvdata where %s = %s",col,value);
			Cursor cr = this.database.rawQuery(sql, null);
			// Rows past the first are ignored, so a repeated num or vid plays the lowest one that
			// the query returns first.
			if (cr.getCount()>0) {
				if (cr.moveToNext()) {
					ChannelItem ch = readChannel(cr);
					if (this.findChannelIndex(ch.vid)) {
					  playChannel(ch);
					} else if (selectChannelType(1, 1)) {  
						 if (this.findChannelIndex(ch.vid)) {
							playChannel(ch);
						 }
					}
				}
			}
			cr.close();
		}
	}
	
	 
 
	
	
	/**
	 * Tears down in order: pending hide tasks, the database, playback, then the playing channel's
	 * vid is saved as channelVid for playCurrent on the next start. The process is killed only
	 * when both SopPlayer.close() and settings.exit() return true.
	 */
	private void exitApp() {
		removePendingCallbacks();
		if (this.database!=null) {
			this.database.close();
			this.database = null;
		}
		
		if (this.videoView!=null) {
			this.videoView.stopPlayback();
			this.videoView = null;
		}
		
		// The list is cleared and nulled only after the vid was stored, so a failed store leaves
		// channels as they were.
		if (channels!=null && channels.size()>0) {
			ChannelItem ch = (ChannelItem)channels.get(channelIndex);
			boolean ok = this.settings.putInt("channelVid", ch.vid);
			if (ok) {
				channels.clear();
				channels = null;
			}
		}
		
		if (SopPlayer.close()) {
			if (settings.exit()) {
				this.finish();
				android.os.Process.killProcess(android.os.Process.myPid());
		    }
		}
	}
	
	private long lastBackTime=0;
	/**
	 * Exits on a second call within 2000 ms; otherwise it shows a toast with the settings IP and
	 * web port and records the time. Example: calls at 0 ms and 1500 ms exit, while calls at 0 ms
	 * and 2500 ms show the toast twice.
	 */
	public void exitDialog(int type) {
		 long time = System.currentTimeMillis();
		 if (time-lastBackTime<=2000) {
			 exitApp();
		 } else {
			 Toast.makeText(this,"传源IP："+this.settings.getIP()+":"+this.settings.webPort()+"\r\n\r\n提示：再按一次退出 “超级直播”", Toast.LENGTH_SHORT).show();    
			 lastBackTime = time;
		 }
	}
	 
	private ChannelMenu channelMenu;
	 
	/**
	 * Opens the menu only when a video view exists and the list is not empty, and it always
	 * returns true, so key and touch handlers treat the event as handled.
	 */
	private boolean showChannelMenu() {
		if (videoView!=null && channels.size()>0) { 
			channelMenu.show(videoView);
		}
		return true;
	}
	 
	
	@Override
	public void onResume() {
	    super.onResume();
		com.b.a.b.onResume(this);
	  }

	@Override
	public void onPause() {
		super.onPause();
		com.b.a.b.onPause(this); 
	}

	/**
	 * Resets scheduleCount and shuts the scheduler down, so startupTask stops retrying
	 * checkStartImage, then loads the channel data.
	 */
	final boolean resumeChannels() {
		if (scheduler!=null) {
			this.scheduleCount = 0; 
			scheduler.shutdown();
			com.b.a.b.onResume(this);
			loadChannelData();
		}
		return true;
	}
 
	/**
	 * Coordinates from the last ACTION_DOWN and ACTION_UP, compared in onTouchEvent to tell swipes
	 * from taps.
	 */
	private float downX=0;
	private float upX=0;
	private float downY=0;
	private float upY=0;
	 
	/**
	 * Once true, checkStartImage returns at once.
	 */
	private boolean introDone = false; 
	/**
	 * Runs on the scheduler thread. It marks the work done when settings has no start-image
	 * bundle, when the cached start.jpg matches the given md5, or when the download of the URL
	 * succeeds and leaves a file. Any other outcome leaves introDone false, so the next 5-second
	 * run tries again.
	 */
	final void checkStartImage() {
		if (introDone) return;
		Bundle bd = settings.start_image();
		if (bd!=null && bd.containsKey("md5") && bd.containsKey("url")) { 
			File img = startImageFile();  
			if (img!=null) {
				String url = bd.getString("url");
				String md5 = bd.getString("md5");
				if (img.isFile() && settings.md5(img).equals(md5)) {
					introDone = true;
				} else if (!TextUtils.isEmpty(md5) && md5.length()==32 && !TextUtils.isEmpty(url) && url.startsWith("http://")) {
					 if (settings.downFile(url, img, false) && img.isFile()) {
						 introDone = true;
				     }
				} 
			}
		} else {
			introDone = true;
		} 
	}
	
	/**
	 * Same cache path for the downloaded start image and for loadStartImageView.
	 */
	private File startImageFile() {
		return new File(getCacheDir().getAbsolutePath(),"start.jpg");
	}
	
	/**
	 * After the first pick, playCurrent replays channelIndex, so an ended stream restarts the same
	 * channel.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		playCurrent();
	}
	
	 

    /**
     * Reloads the function_key option, then passes through cachedExecutor only to post back to the
     * main thread. There the current type is loaded, the list view is rebuilt and the current
     * channel is played.
     */
    private void loadChannelData() {  
      
		this.functionKey = this.settings.getInt("function_key");
		com.b.a.b.onEvent(this, "initLiveData");    
		cachedExecutor.execute(new Runnable() { public void run() {
			mainHandler.post(new Runnable() { public void run() {
				// Type 0 keeps selectChannelType from posting its own playCurrent, so playback
				// starts only once here; buildChannelList always returns true.
				if (selectChannelType(0, channelTypeIndex) && buildChannelList()) {
					playCurrent();
				}
			}});
		}});
    }
	 
	
	/**
	 * Filter passed to the Settings list getters; it stays empty here.
	 */
	String keyword = "";
	
 
	
	/**
	 * Moves the current channel's sySource to the next timeshift URL, wrapping at the end, and
	 * plays it through MSG_PLAY_URL. It returns null when the list is empty or the channel has
	 * fewer than two timeshift URLs. Example: with 3 tsurl entries, sySource 2 becomes 0.
	 */
	final ChannelItem nextTsSource() {
		if (channels.size()>0) {
			ChannelItem ch = (ChannelItem)channels.get(channelIndex);
			if (ch.tsurl.length>1) {
				if (ch.sySource <ch.tsurl.length-1 ) {
					ch.sySource ++;
				} else {
					ch.sySource = 0;
				}
				// getSyUrl resets syMode to 0, so it is set to 1 again for the next source.
				String url = getSyUrl();
				if (url != null) {
					syMode = 1;
					mainHandler.sendMessage(mainHandler.obtainMessage(MSG_PLAY_URL, url));
				}
				return ch;
			}
		}
		return null;	
	}
 
	/**
	 * The bitmap is recycled only after the view is hidden, and showVideoImage sets a new bitmap
	 * before it shows the view again.
	 */
	final void hideVideoImage() {
		if (videoImage!=null && videoImage.getVisibility()!=View.INVISIBLE) {
			videoImage.setVisibility(View.INVISIBLE);
			recycleImage(videoImage);
		}
	}
	 
	
	/**
	 * Reads the row's "vid" string that buildChannelList stored. A nonzero vid is played through a
	 * database lookup, while "0", used by every text-list channel, is played by list position. A
	 * negative position, as ListView reports when nothing is selected, is ignored.
	 */
	public void setPosPlayer(int position) {
		 if (position < 0) return;
		 String vid = (String)((HashMap)channelListView.getItemAtPosition(position)).get("vid");
		 if(!"0".equals(vid)) {
	 		 mainHandler.sendMessage(mainHandler.obtainMessage(MSG_PLAY_VID, vid));
	 	 }else {
	 		mainHandler.sendMessage(mainHandler.obtainMessage(MSG_PLAY_INDEX, position));
		 }
	}
	
	/**
	 * Bound to the main looper so executor and scheduler threads can hand UI work to it.
	 */
	final Handler mainHandler = new MainHandler(Looper.getMainLooper());
	
	private final class MainHandler extends Handler {

		MainHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
		   switch (msg.what) {
			 case MSG_HIDE_DIGITS: {
				// plays the channel whose number was typed on the remote
				digitsActive = false;
				String digits = digitBuffer.toString();
				// The buffer is emptied before parsing, so digits typed after the timeout start a
				// new number.
				digitBuffer.setLength(0);
				if (!TextUtils.isEmpty(digits)) {
					// At most 5 digits reach parseInt, so the value always fits in an int.
					playByNumber(Integer.parseInt(digits));
				}
				break;
			 }
			 case MSG_PLAY_URL: {
				 String url = (String)msg.obj;
				 if (videoView != null && !TextUtils.isEmpty(url)) {
					 videoView.setVideoPath(url.split("\\$")[0].trim());
				 }
				 break;
			 }
 
			 case MSG_PLAY_VID: {
				 String vid =  (String)msg.obj ;
				 queryChannel("vid",vid);
				 break;
			 }
			 case MSG_PLAY_INDEX: {
				 int position = (Integer)msg.obj;
				 // A position past the current list size, left over from an older list, is
				 // dropped.
				 if (position < channels.size()) {
					 channelIndex = position;
					 playChannel((ChannelItem)channels.get(position));
				 }
				 break;
			 }
		   }
		}
	}
	
	
	
 
	/**
	 * Looks up channelTypeList[index], a String[]{type id, label}, shows the label and loads that
	 * type. When type is above 0 and the load succeeds, it also posts a playCurrent. A missing key
	 * or an empty result falls back to key 1, and channelTypeIndex is reset to 1. It always
	 * returns true.
	 */
	private boolean selectChannelType(int type,int index) {
		if (channelTypeList.size() > 0) {
			String[] ctype = (String[])channelTypeList.get(index);
			if (ctype!=null && ctype.length==2) {
				chTypeText.setText(ctype[1]);
				if (loadChannels(Integer.valueOf(ctype[0]).intValue())) {
				  if (type>0) {
					  mainHandler.post(new Runnable () { public void run() { playCurrent();}}); 
				  }
				}
			}
		}
		// An empty list after the first attempt, including one caused by a missing key, triggers
		// this fallback.
		if (channels.size()==0) {
			channelTypeIndex = 1;
			String[] ctype = (String[])channelTypeList.get(channelTypeIndex);
			if (ctype!=null && ctype.length==2) {
				chTypeText.setText(ctype[1]);
				 if (loadChannels(Integer.valueOf(ctype[0]).intValue())) {
				  if (type>0) {
					  mainHandler.post(new Runnable () { public void run() { playCurrent();}});
				  }
				}
			}
		}
		return true;
	}
	
	/**
	 * Drops pending messages and stops both executors so no queued work touches views after
	 * destruction. The static links are cleared only when they still point here, so a newer
	 * instance keeps its registration.
	 */
	@Override
	protected void onDestroy() {
		mainHandler.removeCallbacksAndMessages(null);
		cachedExecutor.shutdown();
		scheduler.shutdown();
		if (ctx == this) {
			ctx = null;
			LiveReceiver.setActivity(null);
		}
		super.onDestroy(); 
	} 

	/**
	 * Accepts only URLs that contain "://". Type "video" builds a throwaway ChannelItem (vid 0,
	 * urls split on '#'), plays the whole string at once and switches to video mode. Any other
	 * type replaces a pending play with this URL after 200 ms.
	 */
	public void setVideoUrl(String type,String url) {
 
		if (this.mainHandler!=null && !TextUtils.isEmpty(url) && url.contains("://")) {
			this.syMode = 0;
			this.videoMode = 0;
			if ("video".equals(type)) {
				this.videoMode = 1;
			}
			
			if (this.videoMode==1) {
				 channelIndex = 0;
				 ChannelItem ch = new ChannelItem();
				 ch.vid = 0;
				 ch.num = 0;
				 ch.qxd = 2;
				 ch.isVideo = 1;
				 ch.name = "视频";
				 ch.url = url.split("#");
				 fetchChannelUrl(ch,url);
				 this.playTitle.setText("客户端推送(菜单键切换码流)");
			} else {
				mainHandler.removeMessages(MSG_PLAY_URL);
				mainHandler.sendMessageDelayed(mainHandler.obtainMessage(MSG_PLAY_URL, url),200);
			}
		}
	}
	 
	/**
	 * 1 makes left/right keys and horizontal swipes seek inside the stream instead of running
	 * timeshift, changing volume or zapping; playChannel copies it from ch.isVideo.
	 */
	private int videoMode=0;
	
	/**
	 * Highest key used in channelTypeList; showUserList adds the user list at the next key.
	 */
	int channelTypeCount = 1;
	/**
	 * Integer keys from 1 upward map to String[]{type id, label}; switchChannelType cycles
	 * channelTypeIndex over 1..size.
	 */
	public Map channelTypeList = new HashMap();
	int channelTypeIndex = 1; 
	
	 
	 
	/**
	 * A vertical move over 200 px does nothing. A horizontal move over 50 px switches the list
	 * type while the list is shown, and otherwise seeks in video mode or zaps. A tap with x below
	 * 500 and y below 700 opens the list. Any other tap hides a shown list, or opens the menu
	 * inside the 1300..1700 by 500..900 box. Example: down at (800,400) and up at (700,420) is a
	 * left move of 100 px and calls prevChannel.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) { 
		 if (channelListLayout!=null) {
		   if(event.getAction() == MotionEvent.ACTION_DOWN) {
			  downX = event.getX();
			  downY = event.getY();
		   }
		   if(event.getAction() == MotionEvent.ACTION_UP) { 
			  upX = event.getX();
			  upY = event.getY();
			  if (downY-upY>200 || upY-downY>200) {
				  
				 
			  } else if(downX-upX > 50) {
				  if (channelListLayout.getVisibility() != View.INVISIBLE) { 
					     return switchChannelType(0);
				  }
				  if (this.videoMode==1) {
					  return seekVideo(0);
				  } else {
					 return prevChannel();
				  }
		      } else if(upX - downX >50) {	  
		    	  if (channelListLayout.getVisibility() != View.INVISIBLE) {
		    		   return switchChannelType(1); 
		    	  }
		    	  if (this.videoMode==1) {
		    		  return seekVideo(1);
		    	  } else {
		    		  return nextChannel();
		    	  } 
		      } else {   
		    	  if (upX<500 && upY<700) {
		    		   return showChannelList(true); 
		    	  } else {
			    	  if (channelListLayout.getVisibility() != View.INVISIBLE) {
			    		  channelListLayout.setVisibility(View.INVISIBLE);
			    	  } else {
			    		  if (upX>1300 && upX <1700 && upY>500 && upY<900) {
			    			  return showChannelMenu();
			    		  }
			    	  }
		    	  }
			  } 
		   } 
		 } 
		// Events not returned above, including every move and every event while channelListLayout
		// is null, go to the default handler.
		return super.onTouchEvent(event);
	}
	 
	
	/**
	 * Wraps from the last channel to the first; example: with 5 channels, index 4 becomes 0.
	 */
	private boolean nextChannel() {
		if (channels.size()>0) { 
			if (channelIndex < channels.size()-1) {
				channelIndex ++;
			} else {
				channelIndex = 0;
			}
			ChannelItem ch = (ChannelItem)channels.get(channelIndex); 
			playChannel(ch); 
		}
		return true;
	} 
	
	/**
	 * Wraps from the first channel to the last; example: with 5 channels, index 0 becomes 4.
	 */
	private boolean prevChannel() {
		if (channels.size()>0) { 
			if (channelIndex > 0) {
				channelIndex --;
			} else {
				channelIndex = channels.size()-1;
			}
			ChannelItem ch = (ChannelItem)channels.get(channelIndex); 
			playChannel(ch); 
		}
		return true;
	}
	 
	  
	
	/**
	 * Counts full passes in which every live source of the channel failed; playChannel resets it,
	 * and onError zaps once it exceeds 1.
	 */
	private int sourceFailCount = 0;
	/**
	 * Starts from the index that settings.getsourceID gives for the channel's vid rather than the
	 * in-memory one, steps forward with wraparound, and plays that source. It returns null for an
	 * empty list or a channel with a single URL.
	 */
	final ChannelItem nextSource() {
		if (channels.size()>0) { 
			ChannelItem ch = (ChannelItem)channels.get(channelIndex);
			if (ch!=null) {
				ch.lastSource = settings.getsourceID(0,ch.vid);
				if (ch.url.length>1) {
					if (ch.lastSource <ch.url.length-1 ) {
						ch.lastSource ++;
					} else {
						ch.lastSource = 0;
					}
					switchSource(ch); 
					return ch;
				}
			}
		}
		return null;
	}
	
	/**
	 * Steps back with wraparound from the index settings gives. It also proceeds with a single URL
	 * when that index is above 0, which moves it back toward 0.
	 */
	private ChannelItem prevSource() {
		if (channels.size()>0) { 
			ChannelItem ch = (ChannelItem)channels.get(channelIndex);
			if (ch!=null) { 
				ch.lastSource = settings.getsourceID(0,ch.vid);
				if (ch.url.length>1 || ch.lastSource>0) { 
					if (ch.lastSource >0) {
						ch.lastSource --;
					} else {
						ch.lastSource = ch.url.length-1;
					}
					switchSource(ch);
					return ch;
				}
			}
		}
		return null;
	}
	
	/**
	 * Cancels any pending play and passes the new index to settings.chUpdate before playing. Video
	 * items start at once through the executor, while live items wait 200 ms so quick repeated
	 * presses collapse into one play.
	 */
	private void switchSource(ChannelItem ch) {
		mainHandler.removeMessages(MSG_PLAY_URL);
		int delay = 200;
		settings.chUpdate(0,ch.vid, ch.lastSource);
		if (ch.isVideo==1) {
			fetchChannelUrl(ch,ch.getSourceUrl(ch.lastSource, defQxdID));
		} else {
			mainHandler.sendMessageDelayed(mainHandler.obtainMessage(MSG_PLAY_URL, ch.getSourceUrl(ch.lastSource, defQxdID)),delay);
		}
	} 
	
	/**
	 * Always cancels the pending hide. Passing false schedules the list to hide after 10 s, and
	 * true leaves it open until the user closes it.
	 */
	private void scheduleChannelListHide(boolean limited) {
		this.mainHandler.removeCallbacks(hideChannelListTask);
		if (!limited) this.mainHandler.postDelayed(hideChannelListTask,10000);
	}
	 
	/**
	 * A tap passes true, so the list stays open; the Enter key passes false, so it hides after 10
	 * s. The playing channel's row is selected first.
	 */
	private boolean showChannelList(boolean toggle) {
		if (channels.size()>0) {
			scheduleChannelListHide(toggle);
		    selectChannel(channelIndex);
			channelListLayout.setVisibility(View.VISIBLE); 
		}
		return true;
	}
	 
	LinearLayout channelListLayout;
	
	 
	private void selectChannel(int idx) {
	     if (this.channels.size()>0) { 
	    	 if (idx < this.channels.size()) { 
	    		 channelListView.setSelection(idx); 
	    	 }
	     }
	}	    
	     
	 
	/**
	 * Hides the start image, then chooses what to play. The first call prefers introVid over the
	 * saved channelVid; later calls play channelIndex. Example: on the first call with no intent
	 * vid and a saved vid of 12, it runs queryChannel("vid","12").
	 */
	final void playCurrent() {
		if (channels.size()>0) { 
			
			if (startImage.getVisibility()!=View.INVISIBLE) {
				startImage.setVisibility(View.INVISIBLE);
			}
		    
			int cchannel = settings.getInt("channelVid"); 
			if (this.introVid>0) { 
				cchannel = this.introVid;
			}
			// Either one only picks the channel the screen starts on; later calls (a list switch,
			// an ended stream) play the current list index.
			if (startChannelPicked) cchannel = 0;
			startChannelPicked = true;
			// A vid below 1 means there is no saved pick; channelIndex is clamped to 0 when it
			// lies past the end or is negative.
			if (cchannel<1) { 
				if (channelIndex >= channels.size()) channelIndex = 0;
				ChannelItem ch = (ChannelItem)channels.get(channelIndex>-1 ? channelIndex : 0); 
			    playChannel(ch);  
			} else {
				this.queryChannel("vid",cchannel+"");  
			}
			   
		}
	} 
	  
	
	/**
	 * Cancels the timer first, so a pending hide cannot fire after the bar is shown again; it
	 * returns true for key handlers.
	 */
	final boolean hideControls() {
		mainHandler.removeCallbacks(hideControlsTask);
		if (epgControl.getVisibility()!=View.INVISIBLE) epgControl.setVisibility(View.INVISIBLE); 
		return true;
	} 
	
	/**
	 * Each call restarts the 3-second hide timer.
	 */
	private boolean showControls() { 
		this.mainHandler.removeCallbacks(hideControlsTask);
		this.mainHandler.postDelayed(hideControlsTask,3000);
		
		if(epgControl.getVisibility() != View.VISIBLE) {
		    epgControl.setVisibility(View.VISIBLE); 
		}
		return true;
	}

	

	/**
	 * playChannel calls showControls and then this method, and both use hideControlsTask, so this
	 * 8-second timer replaces the 3-second one. Quality 2 is drawn in green and other values in a
	 * pale colour.
	 */
	private void updateInfoBar(ChannelItem item) {
		mainHandler.removeCallbacks(hideControlsTask);
		mainHandler.postDelayed(hideControlsTask,8000);
	    chName.setText(item.name);   
	    chNum.setText(item.num+""); 
	    chQxd.setText(item.getQxd());
	   
	    if (item.qxd == 2) {
	    	chQxd.setTextColor(0xff66cd00);
		} else {
			chQxd.setTextColor(0xffdcfafe);
		}
	    // The EPG progress bar is shown only for items with ishw not equal to 1 and isVideo equal
	    // to 0.
	    loadEpg((item.ishw!=1 && item.isVideo==0),item.vid,item.epgid); 
	}
 
	/**
	 * Parses CRLF-separated "name,epgid,url1#url2" lines and skips lines with another field count,
	 * numbering entries 8500 plus the line index, so skipped lines still use up a number. Its URLs
	 * also serve as timeshift URLs. It returns true whenever the text contains "://", even when no
	 * line parsed and the list is left empty.
	 */
	private boolean loadHdList(){
		String myList = settings.hdList(keyword);
		if(!TextUtils.isEmpty(myList) && myList.contains("://")){
			channels.clear();
			String[] arrays =myList.split("\r\n");
			for (int i = 0; i < arrays.length; i++) {
				if(arrays[i] != null){
					String[] value = arrays[i].split("\\,");
					if(value != null && value.length == 3){
						ChannelItem ch = new ChannelItem();
						ch.vid = 0;
						ch.num = 8500+i;
						ch.ishw = 2;
						ch.name = value[0];
						ch.epgid = value[1];
						ch.url = value[2].split("#");
						ch.tsurl = ch.url;
						ch.isSy = true;
						channels.add(ch);
					}
				}

			}
			return true;
		}
		
		return false;
	}
	
	/**
	 * Parses "name,url1#url2" lines numbered 8000 plus the line index; ishw 1 keeps the EPG bar
	 * hidden for them.
	 */
	private boolean loadHwList(){
		String myList = settings.hwList(keyword);
		if(!TextUtils.isEmpty(myList) && myList.contains("://")){
			channels.clear();
			String[] arrays =myList.split("\r\n");
			for (int i = 0; i < arrays.length; i++) {
				if(arrays[i] != null){
					String[] value = arrays[i].split("\\,");
					if(value != null && value.length == 2){
						ChannelItem ch = new ChannelItem();
						ch.vid = 0;
						ch.num = 8000+i;
						ch.ishw = 1;
						ch.name = value[0];
						ch.url = value[1].split("#");
						channels.add(ch);
					}
				}

			}
			return true;
		}
		
		return false;
	}
	
	/**
	 * Parses "name,urls" lines as video items numbered 9000 plus the line index, so playChannel
	 * switches to seek mode for them.
	 */
	private boolean loadVideoList(){
		String myList = settings.videoList(keyword);
		if(!TextUtils.isEmpty(myList) && myList.contains("://")){
			channels.clear();
			String[] arrays =myList.split("\r\n");
			for (int i = 0; i < arrays.length; i++) {
				if(arrays[i] != null){
					String[] value = arrays[i].split("\\,");
					if(value != null && value.length == 2){
						ChannelItem ch = new ChannelItem();
						ch.vid = 0;
						ch.num = 9000+i;
						ch.isVideo = 1;
						ch.name = value[0];
						ch.url = value[1].split("#");
						channels.add(ch);
					}
				}
			}
			return true;
		}
		
		return false;
	}
	
	/**
	 * Uses settings.gwList with the same "name,urls" format, numbered 8300 plus the line index and
	 * with ishw 1.
	 */
	private boolean loadUrlList(){
		 String myList = settings.gwList(keyword);
		 if(!TextUtils.isEmpty(myList) && myList.contains("://")){	
			 
		 	channels.clear();
			String[] arrays =myList.split("\r\n");
			for (int i = 0; i < arrays.length; i++) {
				if(arrays[i] != null){
					String[] value = arrays[i].split("\\,");
					if(value != null && value.length == 2){
						ChannelItem ch = new ChannelItem();
						ch.vid = 0;
						ch.num = 8300+i;
						ch.ishw = 1;
						ch.name = value[0];
						ch.url = value[1].split("#");
						channels.add(ch);
					}
				}

			}
			return true;
		} 
		return false;
	}
	
	/**
	 * Finds the first channel with this vid and moves channelIndex onto it as a side effect. A vid
	 * of 0 or less never matches, so text-list entries cannot be found this way.
	 */
	private boolean findChannelIndex(int chid) {
		boolean find = false;
		if (channels!=null && chid>0) { 
			for (int i=0;i<channels.size();i++) {
				ChannelItem ch = (ChannelItem)channels.get(i);
				if (chid == ch.vid) { 
					find = true;
					channelIndex = i;
					return find;
				}
			} 
		}
		return find;
	}
	
	/**
	 * Reads settings.myList(area) as "a,b" lines where the URL may be either field. A line in
	 * which neither field contains "://" is still added without a name or URL set here. Entries
	 * are numbered 7000 plus the line index and get qxd 1. It returns true only for a non-empty
	 * list, and false when an exception is thrown.
	 */
	private boolean loadUserList(){
		 
		boolean ok = true; 
		String myList = settings.myList(area);
		if(TextUtils.isEmpty(myList)) {
			return false;
		}
		try {
		
			channels.clear();
			String[] arrays =myList.split("\r\n");
			
			for (int i = 0; i < arrays.length; i++) {
				if(arrays[i] != null){
					String[] value = arrays[i].split("\\,");
					if(value != null && value.length == 2 && value[0]!=null && value[1]!=null){
						ChannelItem ch = new ChannelItem();
						ch.vid = 0;
						ch.qxd = 1;
						ch.num = 7000+i;
						if (value[1].contains("://")) {
							ch.name = value[0];
							ch.url = value[1].split("#");
						} else if ( value[0].contains("://") ) {
							ch.name = value[1];
							ch.url = value[0].split("#");
						}
						channels.add(ch);
					}
				} 

			}
			return channels.size()>0 ? true : false;
		} catch (Throwable ex) {
			ex.printStackTrace();
			ok = false;
		}
		
		
		return ok;
	}
	
	// negative type ids select the external lists, 0 the area list and positive ids a category
	private boolean loadChannels(int type) {
		// -2 hw list, -3 video list, -4 user list, -5 hd list and -6 gw list. Any other id queries
		// tvdata, and -1, or 0 with an empty area, gets no WHERE clause and returns all rows.
		boolean ok;
		if (type == -2) {
			ok = loadHwList();
		} else if (type == -3) {
			ok = loadVideoList();
		} else if (type == -4) {
			ok = loadUserList();
		} else if (type == -5) {
			ok = loadHdList();
		} else if (type == -6) {
			ok = loadUrlList();
		} else {
			if (this.database!=null) { 
				String where = "";
				String[] args = null;
				if (type==0 && !TextUtils.isEmpty(area)){
					where = " WHERE area = ?";
					args = new String[]{area};
				} else if (type > 0) {
					where = " WHERE itemid like '%<"+type+">%'";
				}
				
				// Example: type 5 filters with itemid like '%<5>%', which matches "<5>" but not
				// "<15>". Ordering by num keeps list positions in channel-number order.
				Cursor cur =this.database.rawQuery("select * from tvdata"+where+" order by num asc", args);
				 
				if (cur!=null) {
					channels.clear();  
					while(cur.moveToNext()) {
						ChannelItem ch = readChannel(cur);
						channels.add(ch); 
					}
					cur.close();  
					// Returns true even when no rows matched; the empty-list fallback in
					// selectChannelType handles that case.
					return true;
				}  
			}  
			ok = false;
		}
	 
		return ok;
	}
	
	/**
	 * Each call that finds a user list adds another -4 entry at key channelTypeCount+1.
	 */
	public void showUserList(){
		if(hasUserList()){
			channelTypeCount++;
			channelTypeList.put(channelTypeCount,new String[]{"-4","自定义"} );
		}
	}
	
	/**
	 * The title column becomes name. tsurl and url are split on '#' only when they contain "://",
	 * and otherwise keep ChannelItem's defaults; a present tsurl also sets isSy, which enables
	 * timeshift.
	 */
	private ChannelItem readChannel(Cursor cr) {
		ChannelItem ch = new ChannelItem();
		ch.num = cr.getInt(cr.getColumnIndex("num"));
		ch.vid = cr.getInt(cr.getColumnIndex("vid"));
		ch.qxd = cr.getInt(cr.getColumnIndex("qxd"));
		ch.isurl = cr.getInt(cr.getColumnIndex("isurl"));
		ch.itemid = cr.getString(cr.getColumnIndex("itemid"));
		ch.area = cr.getString(cr.getColumnIndex("area"));
		ch.name = cr.getString(cr.getColumnIndex("title"));
		ch.epgid = cr.getString(cr.getColumnIndex("epgid"));
		String tsurl = cr.getString(cr.getColumnIndex("tsurl"));
		String url = cr.getString(cr.getColumnIndex("url"));
		
		if (!TextUtils.isEmpty(tsurl) && tsurl.contains("://")) {
			ch.isSy = true;
			ch.tsurl = tsurl.split("#");
		} 
		
		if (!TextUtils.isEmpty(url) && url.contains("://")) {
			ch.url = url.split("#");
		} 
		
		return ch;
	}
	
	
	
	final void applyScale() { 
		if (videoView!=null) {
		   videoView.selectScales(scaleIndex);
		}
	}

	 
	/**
	 * Counts list up/down presses since the last scrollToPosition. The first press after a reset
	 * goes only to the ListView, and later presses also set the selection directly.
	 */
	private int listScrollCount = 0;
	private boolean scrollToPosition(int pos) {
		 
		 if (channelListView!=null) {
			 listScrollCount = 0;
			 channelListView.setSelection(pos); 
		 } 
		 return true;
	}
	
	
	/**
	 * True when the user list for the area contains "://"; any exception is logged and gives
	 * false.
	 */
	private boolean hasUserList() {
		boolean ok = false; 	
		try {
			String myList = settings.myList(area);
			if (!TextUtils.isEmpty(myList) && myList.contains("://")) {
				ok = true; 
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}		
		return ok;
	} 
	
	/**
	 * Stops after the first row, so it returns true when the area has at least one tvdata row.
	 */
	final boolean hasAreaChannels() {
		boolean ok = false;
		String sql = "select * from tvdata WHERE area = ? order by num asc";
		Cursor cur = this.database.rawQuery(sql, new String[]{area});
		if (cur!=null) {
			int i = 0;
			while(cur.moveToNext() && i<=0) {i++;}; 
			cur.close();
			if (i>0) ok = true;
		} 
		return ok;
	}
	  
	 
	/**
	 * Seconds since the last timeshift press. Each press resets it and reposts timeshiftTask at 1
	 * s, and the ticks at 1, 2 and 3 s count up to 3, so playback starts about 4 s after the last
	 * press.
	 */
	int timeshiftTick = 0;
	Runnable timeshiftTask = new Runnable() {
		@Override
		public void run() {
			if (timeshiftTick < 3) {
				timeshiftTick++;
				mainHandler.postDelayed(this,1000); 
			} else {
				String url = getSyUrl();
				if (url != null) {
					// syMode 1 makes onError step through timeshift sources instead of live ones.
					syMode = 1;
					mainHandler.removeMessages(MSG_PLAY_URL);
					mainHandler.sendMessage(mainHandler.obtainMessage(MSG_PLAY_URL, url));
				}
				mainHandler.removeCallbacks(hideTimeshiftTask);
				// The timeshift bar hides 3 s after the timeshift URL is sent.
				mainHandler.postDelayed(hideTimeshiftTask,3000);
			}
		}
	};
	
	private Runnable hideTipNumTask = new Runnable() {
		@Override
		public void run() {
			tipNum.setVisibility(View.INVISIBLE);
		}
	};
	
	private Runnable hideChannelListTask = new Runnable() {
		@Override
		public void run() {
			channelListLayout.setVisibility(View.INVISIBLE); 
		}
	};
	private Runnable hideControlsTask = new Runnable() {
		@Override
		public void run() {
			hideControls(); 
		}
	};
	
	/**
	 * Also stops the periodic refresh and resets seekPosition to -1, so the next seek starts from
	 * the player's own position.
	 */
	Runnable seekHideTask = new Runnable() {
		@Override
		public void run() {
			   mainHandler.removeCallbacks(seekForwardTask);
			   seekLayout.setVisibility(View.INVISIBLE);
			   seekPosition = -1;
		}
	};
	
	Runnable hideTimeshiftTask = new Runnable() {
		@Override
		public void run() {
			timeshiftLayout.setVisibility(View.INVISIBLE);
		}
	};
	 
	private Runnable hideVolumeTask = new Runnable() {
		@Override
		public void run() {
			volumeLayout.setVisibility(View.INVISIBLE); 
		}
	};
	 
	/**
	 * -1 means timeshift has not started for this channel; timeshiftBase holds the target time in
	 * epoch seconds and moves in step with timeshiftPos, and playChannel resets both.
	 */
	long timeshiftPos = -1;
	private long timeshiftBase = -1;
	private void loadStartImageView() {
		File img = startImageFile();
		if (img!=null && img.isFile() && this.startImage!=null) {
			 this.startImage.setImageBitmap(BitmapFactory.decodeFile(img.getAbsolutePath()));
		}
	}
	
	private void recycleImage(ImageView img) {
		if (img!=null) {
			Drawable drawable = img.getDrawable();
			if (drawable!=null && drawable instanceof BitmapDrawable) {
			    Bitmap bm = ((BitmapDrawable)drawable).getBitmap();
			    if (bm!=null && !bm.isRecycled()) {
			    	bm.recycle();
			    }
			}
		}
	}
	
	/**
	 * Works only for URLs that start with "http". Images are cached as md5(url).jpg in the cache
	 * dir: a cached file is shown at once, and otherwise it is downloaded on the executor and
	 * shown from the main thread.
	 */
	private void loadStartImage(final String img) {
	    try {
	    	  if (!TextUtils.isEmpty(img) && img.startsWith("http")) {
	    		  final File f = new File(ctx.getCacheDir(), settings.md5(img)+".jpg");
	    		  if (f.isFile()) {
	    			  showVideoImage(f.getAbsolutePath(), -1, -1);
	    		  } else {	  
	    			  cachedExecutor.execute(new Runnable() { public void run() {
	    				  if (settings.downFile(img, f, false) && f.isFile()) {
	    					  mainHandler.post(new Runnable() { public void run() {
	    						  showVideoImage(f.getAbsolutePath(), -1, -1);
	    					  }});
	    				  }
	    			  }});
	    		  }
	    	  } 
	    } catch (Throwable ex) {
	    	ex.printStackTrace();
	    }
	}

	/**
	 * Passing -1 for w and h sets the layout size to MATCH_PARENT.
	 */
	private void showVideoImage(final String path,final int w,final int h) { 
		if (this.videoImage!=null) { 
			Bitmap bm = BitmapFactory.decodeFile(path);  
		    this.videoImage.setImageBitmap(bm);
		    ViewGroup.LayoutParams lp = this.videoImage.getLayoutParams();
			lp.width = w;
			lp.height = h;
		    this.videoImage.setLayoutParams(lp);
			if( this.videoImage.getVisibility()!=View.VISIBLE) {
	    		this.videoImage.setVisibility(View.VISIBLE);
	    	}
		} 
	}
	
	
	
	/**
	 * Resets syMode to 0, takes the current channel's timeshift URL at sySource, drops any
	 * "$label" part, and asks settings.syUrl for a URL at timeshiftBase converted to milliseconds.
	 */
	final String getSyUrl() {
		this.syMode = 0;
		ChannelItem ch = (ChannelItem)channels.get(channelIndex);
		String url = ch.getTsUrl(ch.sySource);
		if (url!=null) {
			String[] value = url.split("\\$");
			if (value!=null && value.length>0)  { 
				return settings.syUrl(value[0], timeshiftBase*1000);
			}
		}
		return null;
	}
	
	
	
	/**
	 * Restarts the playback countdown and moves the target time by offset seconds. A target later
	 * than now is clamped to 15 s before now, and the bar position is pulled back 15 as well.
	 * Example: base now-3 plus 5 would be now+2, so base becomes now-15 and pos drops by 15.
	 */
	private void updateTimeshift(int offset,long pos) {
		timeshiftTick = 0;        
		this.timeshiftBase += offset;
		long now = settings.currentTimeMillis()/1000; 
		if (this.timeshiftBase>now) { 
			pos -= 15;
			timeshiftBase = now-15;
		}
		timeshiftLoading.setProgress((int)pos); 
		timeshiftTip.setText(String.format("%s", settings.getDate(10, timeshiftBase*1000)));               
	}
	
	
	/**
	 * 0 while a live source plays and 1 while a timeshift source plays; onError chooses its
	 * recovery path from it.
	 */
	int syMode = 0;
	/**
	 * Resets the per-channel playback state, shows the info bar and a 3-second number overlay, and
	 * cancels pending plays and timeshift work. Live sources start after 350 ms, so fast zapping
	 * plays only the last channel, while video items start at once. The play event is logged on
	 * the executor.
	 */
	private void playChannel(final ChannelItem ch) { 
		 
		if (ch!=null) {
			 
			this.showControls();
			this.updateInfoBar(ch);
			this.syMode = 0;
			this.sourceFailCount = 0;
			this.timeshiftPos = -1;  
			this.videoMode = ch.isVideo;
			this.timeshiftBase = -1;
			this.timeshiftEnabled = ch.isSy;
			this.playTitle.setText(ch.name);
			tipNum.setText(ch.num+"");
			if (tipNum.getVisibility()!=View.VISIBLE) {
				tipNum.setVisibility(View.VISIBLE);
			}
			
			this.mainHandler.removeCallbacks(this.hideTipNumTask);
			this.mainHandler.postDelayed(this.hideTipNumTask,3000);
			mainHandler.removeMessages(MSG_PLAY_URL);
			mainHandler.removeCallbacks(this.timeshiftTask);
			mainHandler.removeCallbacks(this.hideTimeshiftTask);
			timeshiftLayout.setVisibility(View.INVISIBLE);  
			int delay = 350;
			int sourceID = settings.getsourceID(0,ch.vid);
			// A stored source index past the channel's URLs falls back to 0; example: a stored 3
			// with 2 URLs plays source 0.
			if(ch.url.length-1 < sourceID){
				sourceID = 0;
			}
			if (ch.isVideo==1) {
				fetchChannelUrl(ch,ch.getSourceUrl(sourceID, defQxdID));
			} else {
				mainHandler.sendMessageDelayed(mainHandler.obtainMessage(MSG_PLAY_URL, ch.getSourceUrl(sourceID, defQxdID)),delay);
			} 
			
			cachedExecutor.execute(new Runnable() {public void run() {
				logPlayEvent(ch);
			}});
		}
	}
	 
 
	/**
	 * Sends the URL from an executor thread with no delay; mainHandler still runs the play on the
	 * main thread.
	 */
	private void fetchChannelUrl(final ChannelItem ch,final String surl) {
		cachedExecutor.execute(new Runnable() { public void run() {
			mainHandler.sendMessage(mainHandler.obtainMessage(MSG_PLAY_URL, surl));
		}});
	}
	
	/**
	 * Clears both EPG lines and sets the EPG bar's visibility on the main thread.
	 */
	private void loadEpg(final boolean showEpg, final int vid, final String epgid) {
		cachedExecutor.execute(new Runnable() { public void run() {
			mainHandler.post(new Runnable() { public void run() {
				epgText1.setText("");
				epgText2.setText("");
				tipControlBar.setVisibility(showEpg ? View.VISIBLE : View.INVISIBLE);
			}});
		}});
	}
	
	private void logPlayEvent(ChannelItem ch) {
		HashMap map = new HashMap();
		map.put("name", ch.name);
		map.put("vid", ch.vid+"");
		map.put("date", settings.getDate(13));
		com.b.a.b.onEvent(this, "liveplay", map);
	}
	
	// the data is URL-encoded base64 JSON whose first "banFragment" entry may carry a picture
	private void parseBanner(String data) {
		// URL-decodes as UTF-8 and then base64-decodes through settings. A missing or non-array
		// banFragment throws a NullPointerException, which the catch logs together with any decode
		// error.
		try {
			String json = settings.base64_decode(URLDecoder.decode(data, "UTF-8"));
			if (!TextUtils.isEmpty(json)) {
				JSONObject object = new JSONObject(json.trim());
				if (object != null && object.has("banFragment")) {
					JSONObject banner = object.optJSONArray("banFragment").optJSONObject(0);
					if (banner != null && banner.has("pic")) {
						loadStartImage(banner.optString("pic"));
					}
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Pads numbers to 4 digits for display (7 becomes "0007", 42 becomes "0042", 8500 stays as is)
	 * and stores vid as text for setPosPlayer. lastChannelIndex is -1 for an empty list. The
	 * adapter and listeners are replaced on every call.
	 */
	final boolean buildChannelList() {
		lastChannelIndex = channels.size() - 1;
		ArrayList list = new ArrayList();
		for (int i = 0; i < channels.size(); i++) {
			ChannelItem ch = (ChannelItem) channels.get(i);
			StringBuffer buffer = new StringBuffer();
			if (ch.num < 10) {
				buffer.append("000");
			} else if (ch.num < 100) {
				buffer.append("00");
			} else if (ch.num < 1000) {
				buffer.append("0");
			}
			StringBuffer numText = buffer.append(ch.num);
			HashMap map = new HashMap();
			map.put("num", numText.toString());
			map.put("name", ch.name);
			map.put("vid", ch.vid+"");
			map.put("qxd", ch.getQxd());
			list.add(map);
		}
		if (channelListView != null) {
			channelListView.setAdapter(new SimpleAdapter(this, list, R.layout.live_items,
					new String[]{"num", "name", "qxd", "vid"},
					new int[]{R.id.ch_num, R.id.ch_name, R.id.tip_qxd, R.id.channel_vid}));
			// Any scroll-state change restarts the 10-second auto-hide.
			channelListView.setOnScrollListener(new ChannelScrollListener());
			channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					mainHandler.removeCallbacks(hideChannelListTask);
					setPosPlayer(position);
					channelListLayout.setVisibility(View.INVISIBLE);
				}
			});
		}
		return true;
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Only the generic MediaPlayer error is handled. In timeshift mode it moves to
		// the next timeshift source until the last one; otherwise it moves to the next live
		// source. Once the last live source has failed, it plays source 0 again and counts the
		// failure. After two such counts, the next failure zaps to the next channel.
		if (MediaPlayer.MEDIA_ERROR_UNKNOWN == what && channels.size() > 0) {
			ChannelItem ch = (ChannelItem)channels.get(channelIndex);
			if (syMode == 1) {
				// An empty tsurl array restarts the channel through playChannel, which returns it
				// to live mode.
				if (ch.tsurl.length > 0) {
					if (ch.sySource < ch.tsurl.length - 1) {
						nextTsSource();
					}
				} else {
					playChannel(ch);
				}
			} else if (ch.lastSource < ch.url.length - 1) {
				nextSource();
			} else if (sourceFailCount > 1) {
				nextChannel();
			} else {
				ch.lastSource = 0;
				sourceFailCount++;
				switchSource(ch);
			}
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}
	
	/**
	 * Once a stream is prepared, the banner image is hidden and recycled on the UI thread.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideVideoImage();
			}
		});
	}
	
	/**
	 * The first press on a channel starts the position at 360*60 = 21600 with a bar maximum of
	 * 24200 and the target at now. Code 0 goes back 30 s and anything else forward 5 s, and the
	 * delayed play is restarted. Example: the first left press gives pos 21570 and a target of
	 * now-30. It does nothing unless the channel has timeshift URLs.
	 */
	private boolean timeshiftSeek(int code) {
		if (timeshiftEnabled && timeshiftLoading!=null) {
			mainHandler.removeCallbacks(hideTimeshiftTask); 
			if (timeshiftLayout.getVisibility()==View.INVISIBLE) { 
				hideControls();  
				timeshiftLayout.setVisibility(View.VISIBLE); 
				timeshiftLayout.requestLayout();
			} else {
				// A press while the bar is already shown sets timeshift mode at once;
				// timeshiftTask sets it again after getSyUrl resets it.
				if (this.syMode==0) {
					this.syMode = 1; 
				}
			}
			
			if (timeshiftPos==-1) {
				timeshiftPos = 360*60;
				timeshiftLoading.setMax(24200); 
				timeshiftBase = settings.currentTimeMillis()/1000;
			} 
			  
 
			if (code==0) { 
				timeshiftPos -= 30;
				updateTimeshift(-30,timeshiftPos);
			} else {
				timeshiftPos += 5;
				updateTimeshift(5,timeshiftPos); 
			}
			mainHandler.removeCallbacks(timeshiftTask);
			mainHandler.postDelayed(timeshiftTask,1000);
		}
		return true;
	}
 
	
	/**
	 * Mute icon at volume 0. Each call restarts the 3-second hide and returns true, so key
	 * handlers can return its result.
	 */
	private boolean showVolume() {
		int vlm = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		volumeBar.setProgress(vlm);
		if (vlm==0) {
			 volumeImage.setImageResource(R.drawable.volume_mute_icon);
		} else {
			 volumeImage.setImageResource(R.drawable.volume_voice_icon); 
		}
		 
		mainHandler.removeCallbacks(hideVolumeTask);
		mainHandler.postDelayed(hideVolumeTask,3000);
		volumeLayout.setVisibility(View.VISIBLE);
		volumeLayout.requestLayout();
		return true;
	}
	
	private boolean volumeDown() {
		// No FLAG_SHOW_UI is passed, so only this activity's volume overlay is shown.
		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		return showVolume();
	}
	private boolean volumeUp() {
		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		return showVolume();
	}

	protected String sourceLabel(int type){
		if (type==0) {
			this.nextSource();
		} else if (type==1) {
			this.prevSource();
		}
		String real = "";
		ChannelItem ch = (ChannelItem)channels.get(channelIndex);
		int size = ch.url.length;
		int id = settings.getsourceID(0,ch.vid);
		int sourceID=0;
		if(ch != null && size >0){
			// A stored index at or past the URL count is shown as source 1.
			sourceID= id<size ? id : 0;
			String surl = ch.getSourceUrl(sourceID, defQxdID);
			if(surl!=null){
				String lab[] = surl.split("\\$");
				if(lab!=null && lab.length==2){
					real =  "("+lab[1]+")";
				}
			}
		} else {
			sourceID = id;
		}
		sourceID++;
		return "源"+sourceID + real + "/" +size;
	}	
    
	private int scaleIndex = 3; 
	  
	/**
	 * 1 steps forward and 0 steps back, wrapping within 0..3; -1 only returns the label. Indexes 1
	 * and 2 are 4:3 and 16:9, and 3 keeps the default label. Example: 3 plus 1 wraps to 0.
	 */
	protected String changeScale( int type){
		if (type!=-1 && this.videoView!=null) {
			if (type==1) {
				scaleIndex ++;
				if (scaleIndex>3) {
					scaleIndex = 0;
				} 
			} else if (type==0) {
				scaleIndex --;
				if(scaleIndex<0){
					scaleIndex = 3;
				}
			} 
			applyScale(); 
		}    
		String scaleName = "自动适应";
		if(scaleIndex == 0)
			scaleName = "原始比例";
		else if(scaleIndex == 1){
			scaleName = "4:3";
		}else if(scaleIndex == 2){
			scaleName = "16:9";
		}
		return scaleName;
	}
	
	final class ChannelScrollListener implements AbsListView.OnScrollListener {

          @Override
          public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}

          @Override
          public void onScrollStateChanged(AbsListView view, int scrollState) {
			scheduleChannelListHide(false);
		}
	}      

	/**
	 * Left goes back 10 s and right forward 30 s from a pending target, so presses add up, or else
	 * from the current position. A target past the duration becomes duration-10000, and one below
	 * 1 becomes 1000. Examples: 5000 back gives -5000 and then 1000; 45000 forward with a 60000
	 * duration gives 75000 and then 50000. The bar then refreshes every 700 ms and hides after 10
	 * s.
	 */
	private boolean seekVideo(int cmd) {
        if(seekProgress != null && videoView!=null){
        	
			mainHandler.removeCallbacks(seekHideTask);
			mainHandler.removeCallbacks(seekForwardTask);
        	if(seekLayout.getVisibility() != View.VISIBLE){
        		this.hideControls();
        		seekLayout.setVisibility(View.VISIBLE); 
				seekLayout.requestLayout();
        	}
        	 
        	int duration = videoView.getDuration();
        	
        	if( seekProgress.getMax() != duration){
        		seekProgress.setMax(duration);
        	}
        	
        	// -1 means no seek is in progress.
        	if(seekPosition == -1){
        		seekPosition = videoView.getCurrentPosition();
        	}
        	if(cmd == 0){
        		seekPosition = seekPosition - 10000;
        		seekProgress.setProgress(seekPosition - 10000);
        	}else{
        		seekPosition = seekPosition + 30000;
        	} 
	        if(seekPosition > duration){
	        	seekPosition = duration -10000;
	        } else if (seekPosition < 1) {
	        	seekPosition = 1000;
	        } 
	        videoView.seekTo(seekPosition);
	         
	        if (this.refreshSeekProgress()) {
	        	mainHandler.postDelayed(seekForwardTask,1000);
	        	mainHandler.postDelayed(seekHideTask,10000);
	        }
        }
        return true;
	}
	
	 
	/**
	 * Shows the pending target when one exists, otherwise the live position, as position/duration
	 * through secToTime in seconds.
	 */
	final boolean refreshSeekProgress() { 
    	int position = this.seekPosition!=-1 ? this.seekPosition : videoView.getCurrentPosition();
		seekProgress.setProgress(position); 
		this.seekTip.setText(String.format("%s/%s", settings.secToTime(position/1000),settings.secToTime(videoView.getDuration()/1000))); 
		return true; 
	}
	 
	/**
	 * Reposts itself every 700 ms until seekHideTask or the Back key removes it.
	 */
	private Runnable seekForwardTask = new Runnable() {
		@Override
		public void run() { 
			refreshSeekProgress();
			mainHandler.postDelayed(this,700);
		}
	};
	
	/**
	 * cmd 3 only reports; any other value flips appStart and stores it. The label always matches
	 * the value after the call.
	 */
	protected String toggleAutoStart(int cmd){
		String toast = "自动启动";
		if(cmd != 3){
			 if(this.appStart==1){
				 this.appStart = 0;
			 }else{
				 this.appStart = 1; 
			 }
			settings.putInt("appStart",appStart);
		}
		if(this.appStart==1){
			toast = "自动启动";
		}else{
			toast = "不启动";
		}
		return  toast;
	}

	
	/**
	 * Same pattern as toggleAutoStart for functionKey, which switches left/right between volume
	 * and timeshift.
	 */
	protected String toggleKeyFunction(int cmd){
		String toast = "左右键音量";
		if(cmd != 3){
			if(this.functionKey==1){
				 this.functionKey = 0;
			}else{
				 this.functionKey = 1; 
			}
			settings.putInt("function_key",functionKey);
		}
		if(this.functionKey==1){
			toast = "左右键音量";
		}else{
			toast = "左右键时移";
		}
		return  toast;
	}
	
	/**
	 * cmd 1 steps down by 5 and wraps below 10 to 60; cmd 0 steps up by 5 and wraps above 60 to
	 * 10. Example: 10 minus 5 gives 5, which wraps to 60. The player is updated only when the
	 * store succeeds, and cmd 3 only reports.
	 */
	protected String changeOutTime(int cmd){
		 
		if (cmd==1) {
			outTime = outTime -5;
			if (outTime < 10) {
				outTime = 60;
			}
		} else if (cmd==0) {
			outTime = outTime + 5;
			if (outTime > 60) {
				outTime = 10;
			} 
		}
		 
		if (cmd!=3 && videoView!=null && settings.putInt("out_time", outTime)) {
			videoView.setPlayOutTime(outTime);
		}
		 
		return outTime + "秒";
	}
    
	/**
	 * For video items it cycles defQxdID over item.vod, whose entries are "url$label". Unless cmd
	 * is -1, it records the current position and replays the new URL after 200 ms, then returns
	 * the label. For live items it cycles 1..3 without replaying, so the next getSourceUrl call
	 * uses it; example: 3 plus 1 becomes 4 and wraps to 1, and a 0 left over from video mode
	 * becomes 3. A malformed video entry falls through to the fixed default label.
	 */
	protected String changeQuality(int cmd) {
		ChannelItem item = (ChannelItem) channels.get(channelIndex);
		if (item.isVideo == 1) {
			if (item.vod != null) {
				int idx = item.vod.length - 1;
				if (idx > -1) {
					if (cmd == 0) {
						defQxdID++;
						if (defQxdID > idx) {
							defQxdID = 0;
						}
					} else if (cmd == 1) {
						defQxdID--;
						if (defQxdID < 0) {
							defQxdID = idx;
						}
					}
					String purl = item.vod[defQxdID];
					if (!TextUtils.isEmpty(purl) && purl.contains("://")) {
						String[] value = purl.split("\\$");
						if (value != null && value.length == 2) {
							String label = value[1];
							if (cmd != -1) {
								if (videoView!=null) {
									seekPosition  = videoView.getCurrentPosition();
									System.out.println("openSeek123 = "+ seekPosition);
								}
								mainHandler.removeMessages(MSG_PLAY_URL);
								mainHandler.sendMessageDelayed(mainHandler.obtainMessage(MSG_PLAY_URL, value[0].trim()),200); 
							}
							return label;
						}
					}
				}
			}
		} else { 
			if (cmd == 0 ) {
				defQxdID  = defQxdID+1;
			} else if(cmd == 1){
				defQxdID = defQxdID-1;
			}
			if(defQxdID < 1) {
				defQxdID = 3;
			} else if(defQxdID > 3) {
				defQxdID = 1;
			}
			switch (defQxdID) {
			    case 1:
				   return "标清优先";
			    case 2:
				   return "高清优先";
			    case 3:
				   return "超清优先";
			}
		}
		return "高清";
	}

	int seekPosition = -1;
	FrameLayout seekLayout;
	private TextView seekTip;
	private ProgressBar seekProgress;
	/**
	 * Copied from ch.isSy in playChannel; timeshiftSeek does nothing while it is false.
	 */
	private boolean timeshiftEnabled = false;
	 
	/**
	 * Hides the digit overlay and looks the channel up by its number in the database.
	 */
	final void playByNumber(int num) {
		tipNum.setVisibility(View.INVISIBLE);
		queryChannel("num",num+""); 
	}
	
	/**
	 * Digit keys, taken only while channels are loaded, build a number that plays 2.5 s after the
	 * last digit; example: 1 then 2 plays number 12. Volume keys act at once. Other keys act only
	 * on ACTION_DOWN: with the list shown they move within it or switch its type, and otherwise
	 * they zap, seek, run timeshift, change volume or open the list and menu.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean conch = true; 
		boolean num = (keyCode== KeyEvent.KEYCODE_0 || keyCode== KeyEvent.KEYCODE_1 ||
			keyCode== KeyEvent.KEYCODE_2 || keyCode== KeyEvent.KEYCODE_3 ||
			keyCode== KeyEvent.KEYCODE_4 || keyCode== KeyEvent.KEYCODE_5 ||
			keyCode== KeyEvent.KEYCODE_6 || keyCode== KeyEvent.KEYCODE_7 ||
			keyCode== KeyEvent.KEYCODE_8 || keyCode== KeyEvent.KEYCODE_9
	      );
		
		if (num && channels.size() > 0) { 
			digitsActive = true;
			if (digitBuffer.length()>4) digitBuffer.setLength(0);
			switch (keyCode) {
			case KeyEvent.KEYCODE_0:
				digitBuffer.append(0);break;
			case KeyEvent.KEYCODE_1:
				digitBuffer.append(1);break;
			case KeyEvent.KEYCODE_2:
				digitBuffer.append(2);break;
			case KeyEvent.KEYCODE_3:
				digitBuffer.append(3);break;
			case KeyEvent.KEYCODE_4:  
				digitBuffer.append(4);break;
			case KeyEvent.KEYCODE_5:
				digitBuffer.append(5);break;
			case KeyEvent.KEYCODE_6:  
				digitBuffer.append(6);break;
			case KeyEvent.KEYCODE_7:
				digitBuffer.append(7);break;
			case KeyEvent.KEYCODE_8:
				digitBuffer.append(8);break;
			case KeyEvent.KEYCODE_9:
				digitBuffer.append(9);break;
			}
			tipNum.setVisibility(View.VISIBLE);
			tipNum.setText(digitBuffer.toString());
			if (digitsActive && mainHandler!=null) {
				mainHandler.removeMessages(MSG_HIDE_DIGITS);
				mainHandler.sendEmptyMessageDelayed(MSG_HIDE_DIGITS, 2500);
			}
		} else if (keyCode==KeyEvent.KEYCODE_VOLUME_DOWN) {
			return volumeDown();
		} else if (keyCode==KeyEvent.KEYCODE_VOLUME_UP) {
			return volumeUp();
		}else{
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
		           
				
				// With the list shown, left and right switch the list type, and up and down move
				// the selection with wraparound. Enter plays the selected row, Back closes the
				// list, and other keys go to the ListView.
				if ( channelListLayout.getVisibility()==View.VISIBLE && channelListView!=null) {  
					int sel = channelListView.getSelectedItemPosition(); 
					if (keyCode== KeyEvent.KEYCODE_DPAD_LEFT) { 
						scheduleChannelListHide(false); 
						 return switchChannelType(0);
					} else if (keyCode== KeyEvent.KEYCODE_DPAD_RIGHT) { 
						scheduleChannelListHide(false); 
						 return switchChannelType(1);
					} else if (keyCode== KeyEvent.KEYCODE_DPAD_UP) {
						scheduleChannelListHide(false); 
						listScrollCount++;
						// From the top row, up jumps to lastChannelIndex; from the last row, down
						// jumps to row 0.
						if (sel==0) { 
							return this.scrollToPosition(lastChannelIndex); 
						} else if (listScrollCount>1) {
							scrollToPosition(sel-1); 
						} 
					} else if (keyCode== KeyEvent.KEYCODE_DPAD_DOWN) {  
						scheduleChannelListHide(false); 
						listScrollCount++;
					    if (sel==lastChannelIndex) {
					    	return scrollToPosition(0);
					    } else if (listScrollCount>1) { 
					    	scrollToPosition(sel+1);
					    }
					} else if (keyCode== KeyEvent.KEYCODE_DPAD_CENTER || keyCode== KeyEvent.KEYCODE_ENTER ) { 
						mainHandler.removeCallbacks(hideChannelListTask);
						setPosPlayer(sel);
						channelListLayout.setVisibility(View.INVISIBLE);
						return conch;
					}else if (keyCode== KeyEvent.KEYCODE_BACK) {
						mainHandler.removeCallbacks(hideChannelListTask);
						channelListLayout.setVisibility(View.INVISIBLE);
						return conch;
					} 
					 return channelListView.onKeyDown(keyCode, event)	;
				} else {  
					 if (keyCode== KeyEvent.KEYCODE_DPAD_LEFT) {
				    	   if (this.videoMode==1) {
				    		   return seekVideo(0);
				    	   } else {
				    		   if (this.functionKey==0) { 
				    			   return this.timeshiftSeek(0);
				    		   } else {
				    			   return volumeDown();  
				    		   }
				    	   }
					 } else if (keyCode== KeyEvent.KEYCODE_DPAD_RIGHT) { 
						   if (this.videoMode==1) {
				    		   return seekVideo(1);
				    	   } else {
				    		   if (this.functionKey==0) { 
				    			   // Right before any timeshift has started only shows the info
				    			   // bar, so timeshift begins with a left press.
				    			   if (this.timeshiftPos==-1) {
				    				   return showControls();
				    			   } else {
				    	               return this.timeshiftSeek(1);
				    			   }
				    		   } else {
				    			   return volumeUp();  
				    		   }
				    	   }  
					 } else if (keyCode== KeyEvent.KEYCODE_MENU) {
						 return showChannelMenu();
					 } else if (keyCode== KeyEvent.KEYCODE_DPAD_UP){
						 return nextChannel();
					 } else if (keyCode== KeyEvent.KEYCODE_DPAD_DOWN){
						 return prevChannel();
					 } else if (keyCode== KeyEvent.KEYCODE_DPAD_CENTER || keyCode== KeyEvent.KEYCODE_ENTER){
						 return showChannelList(false); 
					 } else if (keyCode== KeyEvent.KEYCODE_BACK ){
						 // Back closes overlays in order: info bar, seek bar, then timeshift bar.
						 // Only when none is shown does it go to exitDialog.
						 if (this.epgControl.getVisibility()==View.VISIBLE) {
							 hideControls();
							 return conch;
						 }  
						 if (this.seekLayout.getVisibility()!=View.INVISIBLE) {
							 this.seekPosition = -1;
							 this.seekLayout.setVisibility(View.INVISIBLE); 
							 mainHandler.removeCallbacks(seekHideTask);
							 mainHandler.removeCallbacks(seekForwardTask);
							 return conch;
						 }
						 if (this.timeshiftLayout.getVisibility()!=View.INVISIBLE) {
							 mainHandler.removeCallbacks(timeshiftTask);
							 mainHandler.removeCallbacks(hideTimeshiftTask); 
							 this.timeshiftLayout.setVisibility(View.INVISIBLE); 
							 return conch;
						 } 
						 exitDialog(0);  
						 return conch;
					}
				}
				
			}
			return super.onKeyDown(keyCode, event);
		}
		
		return conch;
	}
	
	
	/**
	 * Cancels the list, info-bar and volume auto-hide tasks before exitApp closes the database and
	 * drops the video view.
	 */
	private void removePendingCallbacks() {
		this.mainHandler.removeCallbacks(hideChannelListTask);
		this.mainHandler.removeCallbacks(hideControlsTask);
		this.mainHandler.removeCallbacks(hideVolumeTask);
	}

	/**
	 * dir 1 steps forward and any other value steps back, wrapping over keys 1..size; example:
	 * with 4 types, key 4 forward becomes 1 and key 1 back becomes 4. selectChannelType(1, …) also
	 * posts a playCurrent, and buildChannelList refreshes the rows.
	 */
	private boolean switchChannelType(int dir) {
		int max = channelTypeList.size();
		if (max > -1) { 
			if (dir==1) {
				channelTypeIndex ++;
				if (channelTypeIndex > max) {
					channelTypeIndex = 1;
				}
			} else { 
				channelTypeIndex --;
				if (channelTypeIndex < 1) {
					channelTypeIndex = max;
				} 
			}
		} else {
			channelTypeIndex = 1;
		}  
		 
		return selectChannelType(1,channelTypeIndex) && buildChannelList();
	}

	/**
	 * Banner view filled by showVideoImage and hidden and recycled when a stream is prepared.
	 */
	private ImageView videoImage;
}
