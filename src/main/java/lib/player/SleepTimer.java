/*
 * Counts a sleep timer down in whole minutes by listening to the system's once-a-minute time-tick
 * broadcast through one shared receiver. setTimer registers it on PlayerService's context; each
 * tick lowers Minutes and publishes the remaining count on TickEvents, and at zero the receiver
 * unregisters itself and stops the Player.
 */
package lib.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import rx.subjects.PublishSubject;

public class SleepTimer extends BroadcastReceiver
{
    public static PublishSubject<Integer> TickEvents = PublishSubject.create();
    public static int Minutes;

    static SleepTimer _instance;
    static Context _context;

    public static SleepTimer getInstance()
    {
        if (_instance == null)
            _instance = new SleepTimer();
        return _instance;
    }

    public SleepTimer()
    { }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equals(Intent.ACTION_TIME_TICK))
        {
            Minutes--;

            if (Minutes <= 0)
            {
                try
                {
                    clearTimer();
                    Player.Stop();
                } catch (Exception ex)
                {
                    PlayerUtils.logException(getClass().getSimpleName(), ex);
                }
            } else
            {
                TickEvents.onNext(Minutes);
            }
        }
    }

    public static void setTimer(int minutes)
    {
        // Clearing first keeps a reset from registering the same receiver twice;
        // PlayerService._context must already be set. E.g. setTimer(15) publishes 14 down to 1,
        // and the fifteenth tick stops playback.
        clearTimer();
        _context = PlayerService._context;
        Minutes = minutes;
        _context.registerReceiver(getInstance(), new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    public static void clearTimer()
    {
        try
        {
            // Fails when nothing is registered or no context is set yet, as on the first setTimer;
            // the exception is ignored so Minutes is still zeroed.
            _context.unregisterReceiver(getInstance());
        } catch (Exception ex)
        { }

        Minutes = 0;
    }
}
