/*
 * Plays audio streams for a list of songs and keeps a list view, a media controller, an ongoing
 * notification and a saved playlist in step. The launch intent carries a song id or "playlist": an
 * id asks the server for related items, fills the list, then asks for a stream URL that
 * HttpAsyncTask hands to a freshly built DemoPlayer. The field next, one past the track now
 * playing, is shared by playNext, playPrev, playAt, the controller buttons, media keys and the
 * notification's next and previous receivers, which route through dispatchKeyEvent. Repeat (off,
 * one, all) and shuffle change how next advances, and the player's end-of-track callback keeps
 * playback going. The player, controller and notification are static so the broadcast receivers
 * can reach them.
 */
package com.bravebex.new_.audio.play;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer.util.Util;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An activity that plays media using {@link DemoPlayer}.
 */
public class PlayerActivity extends Activity implements AbsListView.OnScrollListener{
	
    /**
     * The only content type getRendererBuilder handles; any other value makes it throw.
     */
    public static final int TYPE_OTHER = 3;

    /**
     * Static so the broadcast receivers and the phone listener can reach it; releasePlayer nulls
     * it so preparePlayer builds a new one for each stream URL.
     */
    private static DemoPlayer player;
    /**
     * Set when a player is created so preparePlayer calls prepare once per player instance.
     */
    private boolean playerNeedsPrepare;

    /**
     * Start position passed to seekTo when a player is built; releasePlayer resets it to 0.
     */
    private long playerPosition;
    /**
     * Stream URL for the next player; getRendererBuilder reads it only when a player is created,
     * so it must be set before preparePlayer runs on a released player.
     */
    private Uri contentUri;
    private int contentType = TYPE_OTHER;

    private View root;
    private static MediaController mediaController;
	private ListView videosFound;
	/**
	 * Backs the list adapter directly, so clearing or refilling it changes what the list shows
	 * once the adapter is notified.
	 */
	private List<SongItem> searchResults = new Vector<SongItem>();
	/**
	 * Copy of the last related-items result, used to restore the list when leaving the playlist
	 * view.
	 */
	private List<SongItem> searchResults_old = new Vector<SongItem>();
	private Playlist pl;	
	private ProgressBar spinner;
	/**
	 * One past the track now playing in the list being played (a shuffle position when shuffling);
	 * playNext plays the entry at next and then increments it.
	 */
	private int next = 0;
	TextView tvSongTitle;
	/**
	 * Suffix of the preferences key holding the playlist, so each user id has its own saved list.
	 */
	private String curUserId;
	/**
	 * Song id from the launch extra or the last clicked search row; the value "playlist" opens the
	 * saved playlist instead of a search.
	 */
	private String playingSongId;
	/**
	 * Latest server request; onBackPressed cancels it so its result is dropped.
	 */
	private HttpAsyncTask httpAsyncTask;
	/**
	 * When true, lets hide() close the controller even in stick mode; hide() clears it again.
	 */
	private boolean toSearch;
	/**
	 * Preferences file holding the serialized playlist, the user token and the last ad time.
	 */
	private static SharedPreferences prefs = null;
	/**
	 * Index in searchResults of the track whose title is shown while playing search results; set
	 * by GET from a "pos___" tag and by playNext.
	 */
	private static int curPos;
	private Menu menu;
	/**
	 * Fixed at row click from fromFavs: true plays from pl, false from searchResults.
	 */
	private boolean isPlayListPlaying;
	private boolean shuffleMode;
	/**
	 * Permutation of playlist indexes: shuffle position i plays pl entry shuffle[i]. Reset to the
	 * identity order whenever the playlist changes.
	 */
	private int[] shuffle;
	/**
	 * True while the list shows the saved playlist rather than search results.
	 */
	private boolean fromFavs;
	private static int listenedSongCount = 0;
	private InterstitialAd interstitial;
	private static PhoneStateListener phoneStateListener;
	private static NotificationManager mNotificationManager;
	private static RemoteViews expandedView;
	private static Notification notification;
	private enum PendingAction {
        NONE,
        POST_STATUS_UPDATE
    }
	private PendingAction pendingAction = PendingAction.NONE;
	private boolean canPresentShareDialog;
	/**
	 * Remembers that the phone listener paused playback, so only that pause is undone when the
	 * call ends.
	 */
	private static boolean isPausedForCall = false;
	private int sharePos = -1;
	/**
	 * Seconds since the epoch when the last interstitial closed; checkForAds reloads it from
	 * prefs.
	 */
	private long lastAdTime = 0;
	/**
	 * Minimum number of seconds between interstitials.
	 */
	private final long AD_FREQUENCY = 600;
	/**
	 * Sent as uid on every server request; empty when none is stored.
	 */
	private String userToken = "";
	/**
	 * When true the controller stays shown with no timeout and ordinary hide() calls are ignored.
	 */
	private boolean playerStickMode = false;
	/**
	 * Held true around the player menu toggle so hide() skips clearFocus.
	 */
	private boolean isPlayerButtonClicked = false;
	
	/**
	 * 0 off, 1 repeat one, 2 repeat all; cycled by the repeat menu item.
	 */
	private int repeatMode = 0;
	/**
	 * Track to replay under repeat one: a playlist index when playing the playlist, a
	 * searchResults index otherwise.
	 */
	private int repeating = -1;
	
	private Tracker mTracker;
	/**
	 * Row the adapter draws highlighted; -1 highlights none.
	 */
	private int clicked = -1;
	/**
	 * Row the list returns to after a refresh: 0 means the top, otherwise row preLast-2 is
	 * selected.
	 */
	private static int preLast;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
		getActionBar().setDisplayShowTitleEnabled(false);
		// Drops any player left by an earlier instance, since the static field would otherwise
		// keep the old stream.
		releasePlayer();
        Bundle extras = getIntent().getExtras();
        // Expected as the song id and user id joined by the separator; chunks[1] must exist, and
        // playingSongId is used below without a null check.
        String value = extras.getString("playingSong");
        if(value != null){
        	String[] chunks = value.split("XYZ---XYZ");
        	playingSongId = chunks[0];
        	curUserId = chunks[1];
        }
       
      
        setContentView(R.layout.activity_main);
        root = findViewById(R.id.root);
        // Removes the text field from the inflated layout so it never shows on this screen.
        View v = root.findViewById(R.id.textedit);
		ViewGroup p = (ViewGroup) v.getParent();
		p.removeView(v);
		
		fromFavs = false;
	    prefs = getSharedPreferences("SP_PL", MODE_PRIVATE);
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.ad_unit_id));
        // After an interstitial closes, loads the next one and stores the close time in seconds,
        // which checkForAds compares with AD_FREQUENCY.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
                lastAdTime = System.currentTimeMillis()/1000;
                SharedPreferences.Editor edit = prefs.edit();
				edit.putLong("lastAdTime", lastAdTime);

				edit.commit();
            }
        });
        requestNewInterstitial();
      
		tvSongTitle = (TextView)findViewById(R.id.songTitleView);
		// Controller subclass that can stay pinned in stick mode, handles back and media keys, and
		// shows the song title.
		mediaController = new MediaController(this) {
			
			@Override
			public void hide() {
				// Outside stick mode hide works normally; in stick mode only a hide requested with
				// toSearch set goes through, so timeouts leave the controller showing.
				if(!playerStickMode){
					super.hide();
					toSearch = false;
					if(!isPlayerButtonClicked)//prevent hide when player button pressed
						mediaController.clearFocus();
				} 
				
				else if (toSearch) {
					super.hide();
					toSearch = false;
					mediaController.clearFocus();
				}
			}
			
			@Override
			public void show() {
				if (!playerStickMode) {
					// 7000 ms auto-hide outside stick mode; 0 keeps it up until hide() is let
					// through.
					show(7000);
				} else {
					show(0);
				}
			}
			@Override 
			public boolean dispatchKeyEvent(KeyEvent event) { 
				boolean isHandled = false; 
				if (event.getAction() == KeyEvent.ACTION_DOWN) { 
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) { 
						// In the playlist view, back first returns to the saved related results;
						// with none saved, or outside the playlist view, it leaves the activity.
						if(fromFavs){
							searchResults.clear();
							fromFavs = false;
							if(searchResults_old.size() > 0){
								for(int i=0; i< searchResults_old.size(); i++){
									searchResults.add(searchResults_old.get(i));
								}
							
								updateVideosFound();
							} else{
								onBackPressed();
							}
						} else{
							onBackPressed();
						}
						isHandled = true; 
						
					} 
				} else if(event.getAction() == KeyEvent.ACTION_UP){
					// Media next arrives on key up, from hardware or from NextButtonListener's
					// synthetic event; repeat one ignores it.
					if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT) {
						if (repeatMode == 1) {
							// do nothing
						} else {
							// next equal to the playlist size means the last entry is playing.
							// Repeat all restarts from 0; otherwise only a toast is shown.
							if(isPlayListPlaying && next == pl.getPlayList().size()){
								if(repeatMode == 2){
									Toast.makeText(getApplicationContext(),R.string.pl_repeat_end, Toast.LENGTH_SHORT).show();
									// Highlights row 0 and clears the last row before wrapping; in
									// shuffle mode rows are left as they are.
									if(!shuffleMode)
										updateSelection(0, next-1);
									next = 0;
									try {
										playNext();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								} else
									Toast.makeText(getApplicationContext(),R.string.pl_last, Toast.LENGTH_SHORT).show();
							} else if(!isPlayListPlaying && next == searchResults.size()){
								if(repeatMode == 2){
									Toast.makeText(getApplicationContext(),R.string.pl_repeat_end, Toast.LENGTH_SHORT).show();
									// -1 rather than 0: playNext raises a next of 0 or less by
									// one, so -1 becomes row 0 while 0 would become row 1.
									next = -1;
									try {
										playNext();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								} else
									Toast.makeText(getApplicationContext(),R.string.pl_last, Toast.LENGTH_SHORT).show();
							} else {
								try {
									// Builds the notification for the upcoming track before
									// playNext advances next; in shuffle mode the position is
									// mapped through shuffle[].
									String title = "";
									
										if(!isPlayListPlaying){
											title = searchResults.get(next).getTitle();
										} else
											if(shuffleMode){
												title = pl.getPlayList().get(shuffle[next]).getTitle();
											} else{
												title = pl.getPlayList().get(next).getTitle();
											}
									
									mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
									notification = setCustomViewNotification(title);
							        notification.flags |= Notification.FLAG_ONGOING_EVENT;
							        mNotificationManager.notify(0, notification);
									playNext();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						isHandled = false;
					} else
						if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS){
							// Repeat one ignores previous too. After playPrev, next is one past
							// the new track, so next-1 indexes its title; a next of 1 leaves title
							// and notification untouched.
							if(repeatMode == 1){
							} else {
								String title = "";
								playPrev();
								if(next == 1){
								} else {
									if(!isPlayListPlaying){
										title = searchResults.get(next - 1).getTitle();
									} else
										if(shuffleMode){
											title = pl.getPlayList().get(shuffle[next - 1]).getTitle();
										} else{
											title = pl.getPlayList().get(next - 1).getTitle();
										}
									setSongTitle(title);
									
									mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
									notification = setCustomViewNotification(title);
							        notification.flags |= Notification.FLAG_ONGOING_EVENT;
							        mNotificationManager.notify(0, notification);
						        
								}
								
							}
				} 
				}
				return isHandled; 
			}
			
			@Override
			public void setAnchorView(View view) {
				super.setAnchorView(view);
			
				
				// Adds a title row to the controller each time it is anchored and repoints
				// tvSongTitle to it, so setSongTitle writes there from then on; the first title
				// comes from searchResults at curPos.
				View customView = View.inflate(getContext(), R.layout.song_title, null);
				tvSongTitle = (TextView)customView.findViewById(R.id.songTitleView);
				if(searchResults != null && searchResults.size() > 0)
					tvSongTitle.setText(searchResults.get(curPos).getTitle());
				addView(customView);
			}
		};

		// Controller next button: same end-of-list and repeat rules as the media next key, without
		// rebuilding the notification.
		mediaController.setPrevNextListeners(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(repeatMode == 1){
				} else {
					if(isPlayListPlaying && next == pl.getPlayList().size()){
						if(repeatMode != 2){
							Toast.makeText(getApplicationContext(),R.string.pl_last, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(),R.string.pl_repeat_end, Toast.LENGTH_SHORT).show();
							if(!shuffleMode)
								updateSelection(0, next-1);
							next = 0;
							try {
								playNext();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} else if(!isPlayListPlaying && next == searchResults.size()){
						if(repeatMode != 2){
							Toast.makeText(getApplicationContext(),R.string.pl_last, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(),R.string.pl_repeat_end, Toast.LENGTH_SHORT).show();
							next = -1;
							try {
								playNext();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} else 
						try {
							playNext();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
				}
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Previous button; ignored under repeat one.
				if(repeatMode == 1){
				} else {
					playPrev();
				}
			}
		});
		
		// Anchoring runs the overridden setAnchorView, which adds the title row.
		mediaController.setAnchorView(root);
		// Creates the player and wires it to the controller before any stream is known; each
		// stream later replaces it through releasePlayer.
		preparePlayer(true);
		
		spinner = (ProgressBar)findViewById(R.id.progressBar);
		spinner.setVisibility(View.GONE);
		toSearch = false;
		videosFound = (ListView)findViewById(R.id.videos_found);
    	// Scroll events keep the controller pinned in stick mode.
    	videosFound.setOnScrollListener(this);
    	videosFound.setItemsCanFocus(true);
    	
    	pl = new Playlist();
    	// Needs curUserId, taken from the extra above, to pick the key.
    	loadPlayList();
    	// shuffle starts as the identity order; it stays null while the saved playlist is empty.
    	if(pl.getPlayList().size() > 0){
    		pl.hasItems = true;
    		shuffle = new int[pl.getPlayList().size()];
        	for (int i = 0; i < shuffle.length; i++) {
				shuffle[i] = i;
			}
    	}
    	
    	shuffleMode = false;
    	preLast = 0;
    	userToken = prefs.getString("userToken", "");
    	
    	// A song id starts a related search and marks row 0 as current; "playlist" shows the saved
    	// playlist with nothing highlighted and waits for a row click.
    	if(!playingSongId.equals("playlist")){
    		searchOnYoutube(playingSongId);
    		repeating = 0;
    		clicked = 0;
    	}
    	else{
    		searchResults.clear();
    		fromFavs = true;
    		for(int i=0; i< pl.getPlayList().size(); i++){
				searchResults.add(pl.getPlayList().get(i));
			}
    		
    		updateVideosFound();
    		clicked = -1;
    	}
    
    	phoneStateListener = new PhoneStateListener() 
    	{
    		@Override
    		public void onCallStateChanged(int state, String incomingNumber) 
    		{
    			if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) 
    			{
    				// Ringing or off-hook pauses only when something is playing and records that,
    				// so idle resumes it; playback the user paused stays paused after the call.
    				if(player.getPlayerControl().isPlaying()){
	    				player.getPlayerControl().pause();
	    				isPausedForCall = true;
    				}
    			} else if(state == TelephonyManager.CALL_STATE_IDLE) 
    			{
    				if(isPausedForCall){
    					player.getPlayerControl().start();
    					isPausedForCall = false;
    				}
    			}
    			super.onCallStateChanged(state,incomingNumber);
    		}
    	};
    	
    	TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    	// mgr can be null on devices without telephony, and then calls are not monitored.
    	if(mgr != null) { 
    		mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    	}

    	// Banner ad loaded once per activity.
    	AdView mAdView = (AdView) findViewById(R.id.adView);
    	AdRequest adRequest = new AdRequest.Builder().addTestDevice("71AC0C6019D2A1D816E2B1D5D0ABB3B8")
    	 		.build();
    	mAdView.loadAd(adRequest);
    	
    }
    
    /**
     * Loads the next interstitial; each show() call is gated on isLoaded.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("71AC0C6019D2A1D816E2B1D5D0ABB3B8")
        .build();

        interstitial.loadAd(adRequest);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
     
    }
    
    
    /**
     * Writes the whole playlist as one serialized string under "PlayList" + curUserId; commit
     * writes synchronously. On a serialization error nothing is put, so the stored value stays as
     * it was.
     */
    public void savePlayList(Playlist pl)
	 {
	    SharedPreferences.Editor editor = prefs.edit();
	    try {
	     editor.putString("PlayList" + curUserId, ObjectSerializer.serialize(pl.getPlayList()));
	    } catch (IOException e) {
	     e.printStackTrace();
	    }
	    editor.commit();
	 }
   
    /**
     * Reads the list savePlayList wrote; when the key is missing, the default passed is the
     * serialized form of an empty list.
     */
    public void loadPlayList()
	{
	    try {
	    	pl.setPlayList((ArrayList<SongItem>) ObjectSerializer.deserialize(prefs.getString("PlayList" + curUserId, ObjectSerializer.serialize(new ArrayList<SongItem>()))));
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }
	}
    

	/**
	 * Drops characters until the title measures narrower than root, then, if it was too wide at
	 * first, cuts two more and appends "...". Example: root 300 px wide, title 420 px: characters
	 * go one at a time until under 300, then two more are cut before the ellipsis.
	 */
	public void setSongTitle(String title){
		float textWidth = tvSongTitle.getPaint().measureText(title);
		float orgSize = textWidth;
		float windowWidth = root.getWidth();
		while(textWidth >= windowWidth){
			 title = title.substring(0, title.length() - 1);
			 textWidth = tvSongTitle.getPaint().measureText(title);
		}
		
		if(orgSize>windowWidth){
			title = title.substring(0, title.length() - 2);
			title = title + "...";
		}
		
				
		tvSongTitle.setText(title);
		tvSongTitle.setTextColor(Color.argb(255, 169,254,255));
	}
	
	/**
	 * Builds an extractor-based renderer for contentUri when contentType is TYPE_OTHER; any other
	 * type throws.
	 */
	private DemoPlayer.RendererBuilder getRendererBuilder() {
        String userAgent = Util.getUserAgent(this, "ExoPlayerDemo");
        switch (contentType) {
            case TYPE_OTHER:
                return new ExtractorRendererBuilder(this, userAgent, contentUri);
            default:
            	throw new IllegalStateException("Unsupported type: " + contentType);
        }
        
    }
	
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu){
	 	// Shuffle is offered only in the playlist view, and the playlist icon shows which view is
	 	// active; menu is kept for later icon changes.
	 	getMenuInflater().inflate(R.menu.menu_search, menu);
		menu.findItem(R.id.action_home).setIcon(R.drawable.as_home_off);
		menu.findItem(R.id.action_share).setVisible(false);
		
		
		if(fromFavs){
    		menu.findItem(R.id.action_shuffle).setVisible(true);
    		menu.findItem(R.id.favorites).setIcon(R.drawable.as_playlist_on);
    	} else{
    		menu.findItem(R.id.action_shuffle).setVisible(false);
    		menu.findItem(R.id.favorites).setIcon(R.drawable.as_playlist_off);
    	}
		this.menu = menu;
		return true;
	 }
	 
	 @Override
		public boolean onOptionsItemSelected(MenuItem item) {
		 	switch (item.getItemId()) {
		 		case R.id.action_home:
		 			onBackPressed();
			 		return true;
		 		
		 		case R.id.action_play:
		 			// Toggles stick mode. Turning it on shows the controller with no timeout;
		 			// turning it off sets toSearch so the overridden hide() lets the hide through,
		 			// while isPlayerButtonClicked makes it skip clearFocus.
		 			isPlayerButtonClicked = true;
			 		if(!playerStickMode){
			 			mediaController.show(0);
			 			playerStickMode = true;
			 			mediaController.clearFocus();
			 			menu.findItem(R.id.action_play).setIcon(R.drawable.as_player_on);
			 		} else {
			 			playerStickMode = false;
			 			toSearch = true;
			 			mediaController.hide();
			 			menu.findItem(R.id.action_play).setIcon(R.drawable.as_player_off);
			 		}
			 		isPlayerButtonClicked = false;
			 		return true;
		 		
		 		case R.id.action_shuffle:
		 			// Turning shuffle off turns next from a shuffle position into a playlist
		 			// index: with shuffle = [2,0,1] and next = 2 (playing shuffle[1] = 0), next
		 			// becomes 0 + 1 = 1, so playlist entry 1 comes next.
		 			if(shuffleMode){
		 				shuffleMode = false;
		 				if(next > 0)
		 					next = shuffle[next-1]+1;
		 				item.setIcon(R.drawable.as_shuffle_off);
		 				Toast.makeText(getApplicationContext(),R.string.shuffle_off, Toast.LENGTH_SHORT).show();
		 				
		 			} else{
		 				// Turning it on resets next to 0 before shuffling, so shuffle() moves
		 				// playlist entry 0 to the front.
		 				shuffleMode = true;
		 				next = 0;
		 				shuffle();
		 				item.setIcon(R.drawable.as_shuffle_on);
		 				Toast.makeText(getApplicationContext(),R.string.shuffle_on, Toast.LENGTH_SHORT).show();
			 			
		 			} 
		 			return true;
		 			
		 		case R.id.favorites:
		 			// Switches between the saved playlist and the last related results. Entering
		 			// copies the playlist into searchResults, while an empty playlist only shows a
		 			// toast; leaving restores searchResults_old, or leaves the activity when there
		 			// are none. preLast = 0 scrolls the refreshed list to the top.
		 			if (checkForAds() && interstitial.isLoaded()) {
		 				interstitial.show();
		 			}
		 			
		 			item.setChecked(true);
		 			preLast = 0;
		 			if(!fromFavs){
		 				if(pl != null && pl.getPlayList().size() > 0){
		 					searchResults.clear();
		 					for(int i=0; i< pl.getPlayList().size(); i++){
		 						searchResults.add(pl.getPlayList().get(i));
		 					}
				    		fromFavs = true;
				    		menu.findItem(R.id.action_shuffle).setVisible(true);
				    		item.setIcon(R.drawable.as_playlist_on);
				    		updateVideosFound();
				    		
		 				}else if(pl != null && pl.getPlayList().size() == 0){
		 					Toast.makeText(getApplicationContext(),R.string.err_empty_list, Toast.LENGTH_SHORT).show();
		 				}
		 				
		 			} else{
		 				searchResults.clear();
		 				fromFavs = false;
		 				menu.findItem(R.id.action_shuffle).setVisible(false);
		 				item.setIcon(R.drawable.as_playlist_off);
		 				if(searchResults_old.size() > 0){
		 					for(int i=0; i< searchResults_old.size(); i++){
		 						searchResults.add(searchResults_old.get(i));
		 					}
		 					updateVideosFound();
		 				} else
		 					onBackPressed();
			 		} 
			 		return true;
		 			
		 		case R.id.action_share:
		 				// Shares a plain-text recommendation through the system chooser.
		 				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		 		        sharingIntent.setType("text/plain");
		 		       String shareBody = "\nLet me recommend you this application\n\n"; 
		 		       shareBody += "https://play.google.com/store/apps/details?id=com.example.audio.play\n\n";
		 		        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Tunebox");
		 		        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		 		        startActivity(Intent.createChooser(sharingIntent, "Share link!"));
		 			return true;
		 			
		 		case R.id.action_repeat:
		 			// Cycles 0 → 1 → 2 → 0 (off, one, all), updating the icon and announcing the
		 			// mode.
		 			if(repeatMode == 0){
		 				repeatMode = 1;
		 				item.setIcon(R.drawable.as_repeat_on);
		 				Toast.makeText(getApplicationContext(),R.string.pl_repeat_one, Toast.LENGTH_SHORT).show();
		 			} else if(repeatMode == 1){
		 				repeatMode = 2;
		 				item.setIcon(R.drawable.as_repeat_all);
		 				Toast.makeText(getApplicationContext(),R.string.pl_repeat_all, Toast.LENGTH_SHORT).show();
		 			} else if(repeatMode == 2){
		 				repeatMode = 0;
		 				item.setIcon(R.drawable.as_repeat_off);
		 				Toast.makeText(getApplicationContext(),R.string.pl_repeat_off, Toast.LENGTH_SHORT).show();
		 			}
		 			return true;
		 	}
		 	// Items not handled here are left to the framework.
		 	return false;		
		}
	

	private void preparePlayer(boolean playWhenReady) {
		// Builds the shared player only when none exists, capturing contentUri through
		// getRendererBuilder; the state override drives auto-advance and the notification icon.
		// prepare runs once per player, while playWhenReady is applied on every call.
		if (player == null) {
            player = new DemoPlayer(getRendererBuilder()) {
            	 @Override
                 public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            		// Ready with playWhenReady shows a pause icon in the notification; ready
            		// without it shows a play icon.
            		if (spinner != null && playWhenReady && playbackState == STATE_BUFFERING){
            			// Playback requested while buffering: the spinner shown for the server
            			// request is hidden.
            			spinner.setVisibility(View.GONE);
            		} else if (playbackState == STATE_ENDED) {

						try {
							// At the end of a track repeat one replays it; otherwise playNext
							// advances, which also handles the end of the list.
							if (repeatMode == 1) {
								// Replaying under repeat-one, then keeping `next` one past the
								// replayed track as everywhere else; in the shuffled playlist
								// that is its shuffle position, which `next` already holds.
								int played = next;
								playAt(repeating);
								if(isPlayListPlaying && shuffleMode)
									next = played;
								else
									next = repeating + 1;
							} else
								playNext();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
            			// Static, so it counts finished tracks across activity instances.
            			listenedSongCount++;
            			
            			
            		} else if (playWhenReady && playbackState == STATE_READY) {
            			// Skipped until setCustomViewNotification has built a notification;
            			// reposting under id 0 replaces the shown one.
            			if(expandedView != null && notification != null && mNotificationManager != null){
                			expandedView.setImageViewResource(R.id.noti_play_pause, android.R.drawable.ic_media_pause);
            				notification.contentView = expandedView;
            				mNotificationManager.notify(0, notification);
            			}
            			
                    } else if (!playWhenReady && playbackState == STATE_READY) {
                    	if(expandedView != null && notification != null && mNotificationManager != null){
                			expandedView.setImageViewResource(R.id.noti_play_pause, android.R.drawable.ic_media_play);
            				notification.contentView = expandedView;
            				mNotificationManager.notify(0, notification);
            			}
                        
                    } 
            		super.onPlayerStateChanged(playWhenReady, playbackState);
                 }
                 
            };
            // Seeks to the saved position, 0 after a release, before preparing.
            player.seekTo(playerPosition);
            playerNeedsPrepare = true;
            // Runs the callback once as ready and playing so an existing notification shows the
            // pause icon for the new player.
            player.onPlayerStateChanged(true, DemoPlayer.STATE_READY);
            // The controller must be given each new player's control.
            mediaController.setMediaPlayer(player.getPlayerControl());
            
        }
        if (playerNeedsPrepare) {
            player.prepare();
            playerNeedsPrepare = false;
        }
        player.setPlayWhenReady(playWhenReady);
	}
	
	private void releasePlayer() {
        // Frees the player and nulls the static field so the next preparePlayer builds one for the
        // current contentUri; the start position goes back to 0.
        if (player != null) {
            playerPosition = 0;
            player.release();
            player = null;
        }
    }
	
	@Override
    public void onResume() {
		super.onResume();
        
		// An interstitial may show on returning to the activity once the ad interval has passed.
		if (checkForAds() && interstitial.isLoaded()) {
			interstitial.show();
		}
    }
	
	private void searchOnYoutube(String songId){
		
		// Asks the server for items related to songId; the reply, a JSON list, is handled in
		// onPostExecute. With no network nothing is requested and the list stays as it is. A tag
		// that does not start with "pos___" leaves curPos unchanged.
		if (checkForAds() && interstitial.isLoaded()) {
			interstitial.show();
		}
		if(this.isConnected()){
			fromFavs = false;
			httpAsyncTask = new HttpAsyncTask();
			httpAsyncTask.execute(getString(R.string.server)+"/ex.php?uid="+userToken+"&relatedToVideoId="+songId, songId);
	        spinner.setVisibility(View.VISIBLE);
		}
	}
	
	public static String GET(String url, String tag){
	     // Runs on the task's worker thread. A tag such as "pos___3" first sets the static curPos
	     // to 3, the text after the six-character prefix. A failed request is logged and yields
	     // "", which onPostExecute treats as no result.
	     String result = "";
	     if(tag != null && tag.startsWith("pos___"))
	    	 curPos = Integer.parseInt(tag.substring(6));
	     try {
	      HttpClient httpclient = new DefaultHttpClient();
	      HttpResponse httpResponse = httpclient.execute(new HttpGet(url));
	      result = EntityUtils.toString(httpResponse.getEntity());
	     } catch (Exception e) {
	         Log.d("InputStream", e.getLocalizedMessage());
	     }
	    
	     return result;
	}
	
	
	
	public boolean isConnected(){
	    ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
	        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	    if (networkInfo != null && networkInfo.isConnected()) 
	        return true;
	    else
	        return false;   
	} 
	
	/**
	 * Every server call goes through this task: urls[0] is the request URL and urls[1] the tag
	 * passed to GET. onPostExecute runs on the UI thread and branches on the reply's prefix.
	 */
	private class HttpAsyncTask extends AsyncTask<String, Void, String> {
	    @Override
	    protected String doInBackground(String... urls) {
	         
	        return GET(urls[0], urls[1]);
	    }
	    //onPostExecute displays the results of the AsyncTask.
	    @Override
	    protected void onPostExecute(String result) {

	    	
	        // Results of a cancelled task are dropped.
	        if(!isCancelled()){
	        	if(result.equals("")){
					spinner.setVisibility(View.GONE);
	        	} else if (result.startsWith("https://")) {
					try {
						releasePlayer();
						playerPosition = 0;
						contentUri = Uri.parse(result);
						preparePlayer(true);
						isPlayerButtonClicked = true;
						mediaController.show();
						String title = "";
						// Under repeat one the playlist title comes from repeating; otherwise
						// playNext has already moved next one past the track, so next-1, through
						// shuffle[] when shuffling, names it. Search results use curPos in both
						// cases.
						if(repeatMode == 1){
							if(!isPlayListPlaying){
								title = searchResults.get(curPos).getTitle();
							} else
								title = pl.getPlayList().get(repeating).getTitle();
						} else{
							if(!isPlayListPlaying){
								title = searchResults.get(curPos).getTitle();
							} else
								if(shuffleMode){
									title = pl.getPlayList().get(shuffle[next - 1]).getTitle();
								} else{
									title = pl.getPlayList().get(next - 1).getTitle();
								}
						}
						
						
						setSongTitle(title);
						mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						notification = setCustomViewNotification(title);
				        notification.flags |= Notification.FLAG_ONGOING_EVENT;
				        mNotificationManager.notify(0, notification);
			        
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if(result.startsWith("{\"pageInfo") || result.startsWith("{\"regionCode\":")) {
	        		
	        		// Cuts the leading "regionCode" field and keeps the rest:
	        		// {"regionCode":"XX","pageInfo":...} becomes {"pageInfo":...}.
	        		if(result.startsWith("{\"regionCode\":"))
	        			 result = "{" + result.substring(result.indexOf(",")+1);
	        		try {
		        		JSONObject jobj = new JSONObject(result);
		        			
	        			// Items with an empty videoId are skipped; each kept item goes to both
	        			// searchResults and searchResults_old so the latter can restore this list.
	        			JSONArray items = jobj.getJSONArray("items");
	        			for(int i=0;i<items.length();i++) {
	        			    JSONObject item = items.getJSONObject(i);
	        			    Object vid = item.getJSONObject("id").get("videoId");
	        			    if(!vid.toString().equals("")) {
			        			  JSONObject snippet = item.getJSONObject("snippet");
			        			  String title = snippet.getString("title");
			        			  String desc = "";
			        			  // Descriptions longer than 40 characters are cut to their first
			        			  // 39.
			        			  if(snippet.getString("description").length()>40)
			        				  desc = snippet.getString("description").substring(0, 39);
			        			  else
			        				  desc = snippet.getString("description");
			        			  if(desc != null && desc.length()!=0 && desc.equals("null"))
			        				  desc = "";
			        			  
			        			  Object thumbnail = snippet.getJSONObject("thumbnails").get("medium");
			        			  String duration = snippet.getString("duration");
			        			  SongItem vi = new SongItem();
			        			  vi.setTitle(title);
			        			  vi.setId(vid.toString());
			        			  vi.setDuration(duration);
			        			  searchResults.add(vi);
			        			  searchResults_old.add(vi);
	        			    }
	        			   
	        			}
	        			
					} catch (Exception e) {
						// A parse error keeps the items added so far; the list is still refreshed
						// below.
						Log.e(getClass().toString(), e.getMessage());
					}
	        			
					updateVideosFound();
					spinner.setVisibility(View.VISIBLE);
					
					try {
						// After the list is shown, requests the stream for playingSongId with tag
						// "pos___0", so curPos is 0 and the title comes from the first list entry.
						httpAsyncTask = new HttpAsyncTask();
						httpAsyncTask.execute(getString(R.string.server)+"/ex.php?uid="+userToken+"&u="+URLEncoder.encode(playingSongId, "UTF-8"), "pos___0");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else if (result.startsWith("0")){
					// A reply starting with "0" is reported as a playback error and playNext moves
					// on.
					Toast.makeText(getBaseContext(),R.string.err_play, Toast.LENGTH_SHORT).show();
					spinner.setVisibility(View.GONE);
					try {
						playNext();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}	
				} else{
					// Any other reply is reported as unexpected and playback does not move on.
					Toast.makeText(getBaseContext(),R.string.err_exceptional_resp, Toast.LENGTH_SHORT).show();
					spinner.setVisibility(View.GONE);
				}
			}
			     
	    }
	}
	
	private void updateVideosFound() {
		// Installs a new adapter over searchResults on every call, then restores the scroll
		// position from preLast and hides the spinner.
		ArrayAdapter<SongItem> resultsAdapter = new ArrayAdapter<SongItem>(
				videosFound.getContext(), R.layout.activity_main, searchResults){
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {

				/* create a new view of my layout and inflate it in the row */
				try {
					// Rows are recycled, so listeners, checkbox state and highlight are all reset
					// on each bind.
					if (convertView == null) {
						convertView = getLayoutInflater().inflate(R.layout.song_item, parent, false);
					}
					 convertView.setClickable(true);
					 convertView.setFocusable(true);
					 
					 convertView.setOnClickListener(new View.OnClickListener() {
			                @Override
			                public void onClick(final View v) {
			                	try {
				                    	String duration = searchResults.get(position).getDuration();
				                    	String[] durationParts = duration.split(":");
				                    	clicked = position;
				                    	// Durations are "m:ss" or "h:mm:ss": three parts, or more
				                    	// than 40 minutes, are refused. "1:02:03" and "45:10" are
				                    	// refused; "40:59" plays.
				                    	if ((durationParts.length > 2) || (durationParts.length == 2 && Integer.parseInt(durationParts[0]) > 40)) {
				                    		Toast.makeText(getApplicationContext(),R.string.err_long, Toast.LENGTH_SHORT).show();
				                    	} else {
					                    	// Where playback draws from is fixed at click time by
					                    	// the current view.
					                    	if(fromFavs)
					    	 					isPlayListPlaying = true;
					    	 				else
					    	 					isPlayListPlaying = false;
					                    	
					                    	if (checkForAds() && interstitial.isLoaded()) {
					             				interstitial.show();
					             			}
					                    	spinner.setVisibility(View.VISIBLE);
					                    	
					                    	if(!isPlayListPlaying){
					                    			// A search-row click starts a related search for
					                    			// that song and clears both result lists; row 0 is
					                    			// then treated as current, so curPos and repeating
					                    			// are 0 and next is 1.
					                    			playingSongId = searchResults.get(position).getId();
					                    			searchResults.clear();
					                    			searchResults_old.clear();
					                    			searchOnYoutube(playingSongId);
					                    			curPos = 0; //the first one
					                    			repeating = curPos;
					                    			next = 1;
					                    			
					                    			clicked = curPos;
					                    	} else {
					                    		try {
					                    			// A playlist click plays that row. With shuffle on,
					                    			// shuffle() runs while next still holds the clicked
					                    			// index, moving it to the front, and next = 0 makes
					                    			// playNext play it first. Under repeat one playAt
					                    			// plays it directly.
					                    			next = position;
					                    			repeating = next;
					                    			
					                    			if(repeatMode == 1){
					                    				playAt(repeating);
					                    			} else {
						                    			if (shuffleMode) {
															shuffle();
															next = 0;
						                    			}
						                    			playNext();
					                    			}
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
					                    	}
					                    	((ArrayAdapter)videosFound.getAdapter()).notifyDataSetChanged();
				                    	}
		                		
			                } catch (Exception e) {
			                	e.printStackTrace();
			                }
			                }
			            });	
					
					TextView videoTitle,videoDuration;
					videoTitle = (TextView) convertView.findViewById(R.id.video_title);
					videoDuration = (TextView) convertView.findViewById(R.id.video_duration);
					CheckBox cb_fav = (CheckBox) convertView.findViewById(R.id.favorite);
					
					// object item based on the position
					if(searchResults.size() == 0)
						return null;
					
					final SongItem searchResult = searchResults.get(position);
					
						videoTitle.setText(searchResult.getTitle());
						videoDuration.setText(searchResult.getDuration());
						
						// The listener is removed before setChecked so a recycled row's old
						// listener does not add or remove a song while the box is set to match the
						// playlist.
						if(pl.isOnList(searchResult) != -1){
							cb_fav.setOnCheckedChangeListener(null);
				            cb_fav.setChecked(true);
				            
						} else{
							cb_fav.setOnCheckedChangeListener(null);
							cb_fav.setChecked(false);
							
						}
						// The row whose position equals clicked gets the highlighted background.
						if(position == clicked){
							convertView.setBackground(getResources().getDrawable(R.drawable.as_song_bg_on));
						} else
							convertView.setBackground(getResources().getDrawable(R.drawable.as_song_bg));
						
						// Checking adds the song, with a toast only when it was new, and saves;
						// unchecking removes it, saves and, in the playlist view, rebuilds the
						// list from the playlist. Either way shuffle is reset to the identity
						// order sized to the playlist, dropping any shuffled order.
						cb_fav.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				            @Override
				            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				            	 if (isChecked){
				            		 boolean isNewlyAdded = pl.addSong(searchResult);
				            		 
				            		 if (isNewlyAdded) {
										Toast.makeText(getApplicationContext(),R.string.pl_song_added, Toast.LENGTH_SHORT).show();

									}
				             		savePlayList(pl);
				             		
				            	 } else {
				                 		pl.removeSong(searchResult);
				                 		Toast.makeText(getApplicationContext(),R.string.pl_song_removed, Toast.LENGTH_SHORT).show();
				                 		savePlayList(pl);
				                 		if(fromFavs){
				                 			searchResults.clear();
				                 			for(int i=0; i< pl.getPlayList().size(); i++){
				                 				searchResults.add(pl.getPlayList().get(i));
				                 			}
				                 			
				                 			updateVideosFound();
				                 			
				                 		}
				            	 }
				            	 shuffle = new int[pl.getPlayList().size()];
				             	for (int i = 0; i < shuffle.length; i++) {
				 					shuffle[i] = i;
				 				}
				             	
				            }
			            });
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				return convertView;
			}	

			
			
		};

		videosFound.setAdapter(resultsAdapter);

		//update the UI
		resultsAdapter.notifyDataSetChanged();

		// preLast 0 scrolls to the top. Otherwise row preLast-2 is selected after layout, and the
		// pre-draw listener cancels draws until that row is first visible, then removes itself;
		// with preLast = 10, row 8 ends up at the top.
		if (preLast == 0) 
			videosFound.setSelection(preLast);
		 else { 
			 final int positionToSave = preLast- 2;
			 videosFound.post(new Runnable() { 
				 @Override 
				 public void run() { 
					 videosFound.setSelection(positionToSave); } }); 
			 videosFound.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() { 
				 public boolean onPreDraw() { 
					 if (videosFound.getFirstVisiblePosition() == positionToSave) { 
						 videosFound.getViewTreeObserver().removeOnPreDrawListener(this); 
						 return true; 
					 } 
					 return false; 
				 } 
			 }); 
		 }
		
		spinner.setVisibility(View.GONE);
		
	}
	
	/**
	 * next is the row to highlight and preNext the row to reset: -100 means none to reset, any
	 * other negative resets row 0. getView with a null convertView builds fresh views, so the
	 * lasting highlight comes from clicked, which the adapter paints after notifyDataSetChanged.
	 */
	public void updateSelection(int next, int preNext){
		if(preNext != -100){
			if(preNext <0)
				videosFound.getAdapter().getView(0,null,videosFound).setBackground(getResources().getDrawable(R.drawable.as_song_bg));
			else
				videosFound.getAdapter().getView(preNext,null,videosFound).setBackground(getResources().getDrawable(R.drawable.as_song_bg));

		}
		videosFound.getAdapter().getView(next,null,videosFound).setBackground(getResources().getDrawable(R.drawable.as_song_bg_on));
		clicked = next;
		((ArrayAdapter)videosFound.getAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * Plays the track at position without advancing: next is set to position itself, not one past
	 * it. In the playlist an out-of-range position is ignored. The "pl___" tag leaves curPos
	 * unchanged.
	 */
	public void playAt(int position) {
		if(isPlayListPlaying){
			if (position < pl.getPlayList().size()) {
				try {
					next = position;
					httpAsyncTask = new HttpAsyncTask();
					httpAsyncTask.execute(getString(R.string.server)+"/ex.php?uid="+userToken+"&u="
							+URLEncoder.encode(pl.getPlayList().get(position).getId(), "UTF-8"), "pl___"+String.valueOf(position));
					spinner.setVisibility(View.VISIBLE);

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		} else{
			try {
				next = position;
				httpAsyncTask = new HttpAsyncTask();
				httpAsyncTask.execute(getString(R.string.server)+"/ex.php?uid="+userToken+"&u="
						+URLEncoder.encode(searchResults.get(position).getId(), "UTF-8"), "pl___"+String.valueOf(position));
				spinner.setVisibility(View.VISIBLE);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}	
	}
	
	/**
	 * Requests the entry at next and leaves next one past it; the stream arrives later in
	 * onPostExecute. At the end of the list, repeat all restarts from the first entry, otherwise a
	 * toast is shown and the notification cancelled.
	 */
	public void playNext() throws InterruptedException {
		
		if(isPlayListPlaying){
			if (next < pl.getPlayList().size()) {
				try {
					// Repeat one steps back one so the track just played is requested again.
					if (repeatMode == 1) {
						if (next > 0)
							next--;
					}

					// Shuffle maps position next to playlist index shuffle[next]; highlighting and
					// repeating use that playlist index.
					if (shuffleMode) {
						httpAsyncTask = new HttpAsyncTask();
						httpAsyncTask.execute(getString(R.string.server)+"/ex.php?uid="+userToken+"&u="
								+URLEncoder.encode(pl.getPlayList().get(shuffle[next]).getId(), "UTF-8"), "pl___"+String.valueOf(shuffle[next]));
						// At position 0 there is no earlier row to reset.
						if(next > 0)
							updateSelection(shuffle[next], shuffle[next-1]);
						else
							updateSelection(shuffle[next], -100);
						
						repeating = shuffle[next];
					} else {
						httpAsyncTask = new HttpAsyncTask();
						httpAsyncTask.execute(getString(R.string.server)+"/ex.php?uid="+userToken+"&u="
								+URLEncoder.encode(pl.getPlayList().get(next).getId(), "UTF-8"), "pl___"+String.valueOf(next));
						if(next > 0)
							updateSelection(next, next-1);
						else
							updateSelection(next, -100);
						
						repeating = next;
					}
					next++;

					spinner.setVisibility(View.VISIBLE);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else
				if(repeatMode == 2){
					// Clears the last row's highlight and restarts from position 0.
					Toast.makeText(getApplicationContext(),R.string.pl_repeat_end, Toast.LENGTH_SHORT).show();
					if(!shuffleMode)
						updateSelection(0, next-1);
					next = 0;
				 	playNext(); 
				 	
				} else{
					Toast.makeText(getApplicationContext(),R.string.pl_ended, Toast.LENGTH_SHORT).show();
					mNotificationManager.cancel(0);
				}
				
		} else if (next < searchResults.size()) {
					
					// In search results a next of 0 or less is raised by one, so 0 goes to row 1
					// and -1 to row 0.
					if (next <= 0)
						next++;
					try {
						if (repeatMode == 1) {
							if (next >= 1)
								next--;
						}
						
						httpAsyncTask = new HttpAsyncTask();
						httpAsyncTask.execute(getString(R.string.server)+"/ex.php?uid="+userToken+"&u="
								+URLEncoder.encode(searchResults.get(next).getId(), "UTF-8"), "pl___"+String.valueOf(next));
						// Clamped to 0 so updateSelection resets a real row.
						int preNext = next - 1;
						if(preNext < 0)
							preNext = 0;
						updateSelection(next, preNext);
						
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// curPos follows the played row so onPostExecute shows its title.
					curPos = next;
					repeating = next;
					next++;
					spinner.setVisibility(View.VISIBLE);
		} else
					if(repeatMode == 2){
						// At the end of search results repeat all restarts from row 0 through next
						// = -1; otherwise playback stops with a toast and the notification is
						// cancelled.
						Toast.makeText(getApplicationContext(),R.string.pl_repeat_end, Toast.LENGTH_SHORT).show();
						next = -1;
					 	playNext(); 
					 	
					} else{
						Toast.makeText(getApplicationContext(),R.string.pl_ended, Toast.LENGTH_SHORT).show();
						mNotificationManager.cancel(0);
					}
	}
	
	public void playPrev() {
		// next is one past the current track, so stepping back two and calling playNext plays the
		// one before: next = 3 becomes 1, row 1 plays and next ends at 2. In search results next =
		// 2 drops to -1, which playNext raises to row 0. A next of 1 or less only shows a toast.
		if (next > 1) {
			if(!isPlayListPlaying){
				if(next == 2)
					next--;
			}
			next--;
			next--;
			try {
				playNext();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		} else if (next <= 1) {
			Toast.makeText(getApplicationContext(),R.string.pl_prev, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void shuffle() {
	    // Fisher–Yates shuffle of shuffle[], then the entry equal to next is swapped to position 0
	    // so that track plays first. next must be a playlist index present in the array.
	    Random random = new Random();
	    for (int i = shuffle.length - 1; i > 0; i--) {
	      int another = random.nextInt(i+1);
	      int temp = shuffle[i];
	      shuffle[i] = shuffle[another];
	      shuffle[another] = temp;
	    }
	    // move the current track to the front of the shuffled order
	    int index = 0;
	    for(index=0; index<shuffle.length; index++){
	    	if(shuffle[index] == next)
	    		break;
	    }
	    int temp = shuffle[0];
    	shuffle[0] = next;
    	shuffle[index] = temp;
	}
	
	/**
	 * Notification next button: sends a synthetic media-next key up through the controller, so the
	 * same repeat and end-of-list rules apply; does nothing without a player.
	 */
	public static class NextButtonListener extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(player != null && player.getPlayerControl()!=null)
				mediaController.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
		}
	}
	/**
	 * Notification play/pause button: toggles the player directly and reposts the notification
	 * with the matching icon. It uses expandedView and notification from
	 * setCustomViewNotification, and the controller is shown afterwards.
	 */
	public static class SwitchButtonListener extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(player != null && player.getPlayerControl()!=null){
				if (player.getPlayerControl().isPlaying()) {
					player.getPlayerControl().pause();
					expandedView.setImageViewResource(R.id.noti_play_pause, android.R.drawable.ic_media_play);
	    			notification.contentView = expandedView;
					mNotificationManager.notify(0, notification);

				} else {
					player.getPlayerControl().start();
					expandedView.setImageViewResource(R.id.noti_play_pause, android.R.drawable.ic_media_pause);
	    			notification.contentView = expandedView;
					mNotificationManager.notify(0, notification);
				}
				mediaController.show();
			}
		}
	}
	/**
	 * Notification previous button: sends a synthetic media-previous key up through the
	 * controller; does nothing without a player.
	 */
	public static class PrevButtonListener extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(player != null && player.getPlayerControl()!=null)
				mediaController.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
		}
	}
	/**
	 * Builds the custom notification for title and stores it and its views in the static fields
	 * used by the state callback and SwitchButtonListener. Callers set the ongoing flag and post
	 * it under id 0.
	 */
	private Notification setCustomViewNotification(String title){
		Intent resultIntent = new Intent(getApplicationContext(), PlayerActivity.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(PlayerActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		
		expandedView = new RemoteViews(getPackageName(), R.layout.notification);
		expandedView.setTextViewText(R.id.text_view, "   " + title);
	
		
		// The request code is the current time cut to int, so each rebuild gets a distinct
		// PendingIntent for reopening the activity.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), resultIntent, 0);
		// Starts with the pause icon, since a notification is built when a track starts.
		expandedView.setImageViewResource(R.id.noti_play_pause, android.R.drawable.ic_media_pause);
		expandedView.setImageViewResource(R.id.noti_next, android.R.drawable.ic_media_next);
		expandedView.setImageViewResource(R.id.noti_prev, android.R.drawable.ic_media_previous);
		notification = new NotificationCompat.Builder(getApplicationContext())
				 .setSmallIcon(R.drawable.as_logo)
				 .setAutoCancel(true)
				 .setContentIntent(resultPendingIntent)
				 .setContentText(title)
				 .setContentTitle(title).build();
		
		notification.contentView = expandedView;
		
		
		// Each button broadcasts to its own receiver class; the three intents target different
		// classes, so sharing request code 0 keeps them apart.
		Intent switchIntent = new Intent(this, SwitchButtonListener.class);
		PendingIntent pendingSwitchIntent = PendingIntent.getBroadcast(this, 0, switchIntent, 0);
		expandedView.setOnClickPendingIntent(R.id.noti_play_pause, pendingSwitchIntent);
		
		Intent nextSongIntent = new Intent(this, NextButtonListener.class);
		PendingIntent pendingNextSongIntent = PendingIntent.getBroadcast(this, 0, nextSongIntent, 0);
		expandedView.setOnClickPendingIntent(R.id.noti_next, pendingNextSongIntent);
		
		Intent prevSongIntent = new Intent(this, PrevButtonListener.class);
		PendingIntent pendingPrevSongIntent = PendingIntent.getBroadcast(this, 0, prevSongIntent, 0);
		expandedView.setOnClickPendingIntent(R.id.noti_prev, pendingPrevSongIntent);

		return notification;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState){
		// In stick mode scrolling re-shows the controller with no timeout and takes focus away
		// from it.
		if(playerStickMode){
			mediaController.show(0);
			mediaController.clearFocus();
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		
	}
	
	
	private boolean checkForAds(){
		// True once AD_FREQUENCY seconds have passed since the stored ad time. With lastAdTime =
		// 1000: at now = 1500, 900 < 1000 gives false; at now = 1700, 1100 is not below 1000, so
		// true. With no stored time it is 0, so an ad is due at once.
		long now = System.currentTimeMillis()/1000;
		lastAdTime = prefs.getLong("lastAdTime", 0);
		
		if((now - AD_FREQUENCY) < lastAdTime){
			return false;
		} else
			return true;
	}
	
	/**
	 * Cancels the pending request, releases the player and stops call monitoring. Only the
	 * in-memory playlist is cleared; the saved copy in prefs is untouched.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if(httpAsyncTask!=null)
			httpAsyncTask.cancel(true);
		finish();
		// Id 0 is the one every track posts, so this clears the player notification.
		if (mNotificationManager != null)
			mNotificationManager.cancel(0);
		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if(mgr != null) { 
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		// Nulling it stops the state callback from reposting the notification.
		notification = null;
		releasePlayer();
		searchResults.clear();
		pl.getPlayList().clear();

	}
	
}
