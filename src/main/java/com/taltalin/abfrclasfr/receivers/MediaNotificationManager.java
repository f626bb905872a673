/*
 * Builds and posts the media-style playback notification for a MusicService and turns taps on its
 * buttons back into service calls. The service makes one instance per book.
 * prepareAsyncNotification records the chapter position and, until a thumbnail is cached,
 * downloads it in a background task before calling showNotification. showNotification builds the
 * notification from the book, the position and the MediaPlayer state, registers this object for
 * the five action broadcasts and posts it under one ID. onReceive maps each action to a
 * MusicService method.
 */
package com.taltalin.abfrclasfr.receivers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.taltalin.abfrclasfr.MyApplication;
import com.taltalin.abfrclasfr.R;
import com.taltalin.abfrclasfr.activities.BookListActivity;
import com.taltalin.abfrclasfr.model.Book;
import com.taltalin.abfrclasfr.services.MusicService;
import com.taltalin.abfrclasfr.util.LogHelper;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Registered only at runtime by showNotification against the service context, with a filter
 * holding just the ACTION_ strings.
 */
public class MediaNotificationManager extends BroadcastReceiver {
    private static final int REQUEST_CODE = 100;
    private static final int NOTIFICATION_ID = 1;

    /**
     * Each PendingIntent built in the constructor wraps one of these actions and targets this
     * app's package, and onReceive switches on them.
     */
    public static final String ACTION_PAUSE = "action_pause";
    public static final String ACTION_PLAY = "action_play";
    public static final String ACTION_PREV = "action_prev";
    public static final String ACTION_NEXT = "action_next";
    public static final String ACTION_STOP_CASTING = "action_stop_cast";

    private static final String NOTIFICATION_CHANNEL_ID = "nowplaying";
    /**
     * Resolved when the class loads, so MyApplication's context must already be available before
     * this class is first used.
     */
    private static final String NOTIFICATION_CHANNEL_NAME =
            MyApplication.getAppContext()
                        .getString(R.string.app_name_short);

    private boolean mStarted = false;
    /**
     * Null for an instance made by the no-argument constructor.
     */
    private MusicService mService;
    /**
     * Index into mBook's chapters; it picks the title and decides whether the Previous and Next
     * buttons appear.
     */
    private int mPos;
    private Book mBook;
    /**
     * Stays null until a download succeeds, and while it is null each prepareAsyncNotification
     * call downloads again.
     */
    private Bitmap mBitmap;
    private MediaSessionCompat.Token mSessionToken;
    private NotificationManagerCompat mNotificationManager;
    private PendingIntent mPauseIntent;
    private PendingIntent mPlayIntent;
    private PendingIntent mPreviousIntent;
    private PendingIntent mNextIntent;
    private PendingIntent mStopCastIntent;

    public MediaNotificationManager(){
        mService = null;
    }

    public MediaNotificationManager(MusicService service, Book book) {

        mService = service;
        mBook = book;
        mNotificationManager = NotificationManagerCompat.from(mService);
        String pkg = mService.getPackageName();
        // All five intents share REQUEST_CODE but carry different actions, so they remain separate
        // PendingIntents; FLAG_CANCEL_CURRENT replaces any earlier one with the same action.
        mPauseIntent = PendingIntent.getBroadcast(mService, REQUEST_CODE,
                new Intent(ACTION_PAUSE).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mPlayIntent = PendingIntent.getBroadcast(mService, REQUEST_CODE,
                new Intent(ACTION_PLAY).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mPreviousIntent = PendingIntent.getBroadcast(mService, REQUEST_CODE,
                new Intent(ACTION_PREV).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mNextIntent = PendingIntent.getBroadcast(mService, REQUEST_CODE,
                new Intent(ACTION_NEXT).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mStopCastIntent = PendingIntent.getBroadcast(mService, REQUEST_CODE,
                new Intent(ACTION_STOP_CASTING).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        // Clears the app's existing notifications, so when MusicService.setBook creates a new
        // manager the previous book's notification disappears.
        mNotificationManager.cancelAll();
    }

    /**
     * Returns null when built without a service. Otherwise it needs mBook's chapter list to be
     * non-null and mPos to be a valid index into it.
     */
    private Notification createNotification() {
        if (mService == null) {
            return null;
        }

        NotificationCompat.Builder notificationBuilder;
        // Notification channels are only supported on Android O+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Recreating a channel with an existing ID on every rebuild does not add a second
            // channel.
            final NotificationChannel notificationChannel =
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME,
                            NotificationManager.IMPORTANCE_LOW);

            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{
                    100, 200, 300, 400, 500, 400, 300, 200, 400});

            NotificationManager notificationManager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

        }
        notificationBuilder = new NotificationCompat.Builder(mService, NOTIFICATION_CHANNEL_ID);

        int playPauseButtonPosition = 0;
        // If skip to previous action is enabled
        if (mPos > 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_backward,
                    "Previous", mPreviousIntent);

            // If there is a "skip to previous" button, the play/pause button will
            // be the second one. We need to keep track of it, because the MediaStyle notification
            // requires to specify the index of the buttons (actions) that should be visible
            // when in compact view.
            playPauseButtonPosition = 1;
        }


        MediaPlayer mediaPlayer = mService.getMediaPlayer();
        // Play or pause button, depending on the current state.
        if (mediaPlayer.isPlaying()) {
            notificationBuilder.addAction(new NotificationCompat.Action(
                    R.drawable.ic_pause, "Pause",
                    mPauseIntent));
        } else {
            notificationBuilder.addAction(new NotificationCompat.Action(
                    R.drawable.ic_play, "Play",
                    mPlayIntent));
        }

        // If skip to next action is enabled
        if (mPos < mBook.getChapters().size() - 1) {
            notificationBuilder.addAction(R.drawable.ic_skip_forward,
                    "Next", mNextIntent);
        }


        // When no thumbnail is cached, the large icon comes from a mipmap whose name is stored in
        // the urlCode string resource.
        Bitmap art = mBitmap;
        if(art==null){
            String logo = MyApplication.getAppContext().getString(R.string.urlCode);
            Resources resources = MyApplication.getAppContext().getResources();
            String package_name = MyApplication.getAppContext().getPackageName();
            final int resID = resources.getIdentifier(logo , "mipmap" , package_name);
            art = BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), resID);
        }




        notificationBuilder
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(
                                playPauseButtonPosition)  // show only play/pause in compact view
                        .setMediaSession(mSessionToken))
                .setSmallIcon(R.drawable.ic_notification)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setUsesChronometer(true)
                .setContentTitle(mBook.getChapters().get(mPos).getChapter())
                .setContentText(mBook.getTitle())
                .setContentIntent(createContentIntent())
                .setLargeIcon(art)
                .setColor(MyApplication.getAppContext().getResources().getColor(R.color.primary));


        // Ongoing while playing, so it cannot be swiped away; when paused it can be dismissed.
        if (mediaPlayer.isPlaying()) {
            notificationBuilder.setOngoing(true);
        } else {
            notificationBuilder.setOngoing(false);
        }
        return notificationBuilder.build();
    }

    /**
     * Removes the notification, stops listening for button broadcasts and leaves foreground state.
     * unregisterReceiver throws IllegalArgumentException when this receiver is not registered, and
     * an instance with no service throws NullPointerException; both are caught, and the steps
     * after the failing call are skipped.
     */
    public void stopNotification() {
        LogHelper.d("stopNotification");
        try {
            mNotificationManager.cancelAll();
            mService.unregisterReceiver(this);
            mService.stopForeground(true);

        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (RuntimeException ex) {
            ex.printStackTrace();

        }
    }


    /**
     * Stores the position first, so a notification built later, possibly after the download, shows
     * the right chapter.
     */
    public void prepareAsyncNotification(int pos) {
        mPos = pos;
        if(mBitmap==null){
            new GetThumbnailBitmap().execute(mBook.getUrl_thumbnail());
        }else{
            showNotification();
        }
    }

    /**
     * Posting with the fixed NOTIFICATION_ID replaces the previous notification instead of adding
     * another.
     */
    public void showNotification() {
        Notification notification = createNotification();
        if (notification != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_NEXT);
            filter.addAction(ACTION_PAUSE);
            filter.addAction(ACTION_PLAY);
            filter.addAction(ACTION_PREV);
            filter.addAction(ACTION_STOP_CASTING);

            // Unregistering first keeps a single registration even though this runs on every state
            // change; the exception thrown when it is not yet registered is ignored.
            try{
                mService.unregisterReceiver(this);
            }
            catch(Exception ex){}

            mService.registerReceiver(this, filter);
            mService.stopForeground(true);

            mStarted = true;
            mNotificationManager.notify(NOTIFICATION_ID, notification);

        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            mService.unregisterReceiver(this);
        }catch(Exception ex){}

        String action = intent.getAction();
        switch (action) {
            case ACTION_PAUSE:
                mService.pause();
                break;
            case ACTION_PLAY:
                mService.start();
                break;
            case ACTION_NEXT:
                mService.next();
                break;
            case ACTION_PREV:
                mService.prev();
                break;
            case ACTION_STOP_CASTING:
                mService.stop();
                break;
        }
    }
    /**
     * Creates Content {@link PendingIntent}.
     */
    private PendingIntent createContentIntent() {
        // Reopens BookListActivity with the book's id_librivox, title and current chapter as
        // extras; FLAG_ACTIVITY_SINGLE_TOP reuses the activity if it is already on top.
        // FLAG_CANCEL_CURRENT below makes the extras carry the current mPos.
        Intent openUI = new Intent(mService, BookListActivity.class);
        openUI.putExtra("item_id",mBook.getId_librivox());
        openUI.putExtra("item_title",mBook.getTitle());
        openUI.putExtra("item_now_playing_track",mPos);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return PendingIntent.getActivity(mService, REQUEST_CODE, openUI, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Downloads off the main thread; onPostExecute runs on the main thread, caches the result and
     * shows the notification even when the result is null.
     */
    private class GetThumbnailBitmap extends AsyncTask<String,Void, Bitmap>
    {
        @Override
        protected Bitmap doInBackground(String... urls) {
            HttpURLConnection connection = null;
            try {

                URL url = new URL(urls[0]);
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream yields null for bytes that are not an image, and onPostExecute
                // treats that the same as a failed download.
                return BitmapFactory.decodeStream(input);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closes the socket whether the download worked or failed.
                if (connection != null) connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A null result leaves mBitmap null, so the mipmap fallback is used and the next
            // prepareAsyncNotification downloads again.
            mBitmap = bitmap;
            showNotification();
        }
    }

}
