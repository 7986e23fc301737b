/*
 * Pauses the player while a call rings or is in progress, and resumes playback when the phone
 * returns to idle, but only if this listener did the pausing. A static flag carries that fact
 * between callbacks. The two register methods switch the shared listener between call-state
 * updates and no updates.
 */
package lib.player.receivers;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import lib.player.Player;

public class PhoneState
{
    /**
     * This is set only when a pause here actually stopped playback. Because of that, going idle
     * never starts playback that the user had already paused.
     */
    private static boolean _playingInterupted = false;

    static PhoneStateListener _phoneStateListener = new PhoneStateListener()
    {
        @Override
        public void onCallStateChanged(int state, String incomingNumber)
        {
            try
            {
                if (state == TelephonyManager.CALL_STATE_RINGING) //Ringing
                {
                    if (Player.IsPlaying())
                    {
                        Player.pause();
                        _playingInterupted = true;
                    }
                }
                else if (state == TelephonyManager.CALL_STATE_IDLE) //Idle
                {
                    if (_playingInterupted)
                    {
                        _playingInterupted = false;
                        Player.Play();
                    }
                }
                else if (state == TelephonyManager.CALL_STATE_OFFHOOK) //Offhook
                {
                    // When a ringing call is answered, playback is already paused, so this branch
                    // is skipped. The flag set while ringing stays true until idle.
                    if (Player.IsPlaying())
                    {
                        Player.pause();
                        _playingInterupted = true;
                    }
                }

                super.onCallStateChanged(state, incomingNumber);
            } catch (Exception ex)
            {
                // Exceptions from the player are printed rather than rethrown, so a player failure
                // does not escape the telephony callback.
                ex.printStackTrace();
            }
        }
    };

    public static void registerPhoneStateListener(Context context)
    {
        try
        {
            TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (mgr != null)
            {
                mgr.listen(_phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static void unregisterPhoneStateListener(Context context)
    {
        try
        {
            TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (mgr != null)
            {
                // LISTEN_NONE stops all callbacks to this listener. The interruption flag keeps
                // whatever value it had.
                mgr.listen(_phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
