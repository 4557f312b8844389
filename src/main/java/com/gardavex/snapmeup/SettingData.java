/*
 * Holds the user's alarm settings in memory, with plain getters and setters for each value. There
 * is also a set of getText methods that turn values into display strings from app resources. Call
 * setSettingContext before using getFavoriteTone or any getText method that reads resources, since
 * they need mContext. A stored tone of "0" means no favorite, and getFavoriteTone resolves it to
 * the system default alarm tone.
 */
package com.gardavex.snapmeup;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;

public class SettingData
{
    /**
     * Used only for resource lookups and the default ringtone query; it stays null until
     * setSettingContext is called.
     */
    private Context mContext;
    private int alarmVolume;
    private boolean progressiveVolume;
    private boolean notificationEnabled;
    private Uri favoriteTone;
    private boolean cameraOrientation;
    //boolean value indicating, whether a picture has to contain a face
    private boolean faceDetection;
    private boolean alarmRepeat;
    private boolean tutorial;

    /**
     * Must run before the resource-backed getters; without it they throw NullPointerException on
     * mContext.
     */
    public void setSettingContext(Context context)
    {
        mContext = context;
    }
    ///////////
    /// GET ACTIONS
    /// //////////////////////////////////////////////////////

    public int getAlarmVolume()
    {
        return alarmVolume;
    }

    public boolean getProgressiveVolume()
    {
        return progressiveVolume;
    }

    public boolean getNotificationEnabled()
    {
        return notificationEnabled;
    }

    /**
     * favoriteTone must have been set first, because its toString is called without a null check.
     */
    public Uri getFavoriteTone()
    {

        //checking if favoriteTone equals "0", if so then there is no favorite tone
        //so getting the default system tone
        if (favoriteTone.toString().equals("0"))
        {

            // The "0" marker stays, so each call looks up the default alarm tone again; it may be
            // null when the device has none.
            return RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_ALARM);
        }

        // Any tone other than the "0" marker is returned unchanged.
        return favoriteTone;
    }

    public boolean getCameraOrientation()
    {
        return cameraOrientation;
    }

    public boolean getFaceDetection()
    {
        return faceDetection;
    }

    public boolean getAlarmRepeat()
    {
        return alarmRepeat;
    }

    public boolean getTutorial() { return tutorial; }

    ///////////
    /// SET ACTIONS
    /// ////////////////////////////////////////////////////

    public void setAlarmVolume( int vol )
    {
        // No range check is made; the value is stored as given.
        alarmVolume = vol;
    }

    public void setProgressiveVolume( boolean prog )
    {
        progressiveVolume = prog;
    }

    public void setNotificationEnabled( boolean noti )
    {
        notificationEnabled = noti;
    }

    public void setFavoriteTone(Uri uri)
    {
        favoriteTone = uri;
    }

    public void setCameraOrientation(boolean orientation) { cameraOrientation = orientation; }

    public void setFaceDetection( boolean face ) { faceDetection = face; }

    public void setAlarmRepeat( boolean repeat ) { alarmRepeat = repeat; }

    public void setTutorial( boolean tutor ) { tutorial = tutor; }

    //////////
    /// STRING ACTIONS
    /// ////////////////////////////////////////////////////

    public String getTextAlarmVolume()
    {
        // A volume of 7 becomes "7"; no resource or context is needed here.
        return String.valueOf( alarmVolume );
    }

    /**
     * The R.string.yes and R.string.no texts follow the device's resource locale, so the result is
     * not a fixed English word.
     */
    public String getTextProgressiveVolume()
    {
        String returnString;
        if (progressiveVolume)
        {
            returnString = mContext.getResources().getString(R.string.yes);
        }
        else
        {
            returnString = mContext.getResources().getString(R.string.no);
        }

        return returnString;

    }

    /**
     * Same yes/no mapping as getTextProgressiveVolume, here applied to notificationEnabled.
     */
    public String getTextNotificationEnabled()
    {
        String returnString;

        if (notificationEnabled)
        {
            returnString = mContext.getResources().getString(R.string.yes);
        }
        else
        {
            returnString = mContext.getResources().getString(R.string.no);
        }
        return returnString;
    }

    public String getTextCameraOrientation()
    {
        String returnString;
        // true maps to the front-camera label and false to the back-camera label.
        if (cameraOrientation)
        {
            returnString = mContext.getResources().getString(R.string.camera_orientation_front);
        }
        else
        {
            returnString = mContext.getResources().getString(R.string.camera_orientation_back);
        }

        return returnString;
    }

    /**
     * Reports the faceDetection flag as the localized yes or no text.
     */
    public String getTextFaceDetection()
    {
        String returnString;
        if (faceDetection)
        {
            returnString = mContext.getResources().getString(R.string.yes);
        }
        else
        {
            returnString = mContext.getResources().getString(R.string.no);
        }
        return returnString;
    }

    /**
     * Reports the alarmRepeat flag as the localized yes or no text.
     */
    public String getTextAlarmRepeat()
    {
        String returnString;
        if (alarmRepeat)
        {
            returnString = mContext.getResources().getString(R.string.yes);
        }
        else
        {
            returnString = mContext.getResources().getString(R.string.no);
        }

        return returnString;
    }

}
