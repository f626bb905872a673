/*
 * Bound service that streams a book's chapters through one static MediaPlayer and keeps the
 * playback notification in step. A client binds, gets the instance from MyBinder, calls setBook
 * and setSong, then calls play. play prepares the chapter URL asynchronously, and onPrepared
 * starts playback only while the detail fragment is visible or the layout is two-pane. State
 * changes call showNotification, which hands off to MediaNotificationManager when the notification
 * preference is on. Notification taps come back as pause, start, next, prev or stop, and with loop
 * play on, onCompletion moves to the next chapter.
 */
package com.taltalin.abfrclasfr.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.taltalin.abfrclasfr.MyApplication;
import com.taltalin.abfrclasfr.model.Book;
import com.taltalin.abfrclasfr.receivers.MediaNotificationManager;
import com.taltalin.abfrclasfr.singleton.StateSingleton;
import com.taltalin.abfrclasfr.util.LogHelper;
import com.taltalin.abfrclasfr.util.PreferencesHelper;

public class MusicService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
    /**
     * Static, so it outlives a service instance and initMediaPlayer reuses it in a new one; the
     * listeners are pointed at the current instance.
     */
    static MediaPlayer mMediaPlayer;
    WifiManager.WifiLock mWifiLock;
    private int audioPos;
    TrackChangeListener trackChangeListener;
    private Book mBook;
    private MediaNotificationManager mMediaNotificationManager;
    private boolean mStarted = false;

    private final IBinder myBind= new MyBinder();


    @Override
    public void onCreate(){
        super.onCreate();
        audioPos = 0;
        initMediaPlayer();
    }

    public void initMediaPlayer(){
        if(mMediaPlayer==null)
            mMediaPlayer=new MediaPlayer();

        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        // Keeps Wi-Fi awake while streaming. It is released in onUnbind or onDestroy, and every
        // call here acquires a new lock.
        mWifiLock=((WifiManager) MyApplication.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
        mWifiLock.acquire();
    }

    /**
     * reset returns the player to idle so setDataSource is accepted whatever state it was in.
     * Requires mBook to be set and audioPos to be a valid chapter index.
     */
    public void play(){
        mMediaPlayer.reset();

        Uri url = Uri.parse(mBook.getChapters().get(audioPos).getLink());

        try {
            mMediaPlayer.setDataSource(getApplicationContext(), url);
            mMediaPlayer.prepareAsync();
            // Stays false until onPrepared starts the chapter, so onCompletion does not advance in
            // the meantime.
            mStarted = false;
            if (trackChangeListener != null)
                trackChangeListener.onTrackChanged(audioPos);
            showNotification();
        } catch(IllegalStateException e) {
            Log.e("MUSIC SERVICE", "Error setting data source", e);
        } catch(Exception e) {
            Log.e("MUSIC SERVICE", "Error setting data source", e);
        }
    }

    public void showNotification(){
        boolean pref_notification = PreferencesHelper.getConfigSetting(this, "pref_notification");
        if (pref_notification) {
            StateSingleton singletoon = StateSingleton.getInstance();
            boolean isDetailVisible = singletoon.getVisibleFragment() == StateSingleton.FRAGMENT_DETAIL;
            boolean isTwopane = singletoon.isTwopane();
            // Same visibility rule as onPrepared; when neither holds, the existing notification is
            // left unchanged.
            if (isDetailVisible || isTwopane) {
                try {
                    // If setBook has not run, the manager is null; the exception is caught and
                    // printed, and playback is unaffected.
                    mMediaNotificationManager.prepareAsyncNotification(audioPos);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        StateSingleton singleton = StateSingleton.getInstance();
        // When this fails, the chapter stays prepared but silent and mStarted stays false.
        if(singleton.getVisibleFragment() == StateSingleton.FRAGMENT_DETAIL || singleton.isTwopane()) {
            mp.start();
            mStarted = true;
            if (trackChangeListener != null)
                trackChangeListener.onAudioStarted();
            showNotification();
        }
    }

    public MediaPlayer getMediaPlayer(){
        return mMediaPlayer;
    }

    public void setSong(int songIndex){
        audioPos = songIndex;
    }

    public void setBook(Book book){
        mBook = book;
        mMediaNotificationManager = null;
        // The constructor cancels the app's notifications, so the old book's notification is
        // cleared when the book changes.
        mMediaNotificationManager = new MediaNotificationManager(this, mBook);

    }


    @Override
    public IBinder onBind(Intent intent) {
        return myBind;
    }

    @Override
    public boolean onUnbind(Intent intent){
        if(mWifiLock!=null)
            mWifiLock.release();
        if(mMediaNotificationManager!=null)
            mMediaNotificationManager.stopNotification();

        // Returning false means onRebind is not called when a client binds again.
        return false;
    }

    @Override
    public void onDestroy() {
        // A service that was started, or never unbound, still holds its lock here.
        if(mWifiLock!=null && mWifiLock.isHeld())
            mWifiLock.release();
        super.onDestroy();
    }

    public class MyBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    public void pause(){
        mMediaPlayer.pause();
        mStarted = false;
        showNotification();
    }

    public void start(){
        mMediaPlayer.start();
        mStarted = true;
        showNotification();
    }

    public void prev(){
        // At chapter 0 this stays 0, so the first chapter restarts.
        audioPos = Math.max(0, audioPos - 1);
        play();
    }

    public void next(){
        if(mBook!=null){
            // Clamped to the last chapter: with 5 chapters at index 4, min(4, 5) keeps 4 and
            // replays that chapter.
            audioPos = Math.min(mBook.getChapters().size() - 1, audioPos + 1);
            play();
        }
    }

    public void stop(){
        LogHelper.d("MusicService stop");
        if(mMediaNotificationManager!=null)
            mMediaNotificationManager.stopNotification();
        if(mMediaPlayer!=null)
            mMediaPlayer.stop();

        mStarted = false;
    }

    public void stopNotification(){
        if(mMediaNotificationManager!=null)
            mMediaNotificationManager.stopNotification();
    }


    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        boolean pref_loopplay = PreferencesHelper.getConfigSetting(this, "pref_loopplay");
        // Only a chapter that actually started advances, and only with the loop-play preference
        // on.
        if(pref_loopplay && mStarted){
            mStarted = false;
            next();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        LogHelper.e("MusicService onError " + what + " " + extra);
        // Returning false makes MediaPlayer call onCompletion next, so with loop play on, a
        // chapter that started and then failed moves on to the next one.
        return false;
    }


    public void setTrackChangeListener(TrackChangeListener trackChangeListener){
        this.trackChangeListener = trackChangeListener;
    }

    public interface TrackChangeListener{
        void onTrackChanged(int audioPos);
        void onAudioStarted();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it, passing a null
        // intent.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent){
        LogHelper.d("MusicService onTaskRemoved");
        // Removing the app from the recent tasks clears the notification and stops the service.
        if(mMediaNotificationManager!=null)
            mMediaNotificationManager.stopNotification();
        stopSelf();
    }
}
